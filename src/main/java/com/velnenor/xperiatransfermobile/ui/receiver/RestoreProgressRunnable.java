/*
 * Runnable that copies restore progress from the shared TransferProgressTracker singleton into the
 * SD card screen's progress view, its transferProgress object and the SD card restoring
 * notification, but only when the tracker reports isProgressComplete. Unlike the cloud version, it
 * does not check the activity state.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

class RestoreProgressRunnable implements Runnable {

    final SdCardTransferInProgressActivity activity;

    RestoreProgressRunnable(SdCardTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (TransferProgressTracker.getInstance().isProgressComplete()) {
            int progress = TransferProgressTracker.getInstance().getUiPercent();
            long remainingTime = TransferProgressTracker.getInstance().getRemainingTime();
            TransferLogger.debug("Restore progress in UI: " + progress + "%");
            activity.progressView.updateTransferProgress(progress, remainingTime);
            activity.transferProgress.setProgress(progress);
            // setElapsed receives the remaining time, not an elapsed time, and transferProgress is
            // then passed to the notification.
            activity.transferProgress.setElapsed(remainingTime);
            activity.notificationHandler.updateProgressNotification(
                    false, activity.transferProgress,
                    NotificationHandler.NotificationType.TYPE_SD_CARD_RESTORING,
                    false, false);
        }
    }

}
