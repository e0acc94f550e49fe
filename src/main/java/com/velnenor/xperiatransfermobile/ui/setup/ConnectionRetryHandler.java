/*
 * Waits for a usable internet connection before carrying out a pending option click on the cloud
 * device mode screen. Each connectivity change is reported to the activity. While no dialog is up,
 * a lost connection raises the cancel dialog, and mobile data with Wi-Fi required raises the
 * connect dialog; both keep this handler registered. Wi-Fi, or mobile data when allowed,
 * unregisters the handler and replays the stored request code.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * Connection State Handler class.
 */
class ConnectionRetryHandler implements ConnectivityListener {

    final CloudDeviceModeActivity activity;

    /**
     * Request code passed to handleOptionClick once the connection is usable.
     */
    final int requestCode;

    /**
     * Constructor to set used variables
     * 
     * @param cloudDeviceModeActivity CloudDeviceModeActivity
     * @param reqCode Code belongs to request.
     */
    ConnectionRetryHandler(CloudDeviceModeActivity cloudDeviceModeActivity, int reqCode) {
        activity = cloudDeviceModeActivity;
        requestCode = reqCode;
    }

    @Override
    public void onConnectionChanged(ConnectionResult connectionResult) {
        activity.updateConnectionState(connectionResult);

        if (!activity.isDialogShowing()) {
            switch (connectionResult) {
                case RESULT_INTERNET_UNAVAILABLE:
                    activity.showCancelDialog(activity.createContinueListener(), this);
                    return;
                case RESULT_INTERNET_AVAILABLE_VIA_WIFI:
                    break;
                case RESULT_INTERNET_AVAILABLE_VIA_MOBILE:
                    if (AppPreferences.isWifiRequired(activity)) {
                        activity.showConnectDialog(activity.createCancelListener(),
                                this);
                        return;
                    }
                    break;
                // Any other result does nothing and keeps the handler listening.
                default:
                    return;
            }
            ConnectionMonitor monitor = ConnectionMonitor.getInstance(
                    activity.getApplicationContext());
            monitor.removeListeners(this);
            activity.handleOptionClick(requestCode);
        }
    }
}
