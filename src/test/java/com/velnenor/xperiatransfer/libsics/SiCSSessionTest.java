/*
 * Walks one SiCS session through every input it asks for, against backups in a local folder named
 * by the sics.backup.dir system property. Each runStep either asks for the next input or reports
 * an error. The test answers with the matching input call before stepping again, in the order
 * login, backup device, target directory, cloud file. The property is cleared after the test so no
 * other test picks up the folder.
 */
package com.velnenor.xperiatransfer.libsics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.velnenor.libxtadditionals.XtmFiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The iCloud session: sign in, pick a backup, name the target folder and fetch the files asked
 * for, from the backups the native library serves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class SiCSSessionTest {

    @After
    public void clear() {
        System.clearProperty("sics.backup.dir");
    }

    @Test
    public void signsInAndFetchesAskedFiles() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icloud");
        File backup = new File(root, "udid-1");
        new File(backup, "HomeDomain-Library/SMS").mkdirs();
        // The account file holds the accepted login: email on the first line, password on the
        // second; any other password gives NotAuthorized.
        XtmFiles.writePlain(new File(root, "account"), "anna@example.com\nsecret\n");
        // The name line of Info.txt is what getCloudBackups reports as the backup's name.
        XtmFiles.writePlain(new File(backup, "Info.txt"), "name=Anna's phone\ndevice=iPhone\nos=12.1\n");
        // Folder names join domain and path with a hyphen; getCloudFiles reports
        // HomeDomain-Library/SMS/sms.db as domain HomeDomain and path Library/SMS/sms.db.
        XtmFiles.writePlain(new File(backup, "HomeDomain-Library/SMS/sms.db"), "sqlite");
        System.setProperty("sics.backup.dir", root.getPath());
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "target");
        SiCSSession session = new SiCSSession();

        assertEquals(SiCSState.RequireInput, session.runStep());
        assertEquals(SiCSInput.UserLogin, session.getRequiredInput());
        session.inputUserLogin("anna@example.com", "wrong");
        assertEquals(SiCSState.Error, session.runStep());
        assertEquals(SiCSErrorState.NotAuthorized, session.getErrorState());
        // The error state is cleared before the second login attempt is stepped.
        session.resetErrorState();
        session.inputUserLogin("anna@example.com", "secret");
        assertEquals(SiCSState.RequireInput, session.runStep());
        assertEquals(SiCSInput.BackupDeviceIndex, session.getRequiredInput());
        List<SiCSCloudBackup> backups = session.getCloudBackups();
        assertEquals("Anna's phone", backups.get(0).name);
        session.inputBackupDevice(0);
        session.runStep();
        assertEquals(SiCSInput.TargetDirectory, session.getRequiredInput());
        session.inputTargetDirectory(target.getPath());
        session.runStep();
        assertEquals(SiCSInput.CloudFiles, session.getRequiredInput());
        // Listing the files is complete at this point, so progress reads 1.0 before any download.
        assertEquals(1.0, session.getProgress(), 0.0);
        SiCSCloudFile file = session.getCloudFiles().get(0);
        assertEquals("HomeDomain", file.domain);
        assertEquals("Library/SMS/sms.db", file.path);

        // Files are asked for by their joined folder name, not by domain and path separately.
        session.inputCloudFile("HomeDomain-Library/SMS/sms.db");
        session.runStep();

        assertEquals(SiCSFileStatus.SuccessfullyDownloaded, session.getCloudFileStatus("HomeDomain-Library/SMS/sms.db"));
        // The download keeps the joined relative path under the target folder and copies the bytes
        // unchanged.
        assertEquals("sqlite", new String(Files.readAllBytes(
                new File(target, "HomeDomain-Library/SMS/sms.db").toPath()), StandardCharsets.UTF_8));
        session.close();
    }
}
