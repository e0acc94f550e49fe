/*
 * Runnable that re-enables the pause button of the cloud transfer progress activity when it runs.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

class EnableButtonRunnable implements Runnable {

    final CloudTransferInProgressActivity activity;

    EnableButtonRunnable(CloudTransferInProgressActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.pauseButton.setEnabled(true);
    }
}
