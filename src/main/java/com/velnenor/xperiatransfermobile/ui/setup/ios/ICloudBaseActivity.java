/*
 * Shared base for the iCloud setup screens that binds each screen to ICloudConnectionService and
 * registers the screen as the listener for iteration, progress and error callbacks. Service errors
 * are turned into dialogs and analytics events here. connectionService and connectionBound are set
 * together on connect and cleared together on unbind or disconnect. Subclasses bind in onCreate
 * and react in onIteration, and returnToSignIn tears down the binding and rebuilds the task stack
 * ending at the sign in screen.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.xperiatransfer.libsics.SiCSErrorState;
import com.velnenor.xperiatransfermobile.communication.transfer.service.CloudIterationListener;
import com.velnenor.xperiatransfermobile.communication.transfer.service.CloudIterationResult;
import com.velnenor.xperiatransfermobile.communication.transfer.service.ICloudConnectionService;
import com.velnenor.xperiatransfermobile.communication.transfer.service.LocalBinder;
import com.velnenor.xperiatransfermobile.communication.transfer.service.TransferStep;
import com.velnenor.xperiatransfermobile.ui.custom.IOSContentBaseActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.AccountDisabledDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.GenericErrorDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.IncompleteBackupDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.VerificationLimitDialog;
import com.velnenor.xperiatransfermobile.ui.setup.WelcomeActivity;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

/**
 * iCloud Base Activity class.
 * All iCloud related Activities extends this. This class is responsible for setting up
 * connection with the ICloudConnectionService and bind the Activities to the service.
 */
