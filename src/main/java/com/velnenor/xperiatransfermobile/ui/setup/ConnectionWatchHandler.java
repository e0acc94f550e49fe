/*
 * Watches connectivity for the cloud device mode screen and shows the retry dialog once a usable
 * connection appears. Unlike the state handler, it does not report the state to the activity. A
 * lost connection closes any progress dialog and, with no dialog left, shows the cancel dialog.
 * Mobile data under the Wi-Fi requirement shows the connect dialog. Wi-Fi, or allowed mobile data,
 * unregisters the handler before showRetryDialog(false) is called.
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
class ConnectionWatchHandler implements ConnectivityListener {

    final CloudDeviceModeActivity activity;

    /**
     * Constructor to set used variables
     * 
     * @param cloudDeviceModeActivity CloudDeviceModeActivity
     */
    ConnectionWatchHandler(CloudDeviceModeActivity cloudDeviceModeActivity) {
        activity = cloudDeviceModeActivity;
    }

    @Override
    public void onConnectionChanged(ConnectionResult connectionResult) {

        if (connectionResult == ConnectionResult.RESULT_INTERNET_UNAVAILABLE
                && activity.isDialogShowing()
                && activity.getCurrentDialog() instanceof ProgressDialog) {
            activity.dismissCurrentDialog();
        }

        // While any dialog is showing, the change is only used for the progress-dialog step above,
        // and the handler stays registered.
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
                default:
                    return;
            }
            ConnectionMonitor monitor = ConnectionMonitor.getInstance(
                    activity.getApplicationContext());
            monitor.removeListeners(this);
            activity.showRetryDialog(false);
        }
    }
}
