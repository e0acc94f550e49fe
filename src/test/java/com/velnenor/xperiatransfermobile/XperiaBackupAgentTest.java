/*
 * Drives XperiaBackupAgent the way the desktop companion does. runOperation writes an
 * xcmetadata.json and feeds it to onRestoreFile on a separate thread while the main looper is
 * idled. It then returns the external-storage XC folder where backup output lands. Backups read
 * events from ContentExtractorTest's calendar provider, and restores write them into
 * ReceiverImportTest's. ShadowVendorBackupManager reports full backup as available, and
 * ShadowBackupStream captures the metadata file the agent adds to a full backup.
 */
package com.velnenor.xperiatransfermobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.backup.BackupAgent;
import android.app.backup.FullBackupDataOutput;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;

import com.velnenor.libxtadditionals.reflection.BackupManagerHelper;
import com.velnenor.xperiatransfer.libxt.ContentExtractorTest;
import com.velnenor.xperiatransfer.libxt.XT;
import com.velnenor.xperiatransfer.libxt.XTResult;
import com.velnenor.xperiatransfermobile.content.receiver.ReceiverImportTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;

/**
 * The desktop companion hands the agent an xcmetadata.json through a full restore; its
 * operation "backup" writes the chosen content, encrypted, under external storage.
 */
