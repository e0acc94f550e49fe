/*
 * Checks what TransferApplication sets up in onCreate, which Robolectric runs before each test. It
 * covers the iOS backup folder path, the controllers and content store the application hands out,
 * and how it switches the SMS and MMS receivers on and off through the package manager.
 */
package com.velnenor.xperiatransfermobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.velnenor.xperiatransfermobile.content.sender.SenderTransferController;
import com.velnenor.xperiatransfermobile.receivers.MmsReceiver;
import com.velnenor.xperiatransfermobile.receivers.SmsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The application object the manifest names: its onCreate has run whole before any test.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferApplicationTest {

    @Test
    public void startsWithItsControllersAndStore() {
        TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
        // The path is the files dir plus "/iosbackup/", including the trailing slash.
        assertEquals(app.getFilesDir() + "/iosbackup/", TransferApplication.iosBackupDir);

        // Sender and receiver controllers share the store and communicator and never coexist.
        SenderTransferController sender = app.getSenderManager();
        // A second call returns the cached sender rather than a new one.
        assertSame(sender, app.getSenderManager());
        assertSame(app.getContentStore(), app.getContentStore());
        // Asking for the receiver drops the cached sender, so the next sender request builds a
        // fresh one.
        app.getReceiverManager();
        assertNotSame(sender, app.getSenderManager());
        // The communicator is already started without any call from the test.
        assertTrue(app.getCommunicationManager().isStarted());
    }

    @Test
    public void smsReceiversFollowTheDefaultSmsRole() {
        TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ComponentName sms = new ComponentName(app, SmsReceiver.class);
        ComponentName mms = new ComponentName(app, MmsReceiver.class);

        app.enableSmsReceivers();
        // enableSmsReceivers sets both components to the explicit enabled state, not back to the
        // manifest default.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(sms));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(mms));

        // This app does not hold the default-SMS role here, so both are turned off again.
        app.disableSmsReceivers();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(sms));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(mms));
    }
}