public abstract class ICloudBaseActivity extends IOSContentBaseActivity implements
        ServiceConnection, CloudIterationListener {

    /**
     * Null until onServiceConnected and again after unbindConnection or onServiceDisconnected, so
     * callers check it, or connectionBound, before use.
     */
    public ICloudConnectionService connectionService;
    protected boolean connectionBound;

    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder is cast to LocalBinder, so the service must be bound within the same process.
        // The listener is set as soon as the service is available.
        connectionService = ((LocalBinder)iBinder).getService();
        connectionBound = true;
        connectionService.setListener(this);
    }

    public void onServiceDisconnected(ComponentName componentName) {
        // Unregisters this screen before the reference is dropped.
        connectionService.removeListener(this);
        connectionBound = false;
        connectionService = null;
    }

    @Override
    public void onProgress(double progress, TransferStep step) {
        /* Do nothing by default */
    }

    @Override
    public void onError(SiCSErrorState errorCode) {
        // Analytics are recorded before any dialog is shown; for NoError the logger returns
        // without an event.
        logErrorAnalytics(errorCode);
        // NoError shows nothing, and each of the three known codes gets its own dialog and button
        // listener. Any other code falls back to GenericErrorDialog.
        switch (errorCode) {
            case NoError:
                break;
            case AccountDisabled:
                showDialogFragment(new AccountDisabledDialog()
                        .configure(this, new ICloudBaseOkClickListener(this)));
                break;
            case VerificationCodeLimit:
                showDialogFragment(new VerificationLimitDialog()
                        .configure(this, new ICloudBaseRetryClickListener(this)));
                break;
            case IncompleteBackup:
                showDialogFragment(new IncompleteBackupDialog()
                        .configure(this, new ICloudBaseCancelClickListener(this)));
                break;
            default:
                showDialogFragment(new GenericErrorDialog()
                        .configure(this, new ICloudBaseDismissClickListener(this)));
        }
    }

    @Override
    protected void onResume() {
        // When a screen comes back to the front with its binding still held, it registers itself
        // as listener again.
        if (connectionService != null) {
            connectionService.setListener(this);
        }
        super.onResume();
    }

    /**
     * Goes on with the chosen content through onItemsLoaded, which starts the restore on the
     * transfer screen and does nothing on the sign in screens.
     */
    @Override
    protected void proceedWithSettings() {
        onItemsLoaded(true);
    }

    @Override
    protected void onAllPermissionsGranted() {
        // The iCloud screens list no content, so no content permissions are asked here.
    }

    protected void returnToSignIn() {
        // Restarts the transfer on the service and unbinds. The sign in screen then stays where it
        // is, while every other screen relaunches the setup stack.
        cancelAndDisconnect();
        if (!(this instanceof ICloudSignInActivity)) {
            // Welcome clears the task and iMessage reminder, source selection and sign in are
            // stacked above it, so back navigation from sign in walks through them.
            startActivities(createNextActivityIntents());
        }
    }

    protected void bindConnectionService(ICloudBaseActivity activity) {
        Intent connectionIntent = new Intent(activity, ICloudConnectionService.class);
        // Starting the service before binding keeps it running after a screen unbinds, so its
        // state carries across the iCloud screens. BIND_NOT_FOREGROUND keeps the binding from
        // raising the service to foreground priority.
        startService(connectionIntent);
        bindService(connectionIntent, activity, Context.BIND_NOT_FOREGROUND);
    }

    @Override
    protected void onDestroy() {
        // Unbinds before the base class teardown; unbindConnection does nothing if the screen was
        // never bound or is already unbound.
        unbindConnection();
        super.onDestroy();
    }

    protected void cancelAndDisconnect() {
        // restartTransfer is only called on a live binding, while the unbind that follows carries
        // its own guard.
        if (connectionService != null && connectionBound) {
            connectionService.restartTransfer();
        }
        unbindConnection();
    }

    protected void unbindConnection() {
        // The guard makes repeat calls harmless: cancelAndDisconnect followed by onDestroy unbinds
        // only once.
        if (connectionService != null && connectionBound) {
            connectionService.removeListener(this);
            unbindService(this);
            connectionBound = false;
            connectionService = null;
        }
    }

    protected void showProgressDialog(
            DialogInterface.OnCancelListener cancelListener) {
        showDialogFragment(new ProgressDialog().configure(this, cancelListener));
    }

    protected void hideProgressDialog() {
        dismissCurrentDialog();
    }

    protected Intent[] createNextActivityIntents() {
        // Array order is back stack order, and the CLEAR_TASK flag on the first intent drops every
        // earlier screen of the task before the rest are pushed.
        return new Intent[]{
                new Intent(this, WelcomeActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                new Intent(this, IMessageReminderActivity.class),
                new Intent(this, IOSSelectSourceActivity.class),
                new Intent(this, ICloudSignInActivity.class)
        };
    }

    protected void logSignInFailure() {
        TransferAnalytics.getInstance().trackEvent("iCloud: sign in", "status", "failed");
    }

    protected void logNoDevices() {
        TransferAnalytics.getInstance()
                .trackEvent("iCloud: sign in", "warning", "no devices");
    }

    protected void logSignInAnalytics(CloudIterationResult result) {
        // Logs three events under the sign in category. Two step verification counts as used only
        // for SELECT_TRUSTED_DEVICE, so a LOGIN_SUCCESS result logs "no".
        String method = DeviceManager.isInternetAvailableThroughWifi(this) ? "wifi" : "mobile data";
        String twoStepUsed = (result == CloudIterationResult.SELECT_TRUSTED_DEVICE) ? "yes" : "no";
        TransferAnalytics tracker = TransferAnalytics.getInstance();
        tracker.trackEvent("iCloud: sign in", "method used", method);
        tracker.trackEvent("iCloud: sign in", "status", "ok");
        tracker.trackEvent("iCloud: sign in", "two step verification used", twoStepUsed);
    }

    @Override
    protected void onItemsLoaded(boolean status) {

    }

    private void logErrorAnalytics(SiCSErrorState error) {
        // Without analytics the method returns before the error is mapped.
        if (!TransferAnalytics.isAvailable()) {
            return;
        }
        String value;
        switch (error) {
            case NoError:
                return;
            case AccountDisabled:
                value ="account disabled";
                break;
            case VerificationCodeLimit:
                value = "verification code limit";
                break;
            case IncompleteBackup:
                value = "incomplete backup";
                break;
            default:
                value = "unknown error";
        }
        // Errors raised on the sign in, verification code and trusted device screens count under
        // sign in. Any other subclass, such as the device list, logs under transfer.
        String category = (this instanceof ICloudSignInActivity
                || this instanceof ICloudEnterVerificationCodeActivity
                || this instanceof ICloudTrustedDeviceListActivity) ?
                "iCloud: sign in" : "iCloud: transfer";
        TransferAnalytics.getInstance().trackEvent(category, "warning", value);
    }
}
