/*
 * Handles USB device attach intents: it passes them on inside the app or starts the welcome
 * screen, then closes at once without a screen of its own. In onResume, when pairing is active or
 * a welcome screen is alive, the device is rebroadcast under the app's own action. Otherwise the
 * welcome screen opens only if the app is reported as running.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Parcelable;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.ios.util.IntentDescriber;
import com.velnenor.xperiatransfermobile.ui.setup.ios.PairingActivity;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

public class UsbEventReceiverActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransferLogger.debug("XTM_UsbEventReceiverActivity", "intent = " + getIntent().getAction());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // New intents are only logged here, with IntentDescriber giving a fuller description than
        // the action alone.
        TransferLogger.debug("XTM_UsbEventReceiverActivity", "intent = " + IntentDescriber.describeIntent(intent));
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent != null && intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            TransferLogger.info("XTM_UsbEventReceiverActivity", "UsbEventReceiverActivity: ACTION_USB_DEVICE_ATTACHED");
            boolean isRunning = PairingActivity.isPaired() || WelcomeActivity.hasLiveInstance();

            if (isRunning) {
                TransferLogger.info("XTM_UsbEventReceiverActivity", "UsbEventReceiver: broadcast ACTION_USB_DEVICE_ATTACHED");
                Intent i = new Intent("com.velnenor.xperiatransfermobile.ACTION_USB_DEVICE_ATTACHED");
                // The attached device is copied from the system intent, so receivers of the app's
                // action get the same device extra.
                i.putExtra(UsbManager.EXTRA_DEVICE, (Parcelable) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
                sendBroadcast(i);
            } else {
                if (TransferApplication.isAppRunning(getApplicationContext())) {
                    startActivity(new Intent(this, WelcomeActivity.class));
                }
            }
        }
        // This runs for every intent, including other actions, so this activity never stays on
        // screen.
        finish();
    }
}
