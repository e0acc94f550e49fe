/*
 * Runs a cloud download screen against a real DownloadService instance that Robolectric creates
 * and registers, so the activity's bindService reaches it. A resumed download must come up paused,
 * with its resume button shown and its in-progress flag kept in AppPreferences. Stopping through
 * the stop listener must then end the download, clear the flag and open the cloud result screen
 * marked as cancelled.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.receiver.cloud.DownloadService;
import com.velnenor.xperiatransfermobile.ui.receiver.cloud.CloudTransferResultActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The cloud download screen drives the download service: a resumed download waits paused, stop ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CloudTransferInProgressTest {

    @Test
    public void aResumedDownloadWaitsPausedAndStopEndsItInTheService() {
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1 before any bind, so
        // the service is already started when the screen connects.
        DownloadService service = Robolectric.buildService(DownloadService.class)
                .create().startCommand(0, 1).get();
        // Without this mapping, Robolectric would not hand the service's binder to the activity's
        // bindService call.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class),
                service.onBind(new Intent()));
        CloudTransferInProgressActivity screen = Robolectric.buildActivity(
                CloudTransferInProgressActivity.class,
                new Intent().putExtra("isSender", false).putExtra("RESUME_TRANSFER", true))
                .setup().get();
        // The connection callback is posted to the main looper. Idling runs it, so state reflects
        // what the service reported.
        shadowOf(Looper.getMainLooper()).idle();
        // The service took the pause and keeps the download marked as in progress.
        assertEquals(TransferState.PAUSED, screen.state);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_resume).getVisibility());
        assertTrue(AppPreferences.isXtcloudDownloadInProgress(screen));

        // The stop request alone is not checked. The state is read only after the stop listener's
        // onClick has run as well.
        screen.onStopTransfer(null);
        // The listener is invoked directly with a null dialog and button 0, so its onClick must
        // not depend on the dialog.
        new CloudStopListener(screen).onClick(null, 0);
        assertEquals(TransferState.STOPPED, screen.state);
        assertFalse(AppPreferences.isXtcloudDownloadInProgress(screen));
        Intent result = shadowOf(screen).getNextStartedActivity();
        // The result screen must be the cloud one, reached with TRANSFER_WAS_CANCELLED set. The
        // default of false makes a missing extra fail the test.
        assertEquals(CloudTransferResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("TRANSFER_WAS_CANCELLED", false));
    }
}
