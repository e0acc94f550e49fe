/*
 * Dialog button handler that closes the activity's current dialog and asks the ConnectionMonitor
 * to refresh its state. Unlike CloudDisconnectAndResetListener, it leaves the Wi-Fi-required
 * preference untouched.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;

/**
 * OnClickListener for {@link CloudConnectionActivity}.
 */
class CloudDisconnectListener implements DialogInterface.OnClickListener {

    final CloudConnectionActivity activity;

    /**
     * Constructs the CloudDisconnectListener instance.
     * @param activity Reference to {@code CloudConnectionActivity}.
     */
    CloudDisconnectListener(CloudConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissCurrentDialog();
        // The monitor instance is obtained with the application context rather than the activity.
        ConnectionMonitor.getInstance(activity.getApplicationContext()).refreshState();
    }

}
