/*
 * Progress message listener that forwards each message from the progress view into the text of the
 * notification of the type given at construction, along with whether this side is sending.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import com.velnenor.xperiatransfermobile.ui.custom.progress.BaseContentProgressView;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;

class SdCardProgressClickListener implements BaseContentProgressView.ProgressMessageListener {

    final SdCardTransferInProgressActivity activity;
    final NotificationHandler.NotificationType type;

    SdCardProgressClickListener(SdCardTransferInProgressActivity activity, NotificationHandler.NotificationType type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onMessage(String message) {
        activity.notificationHandler.updateNotificationText(type,
                activity.isSender, message);
    }
}
