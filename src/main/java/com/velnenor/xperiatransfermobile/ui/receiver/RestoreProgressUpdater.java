/*
 * Refreshes restore progress on the receiver transfer screen. It reads the percent and time from
 * the TransferProgressTracker singleton, shows them in the activity's progress view and copies
 * them into the direct-restoring notification.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

class RestoreProgressUpdater implements Runnable {

    final ReceiverTransferActivity activity;

    RestoreProgressUpdater(ReceiverTransferActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // Runs only while restoring or after goodbye completed, and only when the tracker reports
        // isProgressComplete; otherwise the call does nothing.
        if ((activity.currentState == TransferStatus.RESTORING_IN_PROGRESS
                || activity.currentState == TransferStatus.GOODBYE_COMPLETED)
                && TransferProgressTracker.getInstance().isProgressComplete()) {
            int percent = TransferProgressTracker.getInstance().getUiPercent();
            // The tracker's remaining time is the value both the view and progressInfo receive as
            // elapsed.
            long elapsed = TransferProgressTracker.getInstance().getRemainingTime();
            TransferLogger.debug("Restore progress in UI: " + percent + "%");
            activity.progressView.updateTransferProgress(percent, elapsed);
            // progressInfo is taken from the view on first use; if the view has none yet, the
            // notification update is skipped until a later run.
            if (activity.progressInfo == null) {
                if (activity.progressView.getProgressInfo() == null) {
                    return;
                }
                activity.progressInfo = activity.progressView.getProgressInfo();
            }
            activity.progressInfo.setProgress(percent);
            activity.progressInfo.setElapsed(elapsed);
            activity.notificationHandler.updateProgressNotification(false, activity.progressInfo,
                    NotificationHandler.NotificationType.TYPE_DIRECT_RESTORING, false, false
            );
        }
    }

}
