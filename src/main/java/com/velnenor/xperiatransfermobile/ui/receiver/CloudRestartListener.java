/*
 * Dialog button handler that sets the user pause flag, pauses the cloud transfer and only then
 * dismisses the current dialog; CloudRetryListener runs the same steps with the dismiss first.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class CloudRestartListener implements DialogInterface.OnClickListener {

    final CloudTransferInProgressActivity activity;

    CloudRestartListener(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.userPaused = true;
        activity.pauseTransfer();
        activity.dismissCurrentDialog();
    }
}
