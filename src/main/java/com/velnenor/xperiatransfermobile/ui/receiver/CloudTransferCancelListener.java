/*
 * Dialog button handler that dismisses the dialog, clears the user pause flag, turns off the
 * Wi-Fi-required preference and then has the ConnectionMonitor singleton refresh its state, in
 * that order.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

class CloudTransferCancelListener implements DialogInterface.OnClickListener {

    final CloudTransferInProgressActivity activity;

    CloudTransferCancelListener(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.dismissCurrentDialog();
        activity.userPaused = false;
        AppPreferences.setWifiRequired(activity, false);
        ConnectionMonitor.getInstance(activity.getApplicationContext()).refreshState();
    }
}
