/*
 * Receiver for the pairing screen that turns USB attach broadcasts into showing pairing and USB
 * detach broadcasts into hiding it.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

class UsbStateReceiver extends BroadcastReceiver {

    private final PairingActivity activity;

    UsbStateReceiver(PairingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        TransferLogger.debug("intent = " + intent.getAction());
        // An attach also records cable as the transfer method and prepares the receiver-start
        // reporting event before pairing is shown.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            IddReporter.setTransferMethod(IddEventKeys.TransferMethod.CABLE);
            IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_INIT_ON_RECEIVER);
            activity.shouldShowPairing(true);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            // A detach only hides pairing and does no reporting.
            activity.shouldShowPairing(false);
        }
    }
}
