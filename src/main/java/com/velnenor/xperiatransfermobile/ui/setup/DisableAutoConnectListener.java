/*
 * Dialog button handler that closes the dialog, switches off the Wi-Fi requirement and asks
 * ConnectionMonitor to refresh.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * OnClickListener which dismisses the dialog, stops requiring Wi-Fi and refreshes the connection state.
 */
class DisableAutoConnectListener implements DialogInterface.OnClickListener {

    private final ContentListActivity activity;

    DisableAutoConnectListener(ContentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissCurrentDialog();
        // The preference is cleared before the refresh, so a mobile-data result no longer triggers
        // the confirm dialog in ConnectionResultListener.
        AppPreferences.setWifiRequired(activity, false);
        ConnectionMonitor.getInstance(activity).refreshState();
    }
}
