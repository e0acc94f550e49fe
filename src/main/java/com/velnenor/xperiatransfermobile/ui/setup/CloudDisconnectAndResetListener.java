/*
 * Dialog button handler that closes the activity's current dialog, clears the Wi-Fi-required
 * preference and asks the ConnectionMonitor to refresh its state.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * OnClickListener for {@link CloudConnectionActivity}.
 */
class CloudDisconnectAndResetListener implements DialogInterface.OnClickListener {

    final CloudConnectionActivity activity;

    /**
     * Constructs the CloudDisconnectAndResetListener instance.
     * @param activity Reference to {@code CloudConnectionActivity}.
     */
    CloudDisconnectAndResetListener(CloudConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissCurrentDialog();
        // The preference is cleared before refreshState. If the refresh reports to listeners at
        // once, CloudConnectionListener reads this preference for mobile-data results and sees the
        // new value.
        AppPreferences.setWifiRequired(activity, false);
        ConnectionMonitor.getInstance(activity.getApplicationContext()).refreshState();
    }

}
