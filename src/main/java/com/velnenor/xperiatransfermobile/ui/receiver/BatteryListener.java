/*
 * Turns battery callbacks for the receiver transfer screen into notification changes and into the
 * activity's batteryLowNotified and batteryTooLow flags. onStop shows the low-battery alert,
 * onStart removes an alert that was shown, and onRelease ends the transfer.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import com.velnenor.xperiatransfermobile.communication.NetworkCallbacks;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;

class BatteryListener implements NetworkCallbacks {

    final ReceiverTransferActivity activity;

    BatteryListener(ReceiverTransferActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onStart()
    {
        // Cancels only after onStop has shown the alert, then clears the flag so a repeated
        // onStart does nothing.
        if (activity.batteryLowNotified) {
            activity.notificationHandler
                    .cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
            activity.batteryLowNotified = false;
        }
    }

    @Override
    public void onStop()
    {
        activity.notificationHandler.showNotificationForActivity(
                NotificationHandler.NotificationType.TYPE_BATTERY_LOW_ALERT,
                false, ReceiverTransferActivity.class);
        activity.batteryLowNotified = true;
    }

    @Override
    public void onRelease()
    {
        // This notification opens ReceiverResultActivity rather than the transfer screen.
        activity.notificationHandler.showNotificationForActivity(
                NotificationHandler.NotificationType.TYPE_BATTERY_LOW, false,
                ReceiverResultActivity.class);
        activity.handleBatteryTooLow();
        activity.batteryTooLow = true;
        activity.stopTransfer();
    }
}
