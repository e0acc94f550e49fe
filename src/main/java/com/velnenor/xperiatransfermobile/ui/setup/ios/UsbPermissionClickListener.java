/*
 * Click handler that asks the command center service to check USB permission, creates a
 * UsbHostDetector for the pairing activity, and then refreshes the pairing screen.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.Intent;
import android.view.View;

import com.velnenor.xperiatransfermobile.communication.socket.UsbHostDetector;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IOSCommandCenterService;

class UsbPermissionClickListener implements View.OnClickListener {

    private final PairingActivity activity;

    UsbPermissionClickListener(PairingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, IOSCommandCenterService.class);
        intent.setAction("com.velnenor.xperiatransfermobile.ACTION_CHECK_USB_PERMISSION");
        activity.startService(intent);
        new UsbHostDetector(activity, true);
        // startService returns without waiting for the service, so this refresh may come before
        // the permission check finishes.
        activity.updateScreen();
    }
}
