/*
 * Handles each connectivity result on the content list screen. The activity always sees the result
 * first. Then, unless a dialog is already up, the listener asks for confirmation, warns, or
 * unregisters itself and enables transfer.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * The connectivity listener of the content list screen.
 */
class ConnectionResultListener implements ConnectivityListener {

    private final ContentListActivity activity;

    ConnectionResultListener(ContentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionChanged(ConnectionResult connectionResult) {
        activity.onConnectionResult(connectionResult);

        // Stops here while a dialog is open so that a second dialog is not stacked on top of it.
        if (activity.isDialogShowing()) {
            return;
        }

        switch (connectionResult) {
            case RESULT_INTERNET_AVAILABLE_VIA_WIFI:
                break;
            case RESULT_INTERNET_AVAILABLE_VIA_MOBILE:
                // Mobile data is accepted unless Wi-Fi is required. When it is, the confirm dialog
                // opens and the listener stays registered.
                if (!AppPreferences.isWifiRequired(activity)) {
                    break;
                }
                activity.showConfirmDialog(activity.getDismissListener(), activity.getTransferErrorListener(this));
                return;
            case RESULT_INTERNET_UNAVAILABLE:
                activity.showWarningDialog(activity.clickListener, activity.getTransferErrorListener(this));
                return;
            default:
                return;
        }
        // Reached only on Wi-Fi, or on mobile data without the Wi-Fi requirement. Transfer is
        // enabled only when activity.isSender is true.
        ConnectionMonitor.getInstance(activity.getApplicationContext()).removeListeners(this);
        activity.setTransferEnabled(activity.isSender);
    }
}
