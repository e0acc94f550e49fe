/*
 * Reacts to connectivity on the download selection screen before any content is shown. Each change
 * is passed to the activity first, and then, only when no dialog is showing, the content list is
 * started if the connection is usable. A mobile-only connection while Wi-Fi is required shows a
 * confirm dialog. A lost connection shows a warning dialog. Both dialogs get an error listener
 * built from this listener.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

class SelectDownloadConnectionListener implements ConnectivityListener {

    final SelectDownloadActivity activity;

    SelectDownloadConnectionListener(SelectDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionChanged(ConnectionResult status) {
        // This call runs for every change, even while a dialog is showing.
        activity.onConnectionResult(status);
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
                    // After the warning, control continues into default and returns, so neither
                    // the content list nor the confirm dialog is reached.
                    activity.showWarningDialog(
                            activity.clickListener,
                            activity.getTransferErrorListener(this));
                default:
                    return;
            }

            if (isAvailable) {
                activity.initContentList();
            } else {
                activity.showConfirmDialog(
                        activity.getDismissListener(),
                        activity.getTransferErrorListener(this));
            }
        }
    }

}
