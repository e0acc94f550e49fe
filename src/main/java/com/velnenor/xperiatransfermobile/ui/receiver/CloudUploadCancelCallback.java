/*
 * Pause listener run when the user ends an upload: it dismisses the current dialog, logs whether
 * deleting the uploaded content succeeded, then sends the finished request.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import com.velnenor.xperiatransfermobile.content.cloud.PauseListener;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

class CloudUploadCancelCallback implements PauseListener {

    final CloudTransferInProgressActivity activity;

    CloudUploadCancelCallback(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPauseChanged(boolean successful) {
        activity.dismissCurrentDialog();
        TransferLogger.debug("Upload ended by user, uploaded content deleted: " + successful);
        activity.sendFinishedRequest();
    }
}
