/*
 * Dialog button handler for the cloud transfer screen that cancels the dialog first and then runs
 * the activity's back handling.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class CloudAbortListener implements DialogInterface.OnClickListener {

    final CloudTransferInProgressActivity activity;

    CloudAbortListener(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        activity.handleBack();
    }
}
