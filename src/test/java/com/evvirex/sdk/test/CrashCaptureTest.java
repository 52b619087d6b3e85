/*
 * Follows uncaught exceptions from capture to upload and removal, and checks how dump files on
 * disk are trimmed. The first test stages crashes with Sdk.crash, then reads the Mobile Crash
 * events and the crash-dump upload the gateway asks for. The second test lays out files of chosen
 * sizes and ages and runs a FolderManager thread directly to see which files it deletes.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvirex.gateway.Gateway;
import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.FolderManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceActivityManager.class)
public class CrashCaptureTest {
    @Test
    public void aCrashIsReportedUploadedAndRemoved() throws Exception {
        Sdk.init("");
        Sdk.first("KeepAlive");
        Sdk.crash("cart is empty");
        // One crash leaves exactly one file in the pending folder until it is reported.
        assertEquals(1, Evvirex.getInstance().GetPendingDir().listFiles().length);

        // Messages up to this point are skipped by the await below, so the CrashDump it finds
        // belongs to this crash.
        int from = Sdk.gateway().messages().size();
        Gateway.Message events = Sdk.pass("AppEvents");
        JSONObject crash = Sdk.event(events, "Mobile Crash");
        assertEquals("java.lang.IllegalStateException", crash.getString("11.5"));
        assertEquals("cart is empty", crash.getString("11.6"));
        String crashKey = crash.getString("11.8");
        // The crash-hashes part lists the same key, as a JSON array holding one string.
        assertEquals("[\"" + crashKey + "\"]", events.part("crash-hashes"));

        // The gateway holds no dump for it and asks for it.
        Gateway.Message dump = Sdk.gateway().await("CrashDump", from);
        assertEquals(crashKey, dump.param("crash_hash"));
        assertTrue(dump.part("crash-dump").contains("Exception: java.lang.IllegalStateException - cart is empty"));
        // Once uploaded, the dump files under the base folder are removed.
        assertTrue(Sdk.dumpsRemoved(Evvirex.getInstance().GetBaseDir()));

        // Two crashes wait: each pass reports one, with a dot as the decimal separator whatever
        // the device's language.
        Locale.setDefault(Locale.GERMANY);
        Sdk.crash("first of two");
        // A short pause separates the two crashes; the set below accepts them in either order.
        Thread.sleep(10);
        Sdk.crash("second of two");
        Set<String> reported = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            JSONObject next = Sdk.event(Sdk.pass("AppEvents"), "Mobile Crash");
            reported.add(next.getString("11.6"));
            // With German defaults, a locale-based formatter would write a comma; the pattern
            // requires digits, a dot and exactly two decimals, such as 12.50.
            assertTrue(next.getString("14.1").matches("\\d+\\.\\d\\d"));
        }
        assertEquals(new HashSet<>(Arrays.asList("first of two", "second of two")), reported);

        // The gateway asks for a dump that is gone when the uploader gets to it.
        assertTrue(Sdk.uploaderDone());
        FolderManager.lockFolders();
        // A thread that throws with no handler of its own reaches the default uncaught-exception
        // handler, as an app crash would.
        Thread stock = new Thread(() -> {
            throw new UnsupportedOperationException("out of stock");
        }, "stock");
        stock.start();
        stock.join();
        Sdk.pass("AppEvents");
        // The dump is deleted while the folders are locked, before unlocking lets the uploader
        // reach it.
        for (File gone : Sdk.dumps(Evvirex.getInstance().GetBaseDir())) {
            assertTrue(gone.delete());
        }
        FolderManager.unlockFolders();
        // The uploader must still finish even though the dump it was asked for is gone.
        assertTrue(Sdk.uploaderDone());
    }

    @Test
    public void dumpsPastOneMegabyteAreTrimmedOldestFirst() throws Exception {
        File primary = new File(Sdk.app().getFilesDir(), "base");
        File pending = new File(primary, "pending");
        pending.mkdirs();
        // The four dumps total 1,250,000 bytes across both folders. Trimming oldest first removes
        // the ancient one (1,200,000 left) and then a_old (800,000 left), which is under a
        // megabyte, so b_mid and c_new stay. Counting the primary folder alone would give 850,000
        // and delete nothing.
        File oldest = dump(primary, "a_old.dump", 400_000, 3);
        File middle = dump(pending, "b_mid.dump", 400_000, 2);
        File newest = dump(primary, "c_new.dump", 400_000, 1);
        // Weeks older than the rest: sorted by its age, it goes with the oldest.
        File ancient = dump(primary, "d_ancient.dump", 50_000, 40 * 24 * 60);
        // notes.txt lacks the .dump ending, so it is neither counted nor deleted despite its
        // 900,000 bytes.
        File notADump = dump(primary, "notes.txt", 900_000, 4);

        FolderManager manager = new FolderManager(primary, pending);
        manager.start();
        // join waits for the manager's single pass over the folders to end.
        manager.join();

        assertTrue(newest.exists());
        assertTrue(middle.exists());
        assertFalse(oldest.exists());
        assertFalse(ancient.exists());
        assertTrue(notADump.exists());

        // A dump folder that is not there yet lists as empty and leaves the folders free.
        new FolderManager(primary, new File(primary, "missing")).start();
        manager = new FolderManager(primary, pending);
        manager.start();
        manager.join(10_000);
        assertFalse(manager.isAlive());
    }

    /**
     * Creates a file of the given size in bytes and sets its modification time the given number of
     * minutes in the past.
     */
    private static File dump(File folder, String name, int size, int minutesAgo) throws Exception {
        File file = new File(folder, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
        // The 60_000L long keeps the product out of int range: 57,600 minutes times 60,000 is
        // 3,456,000,000, which would overflow an int.
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60_000L);
        return file;
    }
}
