/*
 * Connects the three NetworkCallbacks events to the owning activity's notification handler.
 * onStart clears the battery notification. onStop posts a low-battery alert that opens
 * SenderTransferActivity. onRelease posts a battery-low notice that opens
 * TransferCancelledActivity, then cancels the transfer.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import com.velnenor.xperiatransfermobile.communication.NetworkCallbacks;
import com.velnenor.xperiatransfermobile.ui.TransferCancelledActivity;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;

class BatteryNotificationCallback implements NetworkCallbacks {

    final SenderTransferActivity activity;

    /**
     * constructor.
     *
     * @param activity the activity
     */
    BatteryNotificationCallback(SenderTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        activity.notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
    }

    @Override
    public void onStop() {
        activity.notificationHandler.showNotificationForActivity(
                NotificationHandler.NotificationType.TYPE_BATTERY_LOW_ALERT, true, SenderTransferActivity.class);
    }

    @Override
    public void onRelease() {
        activity.notificationHandler.showNotificationForActivity(
                NotificationHandler.NotificationType.TYPE_BATTERY_LOW, true, TransferCancelledActivity.class);
        // The notice posted just above opens the cancelled screen rather than the transfer screen,
        // which matches this cancel.
        activity.cancelTransfer();
    }
}
