/*
 * Calls onReceive directly on a new receiver, so neither broadcast delivery nor manifest
 * registration is involved, then reads both effects back: the preference flag and the receiver's
 * state in the package manager.
 */
package com.velnenor.xperiatransfermobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On package replace the update is marked as handled once and the receiver switches itself off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ApplicationUpdatedReceiverTest {

    @Test
    public void packageReplacedMarksTheUpdateAndDisablesTheReceiver() {
        Context context = RuntimeEnvironment.getApplication();
        // The flag starts false in the fresh test application, so the later true can only come
        // from onReceive.
        assertFalse(AppPreferences.isUpdateHandled(context));

        new ApplicationUpdatedReceiver().onReceive(context,
                new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertTrue(AppPreferences.isUpdateHandled(context));
        // A component that was never changed reports COMPONENT_ENABLED_STATE_DEFAULT, so DISABLED
        // here shows the receiver switched itself off.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(context, ApplicationUpdatedReceiver.class)));
    }
}
