/*
 * Looks up the id of a string resource by its name, searching only the app's own package through
 * the Resources name lookup.
 */
package com.alterio.autoupdate;

import android.content.Context;

/** Finds resources by name. */
public class ResourceUtil {

	/** The id of the string called name, 0 when there is none. */
	public static int getStringId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
