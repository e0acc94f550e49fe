/*
 * Dialog button handler that calls the activity's retry-if-connected step and then clears the user
 * pause flag, whichever way the retry check goes.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class CloudResetListener implements DialogInterface.OnClickListener {

    final CloudTransferInProgressActivity activity;

    CloudResetListener(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.retryIfConnected();
        activity.userPaused = false;
    }
}
