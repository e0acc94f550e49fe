/*
 * Forwards each progress message from a content progress view to the activity's notification
 * handler, which rewrites the text of one notification type fixed at construction.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import com.velnenor.xperiatransfermobile.ui.custom.progress.BaseContentProgressView;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;

class ProgressMessageListener implements BaseContentProgressView.ProgressMessageListener {

    final ReceiverTransferActivity activity;

    /**
     * Set once by the creator, so every message updates this notification type and not whichever
     * one is current.
     */
    final NotificationHandler.NotificationType notificationType;

    ProgressMessageListener(ReceiverTransferActivity activity, NotificationHandler.NotificationType notificationType)
    {
        this.activity = activity;
        this.notificationType = notificationType;
    }

    @Override
    public void onMessage(String message)
    {
        activity.notificationHandler.updateNotificationText(notificationType, false, message);
    }
}
