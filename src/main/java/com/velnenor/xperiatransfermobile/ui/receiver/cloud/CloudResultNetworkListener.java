/*
 * Reacts to connectivity changes on the cloud result screen by choosing which dialog to show.
 * While a dialog is already up, only a lost connection counts: it replaces that dialog with the
 * connection dialog. With no dialog up, the result and the Wi-Fi-only preference together decide
 * between the delete dialog and a connection dialog with an error code.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.ui.dialog.NoInternetDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * Watches connectivity on the cloud result screen. A usable connection shows the delete dialog;
 * anything else shows a connection dialog.
 */
class CloudResultNetworkListener implements ConnectivityListener {

    final CloudTransferResultActivity activity;

    CloudResultNetworkListener(CloudTransferResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionChanged(ConnectionResult result) {
        // While a dialog is visible, available results are ignored so the user's current dialog is
        // not replaced.
        if (activity.isDialogShowing()) {
            if (result == ConnectionResult.RESULT_INTERNET_UNAVAILABLE) {
                // A no-internet dialog already covers this case, so dismissing and re-showing it
                // would only flicker.
                if (activity.currentDialog instanceof NoInternetDialog) {
                    return;
                }
                activity.dismissCurrentDialog();
                // -1 is passed because this branch is reached only for
                // RESULT_INTERNET_UNAVAILABLE.
                activity.handleConnectionDialog(this, -1);
            }
        } else {
            boolean isAvailable = false;
            // -1: no internet, -2: only mobile data while Wi-Fi is required
            int errorCode = -1;

            switch (result) {
                case RESULT_INTERNET_AVAILABLE_VIA_WIFI:
                    isAvailable = true;
                    break;
                case RESULT_INTERNET_AVAILABLE_VIA_MOBILE:
                    // For example, with the Wi-Fi-only preference set, a mobile-only connection
                    // gives isAvailable false and errorCode -2.
                    if (AppPreferences.isWifiRequired(activity)) {
                        isAvailable = false;
                        errorCode = -2;
                    } else {
                        isAvailable = true;
                    }
                    break;
                case RESULT_INTERNET_UNAVAILABLE:
                    break;
                default:
                    // Any other result shows no dialog at all.
                    return;
            }

            if (!isAvailable) {
                activity.handleConnectionDialog(this, errorCode);
            } else {
                activity.showDeleteDialog();
            }
        }
    }
}
