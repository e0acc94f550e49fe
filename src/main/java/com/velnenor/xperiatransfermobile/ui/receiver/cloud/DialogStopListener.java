/*
 * Negative button of the delete-confirmation dialog: it unregisters the activity's
 * connectionEvent, undoing the registration from the delete button, and starts no deletion.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;

class DialogStopListener implements DialogInterface.OnClickListener {
    final CloudTransferResultActivity activity;
    DialogStopListener(CloudTransferResultActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        ConnectionMonitor.getInstance(
                activity.getApplicationContext()).removeListeners(activity.connectionEvent);
    }
}
