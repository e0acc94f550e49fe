/*
 * Forwards each progress message from a BaseContentProgressView into a notification. The text goes
 * to the activity's NotificationHandler, together with the activity's isSender flag, and always
 * updates the notification type fixed at construction.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import com.velnenor.xperiatransfermobile.ui.custom.progress.BaseContentProgressView;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;

/**
 * Updates the notification of the given {@link NotificationHandler.NotificationType} with the
 * message received by {@link BaseContentProgressView.ProgressMessageListener}.
 */
class NotificationTextListener implements BaseContentProgressView.ProgressMessageListener {
    final CloudTransferInProgressActivity activity;
    /**
     * One listener serves one notification type, so each type needs its own instance.
     */
    final NotificationHandler.NotificationType notificationType;
    NotificationTextListener(CloudTransferInProgressActivity activity,
            NotificationHandler.NotificationType notificationType) {
        this.activity = activity;
        this.notificationType = notificationType;
    }
    @Override
    public void onMessage(String message) {
        activity.notificationHandler.updateNotificationText(
                notificationType, activity.isSender, message);
    }
}
