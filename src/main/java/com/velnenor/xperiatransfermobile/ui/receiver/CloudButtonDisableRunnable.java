/*
 * Runnable that disables the cloud screen's pause button, but only while that button is visible; a
 * hidden or gone button keeps its enabled state.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.view.View;

class CloudButtonDisableRunnable implements Runnable {

    final CloudTransferInProgressActivity activity;

    CloudButtonDisableRunnable(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.pauseButton.getVisibility() == View.VISIBLE) {
            activity.pauseButton.setEnabled(false);
        }
    }
}
