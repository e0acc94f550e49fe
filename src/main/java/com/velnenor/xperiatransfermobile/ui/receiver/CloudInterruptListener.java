/*
 * Dialog button handler that stops the cloud transfer through the activity; unlike the abort
 * handler, it does not cancel the dialog itself.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class CloudInterruptListener implements DialogInterface.OnClickListener {

    final CloudTransferInProgressActivity activity;

    CloudInterruptListener(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.stopTransfer();
    }
}
