/*
 * Builds a two-entry iPhone backup with IPhoneBackups, reads it back through
 * IPhoneBackupHelper.getBackupInfo, and checks both the file listing and the message counts. The
 * SMS database is listed first and the photo second, so they come back as files 0 and 1. Only the
 * database has a file on disk; the photo exists only as a manifest entry.
 */
package com.velnenor.xperiatransfer.libxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * An iPhone backup folder (Manifest.mbdb and the files named by their hash) is listed with its
 * files, and its message database counted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class IPhoneBackupHelperTest {

    @Test
    public void listsFilesAndCountsMessages() throws Exception {
        // The folder lies in the cache dir of the test's app. finish() has to come after every
        // entry, because Manifest.mbdb is written only then.
        IPhoneBackups backup = new IPhoneBackups(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup"));
        File db = backup.database("HomeDomain", "Library/SMS/sms.db",
                "CREATE TABLE message (ROWID INTEGER PRIMARY KEY, text TEXT)",
                "CREATE TABLE message_attachment_join (message_id INTEGER, attachment_id INTEGER)",
                "INSERT INTO message (text) VALUES ('hi'), ('photo'), ('bye')",
                "INSERT INTO message_attachment_join VALUES (2, 1)");
        backup.list("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", 2048);

        IPhoneBackupInfo info = IPhoneBackupHelper.getBackupInfo(backup.finish().getPath(), true);

        assertTrue(info.valid);
        assertFalse(info.hasKeys);
        assertEquals(2, info.files.size());
        IPhoneFileInfo photo = info.files.get(1);
        assertEquals("CameraRollDomain", photo.iphoneDomain);
        assertEquals("Media/DCIM/100APPLE", photo.iphoneDirectory);
        assertEquals("IMG_0001.JPG", photo.iphoneFilename);
        String hash = IPhoneBackups.sha1("CameraRollDomain-Media/DCIM/100APPLE/IMG_0001.JPG");
        // The photo is expected under a subfolder: the hash's first two hex digits, a slash, then
        // the whole 40-digit hash.
        assertEquals(hash.substring(0, 2) + "/" + hash, photo.backupFilename);
        assertEquals(2048, photo.filesize);
        // The manifest stores 1700000000 seconds, and the helper returns milliseconds, so the
        // expected value is 1700000000 × 1000 = 1700000000000.
        assertEquals(1700000000000L, photo.filedate.getTime());
        // The database file sits flat in the folder under its bare hash, and that name is what is
        // expected here.
        assertEquals(db.getName(), info.files.get(0).backupFilename);
        assertEquals(3, info.getContentCount(IPhoneContentMerger.ContentType.Messages));
        // The size is the on-disk length of sms.db, which is the same value database() wrote into
        // its manifest entry.
        assertEquals(db.length(), info.getContentSize(IPhoneContentMerger.ContentType.Messages));
        // Three rows went into message. Message 2 ('photo') has a row in message_attachment_join,
        // so it counts as MMS and the other two count as SMS.
        assertEquals(2, info.getContentInfoCount(ContentInfo.ContentInfoType.SMSMessages));
        assertEquals(1, info.getContentInfoCount(ContentInfo.ContentInfoType.MMSMessages));
        // No contacts database was listed, so the count is 0 rather than an error.
        assertEquals(0, info.getContentCount(IPhoneContentMerger.ContentType.Contacts));
    }
}
