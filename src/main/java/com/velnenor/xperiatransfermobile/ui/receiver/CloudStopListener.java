/*
 * Dialog button handler that only stops the cloud transfer through the activity; the dialog is
 * neither cancelled nor dismissed here.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class CloudStopListener implements DialogInterface.OnClickListener {

    final CloudTransferInProgressActivity activity;

    CloudStopListener(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.stopTransfer();
    }
}
