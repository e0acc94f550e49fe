/*
 * Checks that signing in to the iCloud connection service lists the backups found under a backup
 * folder named by a system property. The test builds one device folder with an info file and a
 * message database. It binds the service through its LocalBinder and collects listener callbacks.
 * It then logs in and runs the main looper until an iteration or error arrives, and asserts that
 * one backup came back with the name and udid the folder gives it.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velnenor.xperiatransfer.libsics.SiCSErrorState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The iCloud screens bind this service, sign in and pick a backup; the iCloud session is the
 * libsics stand-in serving a backup made for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ICloudConnectionServiceTest {

    @Test
    public void signInListsTheBackupsOfTheAccount() throws Exception {
        // The temp directory is the backup root; the subfolder's name is the value the last
        // assertion expects as the backup's udid.
        File backups = Files.createTempDirectory("icloud").toFile();
        File phone = new File(backups, "0123456789abcdef");
        new File(phone, "HomeDomain-Library/SMS").mkdirs();
        // The info file's name line holds the value the name assertion expects for the backup.
        Files.write(new File(phone, "Info.txt").toPath(),
                "name=Anna's phone\ndevice=iPhone\nos=12.4\n".getBytes(StandardCharsets.UTF_8));
        // Sixteen zero bytes, so the message database file exists with some content.
        Files.write(new File(phone, "HomeDomain-Library/SMS/sms.db").toPath(), new byte[16]);
        // Set before login so the session reads this folder; it is cleared once waiting ends,
        // before the assertions.
        System.setProperty("sics.backup.dir", backups.getAbsolutePath());

        // onBind returns the service's LocalBinder, and getService hands back the created instance
        // so the test calls it directly.
        ICloudConnectionService service = ((LocalBinder) Robolectric
                .buildService(ICloudConnectionService.class).create()
                .get().onBind(new Intent())).getService();
        // Copy-on-write lists let the listener add from whatever thread the service calls back on
        // while the wait loop reads them.
        final List<CloudIteration> iterations = new CopyOnWriteArrayList<>();
        final List<SiCSErrorState> errors = new CopyOnWriteArrayList<>();
        service.setListener(new CloudIterationListener() {
            @Override public void onError(SiCSErrorState errorState) { errors.add(errorState); }
            @Override public void onIteration(CloudIteration iteration) { iterations.add(iteration); }
            @Override public void onProgress(double progress, TransferStep step) { }
        });

        service.login("anna@example.com", "secret");
        long end = System.currentTimeMillis() + 10000;
        // The loop stops at the first iteration, the first error or after ten seconds; idle runs
        // posted main-looper work and the sleep gives background work time.
        while (iterations.isEmpty() && errors.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.clearProperty("sics.backup.dir");

        // Any error is printed in the failure message before the backup list is checked.
        assertTrue("errors " + errors, errors.isEmpty());
        assertEquals(1, service.getCloudBackups().size());
        assertEquals("Anna's phone", service.getCloudBackups().get(0).name);
        assertEquals("0123456789abcdef", service.getCloudBackups().get(0).udid);
    }
}
