/*
 * Dialog button handler that sets the user pause flag, dismisses the current dialog and then
 * pauses the cloud transfer, in that order.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class CloudRetryListener implements DialogInterface.OnClickListener {

    final CloudTransferInProgressActivity activity;

    CloudRetryListener(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.userPaused = true;
        activity.dismissCurrentDialog();
        activity.pauseTransfer();
    }
}
