/*
 * Reacts to network results for the upload selection screen. Wi-Fi, or mobile data when Wi-Fi is
 * not required, releases the monitor listeners and replaces the screen with
 * CloudTransferInProgressActivity. Mobile data with Wi-Fi required shows a confirm dialog, and no
 * internet shows a warning dialog. Every other result does nothing, as does any result that
 * arrives while a dialog is showing.
 */
package com.velnenor.xperiatransfermobile.ui.sender.cloud;

import android.content.Intent;

import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.ui.receiver.CloudTransferInProgressActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

class SelectUploadConnectionListener implements ConnectivityListener {
    final SelectUploadActivity activity;

    SelectUploadConnectionListener(SelectUploadActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public void onConnectionChanged(final ConnectionResult status) {
        // Ignoring results while a dialog is up keeps repeated reports from stacking dialogs or
        // starting the next screen behind one.
        if (!this.activity.isDialogShowing()) {
            switch (status) {
                case RESULT_INTERNET_AVAILABLE_VIA_WIFI:
                    break;
                case RESULT_INTERNET_AVAILABLE_VIA_MOBILE:
                    if (AppPreferences.isWifiRequired(this.activity)) {
                        this.activity.showConfirmDialog(this.activity.getDismissListener(),
                                this.activity.getTransferErrorListener(this));
                        return;
                    }
                    break;
                case RESULT_INTERNET_UNAVAILABLE:
                    this.activity.showWarningDialog(this.activity.clickListener,
                            this.activity.getTransferErrorListener(this));
                    return;
                default:
                    return;
            }
            this.activity.releaseResources();
            if (!this.activity.isFinishing()) {
                Intent screenIntent = new Intent(this.activity,
                        CloudTransferInProgressActivity.class);
                // Unlike SelectUploadActivity.openSelectActivity, no RESUME_TRANSFER extra is
                // added on this path.
                screenIntent.putExtra("isSender", this.activity.isSender);
                this.activity.startActivity(screenIntent);
                this.activity.finish();
            }
        }
    }
}
