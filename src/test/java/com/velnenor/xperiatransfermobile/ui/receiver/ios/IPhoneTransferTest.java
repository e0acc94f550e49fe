package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IOSBackgroundService;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.ui.dialog.CustomButtonDialog;
import com.velnenor.xperiatransfermobile.ui.setup.ios.ICloudSignInActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IMessageReminderActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The iPhone transfer screen drives the background service: preparation, choice, completion.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IPhoneTransferTest {

    /**
     * The transfer type also sets the content library's process-wide transfer type; later tests
     * start from the default Android transfer again.
     */
    @After
    public void backToAndroidTransfer() {
        AppPreferences.setTransferType(RuntimeEnvironment.getApplication(), 2);
    }

    @Test
    public void thePreparationIsHandedToTheServiceAndItsOutcomeShown() {
        IosSyncManager.getInstance().disconnectDevice();
        IOSBackgroundService service = Robolectric.buildService(IOSBackgroundService.class)
                .create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IOSBackgroundService.class),
                service.onBind(new Intent()));

        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IOSBackgroundService.class.getName(),
                shadowOf(transfer).getNextStartedService().getComponent().getClassName());
        // With no iPhone attached the preparation fails and says so.
        assertTrue(transfer.getCurrentDialog() instanceof CustomButtonDialog);

        transfer.onError(TransferResult.SUCCESS);
        TextView title = (TextView) transfer.findViewById(R.id.transition_title);
        assertEquals(transfer.getString(R.string.transfer_title_ready_for),
                title.getText().toString());
        // The service stays registered with the shared iPhone sync; it leaves it again.
        IosSyncManager.getInstance().removeListener(service);
    }

    @Test
    public void cancellingWithNoIPhoneEverAttachedStopsTheServiceAndCloses() {
        IosSyncManager.getInstance().disconnectDevice();
        IOSBackgroundService service = Robolectric.buildService(IOSBackgroundService.class)
                .create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IOSBackgroundService.class),
                service.onBind(new Intent()));
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        new CancelRestoreClickListener(transfer).onClick(new android.app.Dialog(transfer), 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(transfer.isFinishing());
    }

    @Test
    public void theCompletedScreenLeadsToTheMessageReminder() {
        TransferCompletedActivity completed = Robolectric
                .buildActivity(TransferCompletedActivity.class).setup().get();
        completed.onNext();
        assertEquals(IMessageReminderActivity.class.getName(),
                shadowOf(completed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anICloudTransferWithoutASessionGoesBackToSignIn() {
        ICloudTransferActivity transfer = Robolectric.buildActivity(ICloudTransferActivity.class)
                .setup().get();
        assertEquals(ICloudSignInActivity.class.getName(),
                shadowOf(transfer).getNextStartedActivity().getComponent().getClassName());
    }
}
