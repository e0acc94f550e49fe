package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.ConfirmDialog;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Activity of a transfer session which is paused via wifi.
 *
 */
public class WifiPausedActivity extends TransitionActivity implements IosSyncManager.SyncListener {

    /** Result intent passed back to the caller */
    private Intent resultIntent;

    /** Sync instance */
    private IosSyncManager syncController;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransferLogger.info();
        syncController = IosSyncManager.getInstance();

        // Registered before the layout is set so no state change is missed. The matching removal
        // is in onDestroy.
        syncController.addListener(this);

        setContentView(R.layout.view_wifi_paused);

        String hardwareModel = syncController.getHardwareModel();
        // Without a model name, the subtitle keeps the text from the layout.
        if (hardwareModel != null) {
            String text = getString(R.string.wifi_paused_body, hardwareModel);
            TextView subtitle = (TextView) findViewById(R.id.subtitle);
            subtitle.setText(text);
        }

        // The default result is CANCELED, so every other way out (dialog, abort) reports a cancel.
        // Only onSyncStateChanged switches it to RESULT_OK.
        resultIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, resultIntent);

        /* Set help anchor for this specific activity */
        setHelpAnchor(this, 8);

    }

    /**
     * Called when Cancel-button is clicked.
     */
    public void onCancel(final View v) {
        showCancelDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the shared manager instance so it stops calling into this destroyed
        // activity.
        syncController.removeListener(this);
    }

    @Override
    public void onSyncStateChanged(final int oldState, final int newState) {
        /*
         * Once the sync is busy again, hand control back to the caller.
         */
        if (syncController.isBusy() && !isFinishing()) {
            // The isFinishing check keeps repeated state changes from finishing twice or
            // overwriting the result.
            if (resultIntent == null) {
                resultIntent = new Intent();
            }
            // Tell the caller whether the device is a wifi device
            resultIntent.putExtra("continue", syncController.isWifiDevice());
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    };

    /**
     * Asks the user whether the transfer should be cancelled
     */
    private void showCancelDialog() {
        // Back and Cancel only show this confirmation. The screen closes only through the dialog
        // listeners.
        showDialogFragment(new ConfirmDialog().buildConfirmDialogWithButtons(this,
                -1,
                R.string.cancel_transfer_text,
                new WifiPausedOkListener(this), R.string.yes_button,
                new WifiPausedCancelListener(this), R.string.no_button));
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    public void onSyncAborted() {
        // Finishes with the CANCELED result set in onCreate.
        finish();
    }

    // Being a SyncListener, but not interested in these below events
    @Override
    public void onFailed(final TransferResult errorCode) {}

    public void onRetry(final TransferResult errorCode) {}

    public void onSkipped(final TransferResult errorCode) {}

    public void onDone() {}

    @Override
    public void onBytesTransferred(final long bytes) {}

    public void onErrorOccurred(final TransferResult errorCode) {}

    @Override
    public void onConnected() {}

    public void onPeersChanged() {}

    @Override
    public void onResult(final IosSyncManager.SyncResult result) {}

    public void onWarning(final TransferResult warningCode) {}

    @Override
    public void onProgress(final double progress) {}

    @Override
    public void onBackupStarted(final TransferResult result) {}

    @Override
    public void onSyncResult(final TransferResult result) {}

    @Override
    public void onWifiDisconnected() {}

    @Override
    public void onBackupFinished(final TransferResult result) {}

    @Override
    public void onComplete(final TransferResult result) {}

    @Override
    public void onDeviceBusy() {}

    @Override
    public void onSessionStarted() {}

    /**
     * Runs the default back handling on behalf of the dialog listeners.
     */
    void callSuperOnBackPressed() {
        // The dialog listeners need this because onBackPressed is overridden and would only reopen
        // the dialog.
        super.onBackPressed();
    }
}
