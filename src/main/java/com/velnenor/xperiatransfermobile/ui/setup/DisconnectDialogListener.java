package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * Dialog listener that drops the Wi-Fi requirement and rechecks the connection.
 */
class DisconnectDialogListener implements DialogInterface.OnClickListener {

    final CloudDeviceModeActivity activity;

    /**
     * Constructor to set used variables
     * 
     * @param cloudDeviceModeActivity CloudDeviceModeActivity
     */
    DisconnectDialogListener(CloudDeviceModeActivity cloudDeviceModeActivity) {
        activity = cloudDeviceModeActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissCurrentDialog();
        // Cleared before the refresh so that a mobile-data result no longer brings up the connect
        // dialog and is accepted by the handlers.
        AppPreferences.setWifiRequired(activity, false);

        ConnectionMonitor monitor = ConnectionMonitor.getInstance(activity.getApplicationContext());
        monitor.refreshState();
    }
}
