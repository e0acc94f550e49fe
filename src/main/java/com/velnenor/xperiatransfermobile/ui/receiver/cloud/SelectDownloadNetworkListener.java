/*
 * Watches connectivity when the download is about to start, and launches it once the connection is
 * usable. A change is handled only while no dialog is showing. Wi-Fi always counts as usable, and
 * mobile data counts only when Wi-Fi is not required. Otherwise the same warning and confirm
 * dialogs as on the selection screen are shown, with error listeners built from this listener.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

class SelectDownloadNetworkListener implements ConnectivityListener {

    final SelectDownloadActivity activity;

    SelectDownloadNetworkListener(SelectDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionChanged(ConnectionResult status) {
        if (!activity.isDialogShowing()) {
            boolean isAvailable = false;

            switch (status) {
                case RESULT_INTERNET_AVAILABLE_VIA_WIFI:
                    isAvailable = true;
                    break;
                case RESULT_INTERNET_AVAILABLE_VIA_MOBILE:
                    isAvailable = !AppPreferences.isWifiRequired(activity);
                    break;
                case RESULT_INTERNET_UNAVAILABLE:
                    // This case then falls into default and returns, so it never reaches the
                    // launch or the confirm dialog.
                    activity.showWarningDialog(
                            activity.clickListener,
                            activity.getTransferErrorListener(this));
                default:
                    return;
            }

            if (isAvailable) {
                // Resources are released before launching the transfer, so the launch does not run
                // alongside whatever the screen still holds.
                activity.releaseResources();
                activity.launchTransfer();
            } else {
                activity.showConfirmDialog(
                        activity.getDismissListener(),
                        activity.getTransferErrorListener(this));
            }
        }
    }
}
