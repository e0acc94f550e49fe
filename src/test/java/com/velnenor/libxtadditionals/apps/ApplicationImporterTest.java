/*
 * Puts one fake APK in a directory and runs the application importer over it. The test then checks
 * that a package installer session was created and that the installer's result, delivered on the
 * main looper, marks the app as installed and the operation as done.
 */
package com.velnenor.libxtadditionals.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.OperationWaiter;
import com.velnenor.libxtadditionals.TransferredContent;
import com.velnenor.libxtadditionals.XtmFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** Received APKs are installed one after another through package installer sessions. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ApplicationImporterTest {

    @Test
    public void installsEachReceivedApk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "apps");
        dir.mkdirs();
        // The bytes are not a real APK; the shadow package installer still accepts the session.
        XtmFiles.writePlain(new File(dir, "com.example.notes1a2b3c4d.apk"), "PK-not-really-an-apk");
        OperationWaiter waiter = new OperationWaiter();

        // The APKs are taken from the directory passed last, so the OperationContent path is left
        // empty.
        new ApplicationImporter(null).doImportApplications(context, new OperationContent(""),
                waiter, null, dir.getPath());

        // The session is committed; the package installer reports its result.
        assertEquals(1, context.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Idling runs the installer's result callback synchronously, so the waiter can be read
        // directly without await.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Boolean.TRUE, waiter.done);
        // Exactly one app was counted as INSTALLED, and the failed list stays empty.
        assertEquals(1, TransferredContent.getAppsNumberByState(TransferredContent.AppInstallState.INSTALLED));
        assertTrue(TransferredContent.getFailedApplicationPackages().isEmpty());
    }
}
