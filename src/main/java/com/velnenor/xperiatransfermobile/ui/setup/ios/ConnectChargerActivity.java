/*
 * Shows a screen asking the user to plug in a charger and posts a low-battery notification tied to
 * this screen. While the activity lives, it listens for USB device attach and power connected
 * broadcasts. The layout is chosen once at creation from whether any USB device is attached at
 * that moment.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Activity that informs the user to connect a charger to the receiver device, due to low battery
 * level
 */
public class ConnectChargerActivity extends TransitionActivity {

    /**
     * Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as long
     * as this activity.
     */
    BroadcastReceiver chargerReceiver = new ConnectChargerReceiver(this);
    NotificationHandler notificationHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TransferLogger.info();
        notificationHandler = NotificationHandler.getInstance(getApplicationContext());
        notificationHandler
                .showNotificationForActivity(NotificationHandler.NotificationType.TYPE_BATTERY_LOW,
                        false,
                        ConnectChargerActivity.class);
        IntentFilter batteryFilter = new IntentFilter();
        // Both actions go to the same receiver, so either a power connection or a newly attached
        // USB device reaches it.
        batteryFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        registerReceiver(chargerReceiver, batteryFilter);
        super.onCreate(savedInstanceState);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // getDeviceList returns the attached USB devices keyed by name. An empty map selects the
        // Wi-Fi layout, and any entry selects the cable layout.
        boolean isUsbConnected = !usbManager.getDeviceList().isEmpty();
        if (!isUsbConnected) {
            setContentView(R.layout.view_connect_charger_wifi);
        } else {
            setContentView(R.layout.view_connect_charger_cable);
        }
    }

    @Override
    public void onDestroy() {
        TransferLogger.info();
        super.onDestroy();
        unregisterReceiver(chargerReceiver);
    }
}
