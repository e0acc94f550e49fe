package com.velnenor.xperiatransfermobile.ui.receiver;

/**
 * {@link Runnable} that pauses the transfer of the given activity.
 */
class PauseTransferRunnable implements Runnable {
    /**
     * Calling run() pauses the transfer of this activity.
     */
    final CloudTransferInProgressActivity activity;
    PauseTransferRunnable(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        // The argument is always null here, so onPauseTransfer must accept null.
        activity.onPauseTransfer(null);
    }
}
