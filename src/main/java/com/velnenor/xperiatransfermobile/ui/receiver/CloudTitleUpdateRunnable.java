/*
 * Runnable that moves the transfer into UPLOADING on the sending side or DOWNLOADING on the
 * receiving side, then resets the progress view.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

class CloudTitleUpdateRunnable implements Runnable {

    final CloudTransferInProgressActivity activity;

    CloudTitleUpdateRunnable(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.transfer.handleState(activity.isSender ? TransferState.UPLOADING :
                TransferState.DOWNLOADING);
        // With no transferProgress only the state change happens; otherwise the view shows zero
        // percent with the stored elapsed value.
        if (activity.transferProgress != null) {
            activity.progressView.setFlag(true);
            activity.progressView.updateProgressInfo(activity.transferProgress);
            activity.progressView.updateTransferProgress(0,
                    activity.transferProgress.getElapsed());
        }
    }
}
