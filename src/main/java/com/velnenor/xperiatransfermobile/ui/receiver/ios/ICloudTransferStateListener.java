/*
 * Reacts to network lifecycle callbacks for the iCloud transfer: onStop raises a low-battery alert
 * and marks a restore as requested, onStart consumes that mark by clearing the battery
 * notification and replaying the service's current state, and onRelease cancels, restarts the
 * service transfer and finishes the screen as pending with battery low.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import com.velnenor.xperiatransfermobile.communication.NetworkCallbacks;
import com.velnenor.xperiatransfermobile.ios.iossync.app.TransferState;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;

class ICloudTransferStateListener implements NetworkCallbacks {
    final ICloudTransferActivity activity;

    ICloudTransferStateListener(ICloudTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        // The flag makes onStart act only after an onStop; it is cleared here so a repeated
        // onStart does nothing.
        if (activity.restoreRequested) {
            activity.notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
            activity.handleTransferState(activity.connectionService.getServiceState());
            activity.restoreRequested = false;
        }
    }

    @Override
    public void onStop() {
        activity.notificationHandler.showNotificationForActivity(NotificationHandler.NotificationType.TYPE_BATTERY_LOW_ALERT, false,
                ICloudTransferActivity.class);
        activity.restoreRequested = true;
    }

    @Override
    public void onRelease() {
        activity.handleTransferState(TransferState.STATE_CANCELLED);
        activity.notificationHandler.showNotificationForActivity(NotificationHandler.NotificationType.TYPE_BATTERY_LOW, false,
                ICloudTransferCompletedActivity.class);
        activity.connectionService.stopForeground(true);
        activity.connectionService.restartTransfer();
        activity.pending = true;
        activity.batteryLow = true;
        activity.finishTransfer(true);
    }
}
