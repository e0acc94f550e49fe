/*
 * Runnable that reports how the preparing phase ended and moves the transfer screen on: success
 * notifies that preparation is done, and failure either shows a disk-space or failure message or,
 * when the controller is no longer running, resets and closes the screen.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

class TransferCompletionTask implements Runnable {

    final TransferActivity activity;

    final boolean succeeded;

    final TransferResult resultState;

    TransferCompletionTask(TransferActivity activity, boolean succeeded, TransferResult resultState) {
        this.activity = activity;
        this.succeeded = succeeded;
        this.resultState = resultState;
    }

    @Override
    public void run() {
        TransferAnalytics.getInstance();
        if (TransferAnalytics.isAvailable()) {
            String resultStatus;
            // A false result with the controller still running is logged as "failed"; with it
            // stopped, as "cancelled".
            if (succeeded) {
                resultStatus = "ok";
            } else if (activity.transferController.isRunning()) {
                resultStatus = "failed";
            } else {
                resultStatus = "cancelled";
            }
            TransferAnalytics.getInstance().trackEvent("iOS: preparing", "status", resultStatus);
        }
        if (succeeded) {
            activity.transferNotifier.notifyPrepared();
        } else {
            if (activity.transferController.isRunning()) {
                // Not enough disk space keeps the state as it is; other errors reset it before the
                // failure message.
                if (resultState == TransferResult.ERROR_NOT_ENOUGH_DISK_SPACE) {
                    activity.showNotEnoughSpace();
                } else {
                    activity.resetState();
                    activity.showTransferFailed();
                }
            } else {
                activity.resetState();
                activity.finish();
            }
        }
    }
}