@RunWith(RobolectricTestRunner.class)
// The job queue of the companion's start report is kept in a static of the support library across tests:
// the backup test, which checks it, runs before the restore test.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XperiaBackupAgentTest {

    /**
     * 32 hex digits, which HexFormat parses into the 16 key bytes used for both encrypting and
     * decoding.
     */
    private static final String KEY = "00112233445566778899aabbccddeeff";
    /**
     * Also 32 hex digits, giving a 16-byte IV that travels in the metadata with the calendar
     * entry.
     */
    private static final String IV = "0f0e0d0c0b0a09080706050403020100";

    /**
     * Stand-in for the maker's firmware, whose backup service has fullBackupWithoutConfirm; the
     * platform under Robolectric has no such method.
     */
    @Implements(BackupManagerHelper.class)
    public static class ShadowVendorBackupManager {
        @Implementation
        protected static boolean isFullBackupWithoutConfirmAvailable() {
            // Always true, so the agent proceeds. refusesOnDeviceWithoutFullBackup leaves this
            // shadow out to get the other answer.
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowVendorBackupManager.class)
    public void backupOperationWritesEncryptedCalendar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // This provider, registered under the calendar authority, supplies the event whose title
        // is checked below.
        Robolectric.setupContentProvider(ContentExtractorTest.CalendarProvider.class, CalendarContract.AUTHORITY);

        File dir = runOperation("backup", KEY, IV);

        File[] files = dir.listFiles();
        // One content type was requested, so exactly one output file is expected.
        assertEquals(1, files.length);
        File plain = new File(app.getCacheDir(), "plain.xml");
        // decodeFile reverses the agent's encryption with the same key and IV, writing plain XML
        // into the cache dir.
        assertEquals(XTResult.Success, XT.defaultInstance().decodeFile(files[0].getPath(),
                HexFormat.of().parseHex(KEY), HexFormat.of().parseHex(IV), false, plain.getPath()));
        String xml = new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8);
        // The ampersand of the event title appears escaped as &amp; in the XML.
        assertTrue(xml, xml.contains("<title>Dentist &amp; co</title>"));
        // The companion's start is reported through XCSendIddService's job.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        // get(0) relies on this test running first, before the other tests add jobs to the shared
        // queue.
        assertEquals(XCSendIddService.class.getName(), job.getService().getClassName());
    }

    @Test
    @Config(shadows = ShadowVendorBackupManager.class)
    public void restoreOperationPutsTheCompanionsCalendarIntoAnEmptyProvider() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
        // The companion hands back, as calendar.xml, what the agent's backup wrote.
        Robolectric.setupContentProvider(ContentExtractorTest.CalendarProvider.class, CalendarContract.AUTHORITY);
        // This first run only produces the encrypted file that the restore will read.
        File dir = runOperation("backup", KEY, IV);
        // The rename makes the file match the xmlFile name given in the metadata's calendar entry.
        assertTrue(dir.listFiles()[0].renameTo(new File(dir, "calendar.xml")));
        // The restore's inserts are expected in this provider, whose rows list is read below.
        ReceiverImportTest.CalendarProvider provider =
                Robolectric.setupContentProvider(ReceiverImportTest.CalendarProvider.class, CalendarContract.AUTHORITY);

        // Same key and IV as the backup, so the file decrypts.
        runOperation("restore", KEY, IV);

        // The last inserted row holds the restored event, with its title unescaped back to a plain
        // ampersand.
        assertEquals("Dentist & co", provider.rows.get(provider.rows.size() - 1).getAsString(CalendarContract.Events.TITLE));
    }

    /** Receives the file that the agent adds to the backup stream. */
    @Implements(BackupAgent.class)
    public static class ShadowBackupStream {
        /**
         * Static, because Robolectric creates the shadow instance itself; the test reads these
         * values after the agent returns.
         */
        static File file;
        static String written;

        @Implementation
        protected void fullBackupFile(File file, FullBackupDataOutput output) throws Exception {
            ShadowBackupStream.file = file;
            // The content is read at once, since the file is expected to be gone after the agent
            // hands it on.
            written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
    }

    @Test
    @Config(shadows = {ShadowVendorBackupManager.class, ShadowBackupStream.class})
    public void fullBackupHandsOnDeviceMetadata() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
        XperiaBackupAgent agent = Robolectric.buildBackupAgent(XperiaBackupAgent.class).create().get();

        // Runs the full-backup path directly, with no metadata input, and reads the result from
        // what ShadowBackupStream caught.
        agent.onFullBackup(new FullBackupDataOutput(0L));

        JSONObject metadata = new JSONObject(ShadowBackupStream.written);
        assertEquals(1000, metadata.getInt("backupVersion"));
        JSONArray content = metadata.getJSONArray("content");
        // Four content entries are listed. Entry 1 is the calendar, whose permissions were
        // granted; entry 0 is reported without its permission.
        assertEquals(4, content.length());
        assertEquals("calendar", content.getJSONObject(1).getString("type"));
        assertTrue(content.getJSONObject(1).getBoolean("hasBackupPermission"));
        assertFalse(content.getJSONObject(0).getBoolean("hasBackupPermission"));
        // The temporary file lies in the files folder and is gone once it is in the stream.
        assertEquals(agent.getFilesDir(), ShadowBackupStream.file.getParentFile());
        assertFalse(ShadowBackupStream.file.exists());
    }

    @Test
    public void refusesOnDeviceWithoutFullBackup() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
        Robolectric.setupContentProvider(ContentExtractorTest.CalendarProvider.class, CalendarContract.AUTHORITY);

        // Without the vendor shadow the agent refuses, so no XC folder is created. File.list()
        // then returns null, which matches the expected null.
        assertArrayEquals(null, runOperation("backup", KEY, IV).list());
    }

    /** Through a pipe the metadata may come in two parts; the agent reads on until it has it all. */
    @Test
    @Config(shadows = ShadowVendorBackupManager.class)
    public void pipedMetadataInTwoPartsStillRunsTheBackup() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
        Robolectric.setupContentProvider(ContentExtractorTest.CalendarProvider.class, CalendarContract.AUTHORITY);

        // Passes true so the metadata reaches the agent through a FIFO in two halves, one second
        // apart.
        String[] written = runOperation("backup", KEY, IV, true).list();
        // A missing folder gives null, which is counted as zero files, so a failure reports 0
        // instead of throwing.
        assertEquals(1, written == null ? 0 : written.length);
    }

    private File runOperation(String operation, String key, String iv) throws Exception {
        return runOperation(operation, key, iv, false);
    }

    private File runOperation(String operation, String key, String iv, boolean throughPipe) throws Exception {
        XperiaBackupAgent agent = Robolectric.buildBackupAgent(XperiaBackupAgent.class).create().get();
        // The metadata asks for one calendar entry, encrypted with the given key and IV and stored
        // as calendar.xml under the path /XC.
        String json = "{\"operation\":\"" + operation + "\",\"path\":\"/XC\",\"encryptionKey\":\"" + key
                + "\",\"content\":[{\"type\":\"calendar\",\"encryptionIV\":\"" + iv
                + "\",\"xmlFile\":\"calendar.xml\"}]}";
        File metadata = new File(RuntimeEnvironment.getApplication().getCacheDir(), "xcmetadata.json");
        Files.write(metadata.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The regular file is still written in the pipe case, because its length and File are
        // passed to onRestoreFile below.
        File source = metadata;
        if (throughPipe) {
            source = new File(metadata.getParentFile(), "pipe");
            // mkfifo runs as an outside process, so this case needs a host with that command. Exit
            // code 0 means the pipe was made.
            assertEquals(0, new ProcessBuilder("mkfifo", source.getPath()).start().waitFor());
            File pipe = source;
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            // The writer needs its own thread because opening a FIFO for writing blocks until a
            // reader opens it, here the ParcelFileDescriptor below.
            new Thread(() -> {
                try (FileOutputStream out = new FileOutputStream(pipe)) {
                    // For a 201-byte JSON, 100 bytes go first and the other 101 follow after the
                    // pause, so the agent's first read sees only part of it.
                    out.write(bytes, 0, bytes.length / 2);
                    out.flush();
                    Thread.sleep(1000);
                    out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
        }
        // Opening a FIFO read-only likewise blocks until the writer thread has opened it.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
        // The backup service calls the agent on a binder thread, while its main thread runs on.
        Thread binder = new Thread(() -> agent.onRestoreFile(fd, metadata.length(), metadata, BackupAgent.TYPE_FILE, 0, 0));
        binder.start();
        // Runs up to 1000 rounds of idling the main looper and joining for 20 ms each, about 20 s
        // in all, so work the agent posts to the main thread can run meanwhile.
        for (int i = 0; binder.isAlive() && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            binder.join(20);
        }
        // Closed whether or not the thread finished in time.
        fd.close();
        // This folder follows the metadata's /XC path under external storage. It does not exist if
        // the agent wrote nothing.
        return new File(Environment.getExternalStorageDirectory(), "XC");
    }
}
