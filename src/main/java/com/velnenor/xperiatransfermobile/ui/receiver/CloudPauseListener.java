package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class CloudPauseListener implements DialogInterface.OnClickListener {

    final CloudTransferInProgressActivity activity;

    CloudPauseListener(CloudTransferInProgressActivity instance) {
        this.activity = instance;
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
