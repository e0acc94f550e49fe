/*
 * Handles three callbacks for the transfer activity, with the activity's batteryLowAlertShown flag
 * as shared state. onStop shows a low-battery alert and sets the flag, but only while a transfer
 * is active. onStart cancels the battery notification and resumes, but only when that flag is set.
 * onRelease stops sync and ends the session on the completed screen.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import com.velnenor.xperiatransfermobile.communication.NetworkCallbacks;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;

/**
 * Class that will be initiated by an event, when the battery is in abnormal state such as low or ok.
 */
class BatteryStateListener implements NetworkCallbacks {

    /** The controlled activity. */
    final TransferActivity activity;

    /**
     * Constructor
     * @param activity the given activity.
     */
    BatteryStateListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        if (activity.batteryLowAlertShown) {
            activity.notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
            activity.resumeAfterBatteryLow();
            // Clearing the flag makes a second onStart, with no alert raised in between, do
            // nothing.
            activity.batteryLowAlertShown = false;
        }
    }

    @Override
    public void onStop() {
        if (activity.transferSettings.isTransferActive()) {
            activity.notificationHandler.showNotificationForActivity(
                    NotificationHandler.NotificationType.TYPE_BATTERY_LOW_ALERT, false, TransferActivity.class);
            activity.batteryLowAlertShown = true;
        }
    }

    @Override
    public void onRelease() {
        activity.stopSync();
        // This notification opens TransferCompletedActivity rather than TransferActivity, because
        // this path ends the session.
        activity.notificationHandler.showNotificationForActivity(NotificationHandler.NotificationType.TYPE_BATTERY_LOW,
                false, TransferCompletedActivity.class);
        activity.stoppedForLowBattery = true;
        activity.showTransferCompleted(true);
    }
}
