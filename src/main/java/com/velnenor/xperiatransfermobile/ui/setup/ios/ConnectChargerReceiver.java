/*
 * Receiver for the charger-connection screen that reacts to power and USB attach broadcasts. When
 * power connects while the sync manager knows an iOS device, it cancels the battery notification
 * and opens the transfer screen. When a USB device attaches, it cancels the same notification and
 * closes the screen.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferActivity;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

class ConnectChargerReceiver extends BroadcastReceiver {

    private final ConnectChargerActivity activity;

    ConnectChargerReceiver(ConnectChargerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        TransferLogger.debug("action = " + action);

        IosSyncManager iosSync = IosSyncManager.getInstance();

        // A power event with no device in the sync manager is ignored, as is every other action.
        if (Intent.ACTION_POWER_CONNECTED.equals(action) && iosSync.getDevice() != null) {

            Intent activityIntent = new Intent(activity, TransferActivity.class);
            activity.notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
            activity.startActivity(activityIntent);

        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            activity.notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
            activity.finish();
        }
    }
}
