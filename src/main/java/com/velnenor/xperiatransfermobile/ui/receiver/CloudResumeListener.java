/*
 * Dialog button handler that clears the user pause flag, dismisses the dialog and asks the
 * ConnectionMonitor singleton to refresh its state; it does not call resume on the transfer
 * directly.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;

class CloudResumeListener implements DialogInterface.OnClickListener {

    final CloudTransferInProgressActivity activity;

    CloudResumeListener(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.userPaused = false;
        activity.dismissCurrentDialog();
        ConnectionMonitor.getInstance(
                activity.getApplicationContext()).refreshState();
    }
}
