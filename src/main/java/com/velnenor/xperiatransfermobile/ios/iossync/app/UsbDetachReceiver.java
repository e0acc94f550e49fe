package com.velnenor.xperiatransfermobile.ios.iossync.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Stops the transfer of IOSBackgroundService when the USB cable is pulled. A device reached over
 * Wi-Fi does not use the cable, so its transfer goes on.
 */
class UsbDetachReceiver extends BroadcastReceiver {
    final IOSBackgroundService service;

    UsbDetachReceiver(IOSBackgroundService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TransferLogger.debug("intent = " + intent.getAction());
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())
                && !service.syncManager.isWifiDevice()) {
            service.onStopRequested();
        }
    }
}
