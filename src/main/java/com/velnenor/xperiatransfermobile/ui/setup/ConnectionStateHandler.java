/*
 * Holds back the cloud content check until connectivity allows it on the cloud device mode screen.
 * On each change it first clears a progress dialog if the internet dropped, then reports the state
 * to the activity. With no dialog showing, a lost connection, or mobile data under the Wi-Fi
 * requirement, shows a dialog built from the activity's own listeners and keeps waiting. Wi-Fi, or
 * permitted mobile data, starts checkCloudContent and unregisters the handler.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * Connection State Handler class.
 */
class ConnectionStateHandler implements ConnectivityListener {

    final CloudDeviceModeActivity activity;

    /**
     * Constructor to set used variables
     * 
     * @param cloudDeviceModeActivity CloudDeviceModeActivity
     */
    ConnectionStateHandler(CloudDeviceModeActivity cloudDeviceModeActivity) {
        activity = cloudDeviceModeActivity;
    }

    @Override
    public void onConnectionChanged(ConnectionResult connectionResult) {
        // A running progress dialog is dropped when the internet goes away, so the dialog check
        // below can pass and the cancel dialog can be offered instead.
        if (connectionResult == ConnectionResult.RESULT_INTERNET_UNAVAILABLE
                && activity.isDialogShowing()
                && activity.getCurrentDialog() instanceof ProgressDialog) {
            activity.dismissCurrentDialog();
        }
        activity.updateConnectionState(connectionResult);

        if (!activity.isDialogShowing()) {
            switch (connectionResult) {
                case RESULT_INTERNET_UNAVAILABLE:
                    activity.showCancelDialog(activity.cancelListener, this);
                    return;
                case RESULT_INTERNET_AVAILABLE_VIA_WIFI:
                    break;
                case RESULT_INTERNET_AVAILABLE_VIA_MOBILE:
                    if (AppPreferences.isWifiRequired(activity)) {
                        activity.showConnectDialog(activity.connectListener, this);
                        return;
                    }
                    break;
                // Other results are ignored and the handler stays registered.
                default:
                    return;
            }
            activity.checkCloudContent();

            ConnectionMonitor monitor = ConnectionMonitor.getInstance(
                    activity.getApplicationContext());
            // This handler is used once and stops listening after starting the content check.
            monitor.removeListeners(this);
        }
    }
}
