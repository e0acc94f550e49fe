/*
 * Checks cleanup after the task is removed. An ON_TASK_REMOVED broadcast must make the application
 * start OnTaskRemovedService. Once started, that service must delete the files in the temporary
 * folder on external storage and then stop itself.
 */
package com.velnenor.xperiatransfermobile.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.velnenor.xperiatransfermobile.TransferApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** When the app is swiped away during a transfer, its temporary files are removed. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OnTaskRemovedTest {

    @Test
    public void taskRemovalCleansTheTemporaryFolderAndStopsTheService() throws Exception {
        TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
        // The folder the service is expected to empty; mkdirs does nothing if it already exists.
        File temp = new File(Environment.getExternalStorageDirectory(), "XperiaTransferTemp");
        temp.mkdirs();
        File extracted = new File(temp, "contacts1a2b3c4d.xml");
        try (FileOutputStream out = new FileOutputStream(extracted)) {
            out.write(new byte[100]);
        }

        // Idling after the broadcast lets the app's receiver run and start the service, which the
        // shadow records instead of launching.
        app.sendBroadcast(new Intent("ON_TASK_REMOVED"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(OnTaskRemovedService.class.getName(), started.getComponent().getClassName());

        // Builds the service from the recorded intent, so it sees the same extras the app put in.
        OnTaskRemovedService service = Robolectric.buildService(OnTaskRemovedService.class, started)
                .create().startCommand(0, 1).get();
        // Polls for up to 10 s, idling the main looper and sleeping 20 ms each round, until the
        // service has stopped itself. The two assertions below then show which of the steps did
        // not happen.
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertFalse(extracted.exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
