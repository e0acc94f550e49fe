package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class CloudPauseListener implements DialogInterface.OnClickListener {

    final CloudTransferInProgressActivity activity;

    CloudPauseListener(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }

    /**
     * Restarts the transfer directly and leaves the user pause flag unchanged.
     */
    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.dismissCurrentDialog();
        activity.transfer.resumeTransfer();
    }
}
