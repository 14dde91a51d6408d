/*
 * Holds the resource update's shared state in static fields, with helpers that read it: free space
 * where resources go, a file path for an unpacked entry, and saving the installed resource
 * version. Every helper except getRealFileName reads activity, so they work only after the game
 * activity has stored itself there.
 */
package com.alterio.autoupdate;

import android.app.Activity;
import android.content.Context;
import android.os.StatFs;

import java.io.File;

/** The resource update's shared state; the game activity sets activity when it is created. */
public class AutoUpdate {

	public static class Config {
		/** The resource version the game has on the device. */
		public int curresver;
		/** The version of the whole resource package being installed, -1 when none is known. */
		public int resallver = -1;
	}

	public static Activity activity;
	public static Config config = new Config();

	/** Free bytes where the resources go: the app's folder on external storage, else its internal one. */
	public static long getCurrentAvailableMemorySize() {
		File dir = activity.getExternalFilesDir(null);
		return new StatFs((dir != null ? dir : activity.getFilesDir()).getPath()).getAvailableBytes();
	}

	/** The file for a zip entry name under folder, its parent folders created. */
	public static File getRealFileName(String folder, String name) {
		File file = new File(folder, name);
		// For name a/b/c.txt this creates the folders a/b under folder before the file is written;
		// the result of mkdirs is ignored, so a failure shows only when the file is opened.
		file.getParentFile().mkdirs();
		return file;
	}

	public static int getResAllVersion() {
		return config.resallver;
	}

	/** Saves curresver in the game activity's preferences. */
	public static void SaveLocalVer() {
		activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("curresver", config.curresver).apply();
	}
}
