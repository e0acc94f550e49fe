/*
 * Builds the USB-attach screen from a device-attached intent and checks that it finishes at once
 * and that the last broadcast the application sent carries the app's own attach action.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UsbEventReceiverActivityTest {

    @Test
    public void attachedIphoneIsPassedToTheRunningScreens() {
        // A welcome screen is set up first, so a running screen exists when the cable event
        // arrives, which is the situation the test's name describes.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        UsbEventReceiverActivity receiver = Robolectric.buildActivity(UsbEventReceiverActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup().get();
        assertTrue(receiver.isFinishing());
        // Only the last broadcast is read, so broadcasts sent earlier while the welcome screen was
        // set up do not affect the check; an empty list would throw here.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.velnenor.xperiatransfermobile.ACTION_USB_DEVICE_ATTACHED",
                sent.get(sent.size() - 1).getAction());
    }
}
