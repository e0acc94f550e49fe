/*
 * Base class for the cloud setup screens, holding the flow from picking send or receive to the
 * next screen. checkCloudContent shows a progress dialog, and updateContentState turns the result
 * into hasContent and contentState. From those, subclasses open the selection screen, the
 * prepare-devices screen or the delete-uploaded dialog. setTransferMode stores the transfer type
 * and clears every ConnectionMonitor listener, so it runs before the next screen starts. The
 * dialog helpers connect dialogs to listener classes that receive this activity.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.content.cloud.deletion.CloudContentDeleter;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.NoInternetDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NoWifiDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog2;
import com.velnenor.xperiatransfermobile.ui.dialog.UsageAccessDialog;
import com.velnenor.xperiatransfermobile.ui.receiver.cloud.SelectDownloadActivity;
import com.velnenor.xperiatransfermobile.ui.sender.cloud.SelectUploadActivity;
import com.velnenor.xperiatransfermobile.ui.setup.cloud.PrepareDevicesCloudActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.XTConstants;

public abstract class CloudConnectionActivity extends TransitionActivity {
    protected DialogInterface.OnClickListener continueListener = new CloudDisconnectListener(this);

    protected DialogInterface.OnClickListener cancelListener
            = new CloudDisconnectAndResetListener(this);

    protected boolean hasContent;

    /**
     * Changed only by updateContentState. CloudDeviceModeActivity reads NOT_CHECKED to decide
     * whether sending must wait for a content check.
     */
    protected ContentCheckState contentState = ContentCheckState.NOT_CHECKED;

    ConnectivityListener connectionListener = new CloudConnectionListener(this);

    protected void openSelectActivity(boolean isSender) {
        // Cleanup starts before the finishing check, so it runs even when no screen is opened.
        StorageFileUtils.runAsyncCleanup(getApplicationContext());
        if (isFinishing()) {
            return;
        }
        // Sending needs usage access. Without it the dialog is shown, and neither the transfer
        // type nor the monitor listeners are touched.
        if (isSender && !PermissionUtil.isUsageAccessGranted(getApplicationContext())) {
            showUsageAccessDialog();
            return;
        }
        // Runs before startActivity, so the stored type is set and the monitor is cleared by the
        // time the next screen starts.
        setTransferMode(isSender);
        Intent screenIntent = new Intent(this, isSender
                ? SelectUploadActivity.class
                : SelectDownloadActivity.class);
        screenIntent.putExtra("isSender", isSender);
        startActivity(screenIntent);
    }

    protected void openPrepareDevicesScreen() {
        if (!isFinishing()) {
            setTransferMode(false);
            Intent screenIntent = new Intent(this, PrepareDevicesCloudActivity.class);
            // hasContent comes from the last updateContentState and is false if no check has run.
            screenIntent.putExtra("isAlreadyUploaded", hasContent);
            startActivity(screenIntent);
        }
    }

    protected void checkCloudContent() {
        // Only the progress dialog is shown here. The subclass starts the actual check and reports
        // the outcome through updateContentState.
        showDialogFragment(new ProgressDialog()
                .configure(this, new CloudConnectionCancelListener(this)));

    }

    protected void updateContentState(String result) {
        // A null or empty result gives hasContent false and NO_CONTENT. Any non-empty string, for
        // example "a", gives hasContent true and CONTENT_EXISTS.
        this.hasContent = !TextUtils.isEmpty(result);
        this.contentState = this.hasContent
                ? ContentCheckState.CONTENT_EXISTS
                : ContentCheckState.NO_CONTENT;
    }

    /**
     * CloudDeviceModeActivity's option toggle has another name, so every call reaches this
     * version.
     */
    void setTransferMode(boolean isSender) {
        // A stored Windows transfer type is kept. Any other type is overwritten with the upload or
        // download type.
        if (AppPreferences.getTransferType(this) != XTConstants.TRANSFER_TYPE_WINDOWS) {
            AppPreferences.setTransferType(this, isSender
                    ? XTConstants.TRANSFER_TYPE_XTCLOUD_UPLOAD
                    : XTConstants.TRANSFER_TYPE_XTCLOUD_DOWNLOAD);
        }
        // Clearing every listener also drops connectionListener and whatever the setup screens
        // registered.
        ConnectionMonitor.getInstance(this).clearListeners();
    }

    protected void showDeleteUploadedDialog(final boolean isAction) {
        // The monitor listener is added before the dialog appears. The dialog cannot be cancelled,
        // so it closes only through its retry and restart listeners.
        ConnectionMonitor.getInstance(getApplicationContext()).addListener(connectionListener);
        DialogFragment progressDialog = new ProgressDialog2()
                .buildProgressDialog(this, R.string.cloud_delete_uploaded_content_dialog_title,
                        R.string.cloud_delete_uploaded_content_dialog_text,
                        new RetryConnectionListener(this, isAction),
                        new RestartMonitorListener(this));
        progressDialog.setCancelable(false);
        showDialogFragment(progressDialog);
    }

    void deleteExistingContent(final boolean isSender) {

        // When analytics is available, the stored type is set to download before deleting,
        // whatever isSender is.
        if (TransferAnalytics.isAvailable()) {
            AppPreferences.setTransferType(this, XTConstants.TRANSFER_TYPE_XTCLOUD_DOWNLOAD);
        }
        // Expects the current dialog to be the ProgressDialog2 from showDeleteUploadedDialog; any
        // other dialog makes the cast throw.
        final ProgressDialog2 progressDialog = (ProgressDialog2) getCurrentDialog();
        progressDialog.showProgressState();
        CloudContentDeleter cloudContentDeleter = CloudContentDeleter.getInstance();
        CloudDeleteResultHandler listener = new CloudDeleteResultHandler(this,
                progressDialog, isSender);
        // The outcome goes to CloudDeleteResultHandler, which gets the same progress dialog and
        // isSender; the third argument is null.
        cloudContentDeleter.deleteFromCloud(this, listener, null);
    }


    protected void showUsageAccessDialog() {
        UsageAccessSettingsListener accept = new UsageAccessSettingsListener(this);
        BackPressedClickListener decline = new BackPressedClickListener(this);
        UsageAccessDialog usageAccessDialog = new UsageAccessDialog();
        DialogFragment dialogUsageAccess = usageAccessDialog.buildUsageAccessDialogWithListeners(
                this, accept, decline);
        showDialogFragment(dialogUsageAccess);
    }

    protected void showConnectDialog(DialogInterface.OnClickListener actionListener,
                                     ConnectivityListener connectivityListener) {
        // The cancel listener takes the caller's connectivity listener, so the caller decides
        // which monitor listener is tied to cancelling.
        MonitorRemoveBackListener cancel = new MonitorRemoveBackListener(this, connectivityListener);
        NoWifiDialog noWifiDialog = new NoWifiDialog();
        DialogFragment dialogNoWiFi = noWifiDialog.configure(this, actionListener, cancel);
        showDialogFragment(dialogNoWiFi);
    }

    protected void showCancelDialog(DialogInterface.OnClickListener cancelListener,
                                    ConnectivityListener connectivityListener) {
        MonitorRemoveBackContextListener onCancelClickListener
                = new MonitorRemoveBackContextListener(this, connectivityListener);
        NoInternetDialog noInternetDialog = new NoInternetDialog();
        DialogFragment dialogNoInternet = noInternetDialog.configure(this,
                cancelListener, onCancelClickListener);
        showDialogFragment(dialogNoInternet);
    }

}
