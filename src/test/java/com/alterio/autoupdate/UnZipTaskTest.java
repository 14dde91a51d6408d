/*
 * Robolectric tests of UnZipTask, using packages built in a temporary folder. Each test starts a
 * task, then polls the main looper until an expected text appears in UnityPlayer.messages or the
 * EventTracker log. It then checks the extracted files, progress, cleanup and the resource version
 * saved in the activity's preferences. The activity is built in setUp, and ShadowStatFs sets how
 * much free space is reported.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alterio.activity.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.valraren.gamesdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnZipTaskTest {

    /**
     * A fresh folder for each test, deleted afterwards, holding the zip, its config file and the
     * output.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private File zip;
    private String folder;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowStatFs.registerStats("/", 100000, 100000, 100000); // 400 MB free
        zip = new File(tmp.getRoot(), "res.zip");
        // The output folder is passed as a path string beside res.zip in the temporary root.
        folder = new File(tmp.getRoot(), "res").getPath();
    }

    @After
    public void tearDown() {
        controller.destroy(); // removes the SDK's receiver, which would outlive the test
    }

    @Test
    public void extractsEveryFileUnderTheFolderAndSavesTheVersionWhichARestartKeeps() throws Exception {
        // One directory entry plus nested and top-level files; only the files carry bytes.
        zip("assets/", "assets/a.txt", "assets/sub/b.txt", "c.txt");
        // A config file named after the zip, which must be deleted along with the zip on success.
        File config = tmp.newFile("res.zip_config");
        // The version the task must store under curresver once extraction finishes.
        AutoUpdate.config.resallver = 7;
        UnZipTask task = new UnZipTask(1, zip, folder);
        task.start();
        // Waits for the event this test treats as the end of extraction; seen holds everything
        // received up to that point.
        String seen = waitFor("event jywc/");
        for (String name : new String[] {"assets/a.txt", "assets/sub/b.txt", "c.txt"}) {
            // Each file holds its own name padded with spaces, so trim gives the name back.
            assertEquals(name, Files.readString(new File(folder, name).toPath()).trim());
        }
        // Three files of 1000 bytes each were written, and progress must reach 100.
        assertEquals(100, task.getCurrentProcess());
        // The 100 progress message for task 1 and the other event must both have been seen; seen
        // doubles as the failure message.
        assertTrue(seen, seen.contains("GameMain.OnTaskProgress(1|100|100)") && seen.contains("event jyks/"));
        // Success deletes both the zip and its config file.
        assertFalse(zip.exists() || config.exists());
        assertEquals(7, controller.get().getPreferences(Context.MODE_PRIVATE).getInt("curresver", 0));

        // A new activity and a fresh AutoUpdate.config drop the in-memory version, so the second
        // run keeps 7 only if it leaves the stored preference untouched.
        controller.destroy(); // a new run: no version known but the saved one
        AutoUpdate.config = new AutoUpdate.Config();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Clears the old log so waitFor cannot stop at the first run's completion event.
        ShadowLog.clear();
        zip("d.txt");
        new UnZipTask(2, zip, folder).start();
        waitFor("event jywc/");
        assertEquals(7, controller.get().getPreferences(Context.MODE_PRIVATE).getInt("curresver", 0));
    }

    @Test
    public void tooLittleSpaceExtractsNothing() throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("big.bin"));
            // One megabyte of seeded random bytes barely compresses, so the entry stays about 1 MB
            // both packed and unpacked, and runs are repeatable.
            byte[] noise = new byte[1 << 20];
            new Random(1).nextBytes(noise);
            out.write(noise);
        }
        ShadowStatFs.registerStats("/", 256, 256, 256); // 1 MB free, 2.5 MB needed
        new UnZipTask(1, zip, folder).start();
        String seen = waitFor("event jysbkjbz/");
        // The message must carry task 1, the error code and the ddl_extract_sd_failed text
        // formatted with "2".
        assertTrue(seen, seen.contains("OnTaskError(1|10000021|" + text(R.string.ddl_extract_sd_failed, "2") + ")"));
        // The output folder exists but is empty, and the zip is kept.
        assertEquals(0, new File(folder).list().length);
        assertTrue(zip.exists());
    }

    @Test
    public void aBrokenZipFails() throws Exception {
        // Plain text in place of a zip must end in the ddl_extract_failed error, with the failure
        // event logged.
        Files.writeString(zip.toPath(), "not a zip");
        new UnZipTask(1, zip, folder).start();
        String seen = waitFor("OnTaskError(");
        assertTrue(seen, seen.contains("event jysb/") && seen.contains("|10000021|" + text(R.string.ddl_extract_failed) + ")"));
    }

    @Test
    public void anEntryOutsideTheFolderIsRefused() throws Exception {
        // An entry whose name climbs out of the output folder.
        zip("../evil.txt");
        new UnZipTask(1, zip, folder).start();
        assertTrue(waitFor("OnTaskError(").contains("|10000021|" + text(R.string.ddl_extract_failed) + ")"));
        // Nothing is written next to the output folder.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void retryExtractsAgain() throws Exception {
        zip("a.txt", "../evil.txt"); // half the bytes extract, then the package is refused
        UnZipTask task = new UnZipTask(1, zip, folder);
        task.start();
        waitFor("OnTaskError(");
        // Progress stops where the refusal came: 1000 of 2000 bytes is 50.
        assertEquals(50, task.getCurrentProcess());
        // The package is rewritten before the retry, so b/c.txt can exist only if retry reads the
        // file again.
        zip("a.txt", "b/c.txt");
        task.retry();
        waitFor("event jywc/");
        assertEquals(100, task.getCurrentProcess());
        // After the retry, the new entry is extracted and the zip is deleted.
        assertTrue(new File(folder, "b/c.txt").exists() && !zip.exists());
    }

    /** Writes the package: each file holds its own name padded to 1000 bytes. */
    private void zip(String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Names ending in / are directory entries and get no data.
                if (!name.endsWith("/")) {
                    // %-1000s left-justifies and pads to 1000 characters, and every name here is
                    // ASCII, so each file is 1000 bytes.
                    out.write(String.format("%-1000s", name).getBytes("UTF-8"));
                }
            }
        }
    }

    private String text(int id, Object... args) {
        // Formats a string resource through the activity, so expected texts match the app's own
        // locale and formatting.
        return controller.get().getString(id, args);
    }

    /** Idles the main looper until what Unity and the tracker received holds text; returns it all. */
    private String waitFor(String text) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 10 ms sleep, roughly ten seconds, before giving up.
        for (int i = 0; i < 1000; i++) {
            // Runs work posted to the main thread before each look, since messages from the
            // background task arrive there.
            shadowOf(Looper.getMainLooper()).idle();
            // Both sources are joined into one text, so a single contains check covers UnityPlayer
            // messages and tracker logs.
            String seen = UnityPlayer.messages + "\n" + ShadowLog.getLogsForTag("EventTracker").stream()
                    .map(item -> item.msg).collect(Collectors.joining("\n"));
            if (seen.contains(text)) {
                return seen;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("never received " + text);
    }
}
