/*
 * Exercises the iPhone receiver screens against real IOSBackgroundService and
 * ICloudConnectionService instances, whose binders are registered with the shadow application so
 * the activities' bindService calls reach them. Tests share singletons such as IosSyncManager and
 * TransferItemRegistry, as well as AppPreferences. For this reason, tests disconnect the device or
 * set registry items themselves, and an after-hook restores the transfer type. The rotation tests
 * put a service in the restoring state, recreate the screen and attach counting observers to the
 * old and new list adapters. They then let the service's progress tracker run to show that updates
 * reach only the new adapter.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.transfer.service.ICloudConnectionService;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IOSBackgroundService;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.app.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.ios.iossync.app.TransferState;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.ui.dialog.CustomButtonDialog;
import com.velnenor.xperiatransfermobile.ui.setup.ios.ICloudSignInActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IMessageReminderActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.PermissionUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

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
        // Runs after every test, even a failed one, since JUnit calls @After methods whatever the
        // outcome.
        AppPreferences.setTransferType(RuntimeEnvironment.getApplication(), 2);
    }

    @Test
    public void thePreparationIsHandedToTheServiceAndItsOutcomeShown() {
        // Drops any device left by an earlier test, so the screen sees no iPhone attached.
        IosSyncManager.getInstance().disconnectDevice();
        // Created but not started. The screen must start it, as the assert below checks.
        IOSBackgroundService service = Robolectric.buildService(IOSBackgroundService.class)
                .create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IOSBackgroundService.class),
                service.onBind(new Intent()));

        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class)
                .setup().get();
        // Runs the posted connection callbacks, so the screen has bound to and started the service
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService pops the startService intent the screen sent.
        assertEquals(IOSBackgroundService.class.getName(),
                shadowOf(transfer).getNextStartedService().getComponent().getClassName());
        // With no iPhone attached the preparation fails and says so.
        assertTrue(transfer.getCurrentDialog() instanceof CustomButtonDialog);

        // onError with SUCCESS takes the screen out of the failed preparation and shows the ready
        // title.
        transfer.onError(TransferResult.SUCCESS);
        TextView title = (TextView) transfer.findViewById(R.id.transition_title);
        assertEquals(transfer.getString(R.string.transfer_title_ready_for),
                title.getText().toString());
        // The service stays registered with the shared iPhone sync; it leaves it again.
        IosSyncManager.getInstance().removeListener(service);
    }

    @Test
    public void cancellingWithNoIPhoneEverAttachedStopsTheServiceAndCloses() {
        // Disconnecting first makes the no-iPhone case hold in any test order.
        IosSyncManager.getInstance().disconnectDevice();
        IOSBackgroundService service = Robolectric.buildService(IOSBackgroundService.class)
                .create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IOSBackgroundService.class),
                service.onBind(new Intent()));
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The cancel listener is called directly with a plain Dialog and button 0, with no device
        // ever attached.
        new CancelRestoreClickListener(transfer).onClick(new android.app.Dialog(transfer), 0);
        // isStoppedBySelf is true only once the service itself has called stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(transfer.isFinishing());
    }

    @Test
    public void aScreenRotatedDuringTheRestoreLeavesOnlyTheNewScreenOnTheServicesProgress() {
        // Only created, not started with startCommand: the screen reaches it by binding.
        IOSBackgroundService service = Robolectric.buildService(IOSBackgroundService.class)
                .create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IOSBackgroundService.class),
                service.onBind(new Intent()));
        // The service restores the one contact chosen.
        TransferItemRegistry.getInstance().loadItems(RuntimeEnvironment.getApplication());
        // findItem relies on the registry having been loaded just above.
        TransferItem contacts = TransferItemRegistry.getInstance().findItem(ContentType2.CONTACTS);
        contacts.setSupported(true);
        contacts.setItemCount(1);
        // The permission list is derived from the selected items, so this call must come after the
        // contacts setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil
                .getRequiredPermissionForContentList(TransferItemRegistry.getInstance().getSelectedItems()));
        // The service enters the restoring state before the screen exists, so the screen binds to
        // a restore already under way.
        service.setState(TransferState.STATE_RESTORING);
        ActivityController<TransferActivity> screen = Robolectric
                .buildActivity(TransferActivity.class).setup();
        // The lambda reads listAdapter from whichever screen instance is current, so one function
        // serves both the old screen and the new one.
        int[] changes = rotateAndCountListChanges(screen, shown -> shown.listAdapter);
        TransferProgressTracker progress = (TransferProgressTracker) service.getMusicSyncUpdater();
        // The tracker is reset, given the contacts type and started. Two seconds of main-looper
        // time then run the updates scheduled in that span, and stop ends them before the counts
        // are read.
        progress.reset();
        progress.setContentType(ContentType2.CONTACTS);
        progress.start();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        progress.stop();

        // The contacts' progress reaches the new screen's list only.
        assertTrue(changes[1] > 0);
        // Zero for the old adapter means the destroyed screen no longer receives the service's
        // progress.
        assertEquals(0, changes[0]);
        screen.destroy();
    }

    @Test
    public void anICloudScreenRotatedDuringTheRestoreLeavesOnlyTheNewScreenOnTheServicesProgress() {
        // Unlike the iPhone service, this one is started with onStartCommand before screens bind
        // to it.
        ICloudConnectionService service = Robolectric.buildService(ICloudConnectionService.class)
                .create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ICloudConnectionService.class),
                service.onBind(new Intent()));
        // Lists the service as running in the ActivityManager shadow, so any check of running
        // services finds it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), ICloudConnectionService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // As on Android, unbinding does not report the service as disconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // The service restores the one contact chosen.
        TransferItem contacts = TransferItemRegistry.getInstance().findItem(ContentType2.CONTACTS);
        contacts.setSupported(true);
        contacts.setItemCount(1);
        // Grants the full content permission set rather than only the permissions the selected
        // items need.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.getContentPermissions());
        // The iCloud service sets its state with setServiceState, where the iPhone service uses
        // setState.
        service.setServiceState(TransferState.STATE_RESTORING);
        ActivityController<ICloudTransferActivity> screen = Robolectric
                .buildActivity(ICloudTransferActivity.class).setup();
        int[] changes = rotateAndCountListChanges(screen, shown -> shown.listAdapter);
        TransferProgressTracker progress = (TransferProgressTracker) service.getProgressTracker();
        // Only the content type is set, with no reset or start. Twelve seconds of main-looper time
        // must still bring changes to the new adapter.
        progress.setContentType(ContentType2.CONTACTS);
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);

        // The contacts' progress reaches the new screen's list only.
        assertTrue(changes[1] > 0);
        assertEquals(0, changes[0]);
        screen.destroy();
    }

    @Test
    public void theCompletedScreenLeadsToTheMessageReminder() {
        TransferCompletedActivity completed = Robolectric
                .buildActivity(TransferCompletedActivity.class).setup().get();
        // onNext takes no view argument here, unlike the result screens.
        completed.onNext();
        assertEquals(IMessageReminderActivity.class.getName(),
                shadowOf(completed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anICloudTransferWithoutASessionGoesBackToSignIn() {
        // Nothing sets up an iCloud session, so setup alone must lead to the sign-in screen.
        ICloudTransferActivity transfer = Robolectric.buildActivity(ICloudTransferActivity.class)
                .setup().get();
        assertEquals(ICloudSignInActivity.class.getName(),
                shadowOf(transfer).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Rotates the screen, then counts the changes of the old screen's list (first) and of the new
     * screen's list (second).
     */
    private static <A extends Activity> int[] rotateAndCountListChanges(ActivityController<A> screen,
            Function<A, TransferListAdapter> list) {
        // Settles pending binding callbacks so the first screen's adapter exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Captured before recreate, since screen.get() returns the new instance afterwards.
        TransferListAdapter oldList = list.apply(screen.get());
        // The screen is rotated: the old one is destroyed and the new one binds to the service.
        screen.recreate();
        // Lets the new screen finish binding to the service.
        shadowOf(Looper.getMainLooper()).idle();
        final int[] changes = new int[2];
        // Observers are attached only after the rotation, so changes made during recreate itself
        // are not counted.
        countChanges(oldList, changes, 0);
        countChanges(list.apply(screen.get()), changes, 1);
        return changes;
    }

    /**
     * Each observer bumps its own slot of the caller's array. The caller reads the counts after
     * driving the progress.
     */
    private static void countChanges(TransferListAdapter list, final int[] changes, final int index) {
        list.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Counts each onChanged of that adapter's registered observers.
                changes[index]++;
            }
        });
    }
}
