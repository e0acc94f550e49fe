/*
 * Runnable that copies restore progress from the shared TransferProgressTracker singleton into the
 * cloud screen's progress view, its transferProgress object and the cloud restoring notification.
 * It acts only while the activity state is RESTORING and the tracker reports isProgressComplete;
 * in every other case it does nothing.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

class CloudRestoreProgressRunnable implements Runnable {

    final CloudTransferInProgressActivity activity;

    CloudRestoreProgressRunnable(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.state == TransferState.RESTORING) {
            if (TransferProgressTracker.getInstance().isProgressComplete()) {
                int progress = TransferProgressTracker.getInstance().getUiPercent();
                long remainingTime = TransferProgressTracker.getInstance().getRemainingTime();
                TransferLogger.debug("Restore progress in UI: " + progress + "%");
                activity.progressView.updateTransferProgress(progress, remainingTime);
                activity.transferProgress.setProgress(progress);
                // The tracker's remaining time is stored through setElapsed, and transferProgress
                // is then passed to the notification, so the notification receives that remaining
                // time.
                activity.transferProgress.setElapsed(remainingTime);
                activity.notificationHandler.updateProgressNotification(
                        false, activity.transferProgress,
                        NotificationHandler.NotificationType.TYPE_XTCLOUD_RESTORING,
                        false, false);
            }
        }
    }

}
