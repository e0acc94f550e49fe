package com.velnenor.xperiatransfermobile.ios.iossync.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.velnenor.xperiatransfermobile.ios.iossync.pairing.SettingsDatabase;
import com.velnenor.xperiatransfermobile.ios.standin.StandInIPhone;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Pairing as the iPhone pairing screen starts it: the command center service finds the stand-in
 * iPhone over Wi-Fi (the setting xt.ios.wifiAddress points at this machine), pairs with it over
 * lockdown, runs the TLS session and reports the device ready.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IOSCommandCenterServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInIPhone phone;
    private ServiceController<IOSCommandCenterService> service;

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    static void await(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Starts the stand-in iPhone and the command center service, and lets it find the iPhone. */
    static ServiceController<IOSCommandCenterService> startPairing() {
        // As the pairing screen does on a first pairing: start the service, then look over Wi-Fi.
        ServiceController<IOSCommandCenterService> service = Robolectric
                .buildService(IOSCommandCenterService.class, new Intent()).create().startCommand(0, 1);
        IosSyncManager.getInstance().setHelperActive(true);
        return service;
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("xt.ios.wifiAddress");
        if (service != null) {
            service.destroy();
        }
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void pairsWithTheIPhoneAndReportsItReady() throws Exception {
        phone = new StandInIPhone(tmp.newFolder());
        System.setProperty("xt.ios.wifiAddress", "127.0.0.1");
        phone.start();
        final Context context = RuntimeEnvironment.getApplication();

        service = startPairing();
        await(60, () -> StandInIPhone.UDID.equals(AppPreferences.getIosActiveUuid(context)));

        assertTrue(phone.isPaired());
        // The pair record is kept, and the values read after StartSession came over TLS.
        assertNotNull(SettingsDatabase.getInstance(context).findDeviceByUuid(StandInIPhone.UDID));
        assertTrue(phone.seen.indexOf("lockdown GetValue com.apple.mobile.iTunes SyncDataClasses")
                > phone.seen.indexOf("lockdown StartSession"));
        assertEquals(StandInIPhone.UDID, IosSyncManager.getInstance().getDevice().getDeviceId());
    }
}
