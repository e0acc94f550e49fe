/*
 * Exit button of the no-internet and no-wifi dialogs: it dismisses the current dialog and asks
 * ConnectionMonitor to refresh its state, leaving connectionEvent registered.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;

class ExitClickListener implements DialogInterface.OnClickListener {
    final CloudTransferResultActivity activity;
    ExitClickListener(CloudTransferResultActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        activity.dismissCurrentDialog();
        ConnectionMonitor.getInstance(activity.getApplicationContext()).refreshState();
    }
}
