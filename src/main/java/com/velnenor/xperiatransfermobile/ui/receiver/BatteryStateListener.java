/*
 * Drives pause and resume of the transfer on a CloudTransferInProgressActivity from these
 * callbacks. onRelease shows a low-charge status, pauses the transfer and sets batteryListening.
 * onStart, and onStop which only delegates to it, clears the battery notification only while that
 * flag is set, then retries the connection unless the user paused. Both flags live on the shared
 * activity.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.NetworkCallbacks;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;

/**
 * {@link NetworkCallbacks} for listening to battery state changes.
 */
class BatteryStateListener implements NetworkCallbacks {
    final CloudTransferInProgressActivity activity;
    BatteryStateListener(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onStart() {
        if (activity.batteryListening) {
            activity.notificationHandler
                    .cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
            activity.batteryListening = false;
        }
        if (!activity.userPaused) {
            activity.retryIfConnected();
        }
    }
    /**
     * onStop runs the same steps as onStart.
     */
    @Override
    public void onStop() { onStart(); }
    @Override
    public void onRelease() {
        activity.progressView.setStatus(
                View.INVISIBLE,
                activity.getResources().getString(R.string.battery_not_enough_charge));
        activity.pauseIfRunning();
        // The flag is set last so that the next onStart knows there is a battery notification to
        // cancel.
        activity.batteryListening = true;
    }
}
