/*
 * Routes USB broadcasts to the command-center service. Attach actions, whether system or the app's
 * own, go to handleUsbIntent, detaches go to the sync helper, and a granted permission result is
 * handled like an attach.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

class UsbEventReceiver extends BroadcastReceiver {
    final IOSCommandCenterService service;

    UsbEventReceiver(IOSCommandCenterService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        TransferLogger.debug("intent = " + intent.getAction());
        // The custom action string is handled exactly like the system attach action.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) || "com.velnenor.xperiatransfermobile.ACTION_USB_DEVICE_ATTACHED".equals(action)) {
            service.handleUsbIntent(intent);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            service.syncManager.getSyncHelper().onUsbDeviceDetached(usbDevice);
        } else if ("com.android.example.USB_PERMISSION".equals(action)) {
            // Locks on this receiver instance, so it serializes with any other code synchronized
            // on the same receiver.
            synchronized (this) {
                UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (usbDevice != null) {
                        service.handleUsbIntent(intent);
                    } else {
                        TransferLogger.debug("permission denied for device " + usbDevice);
                    }
                    // The pending-request flag is cleared only when the grant extra is true; a
                    // denial leaves it set.
                    service.requestPending = false;
                }
            }
        }
    }
}
