package com.velnenor.xperiatransfermobile.ios.iossync.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ios.iossync.pairing.SettingsDatabase;
import com.velnenor.xperiatransfermobile.ios.standin.StandInIPhone;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IOSSelectSourceActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IosSetupTest;
import com.velnenor.xperiatransfermobile.ui.setup.ios.PairingActivity;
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

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * A first pairing as a user makes it: the iPhone source screen, the cable choice, then the pairing
 * screen's Wi-Fi link, or the stand-in iPhone on the USB host. The command center service finds
 * the phone, pairs with it over lockdown, runs the TLS session and the pairing screen names it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {StandInIPhone.ShadowMuxConnection.class, StandInIPhone.ShadowMuxRequest.class})
public class IOSCommandCenterServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInIPhone phone;

    /** The command center service the pairing screen asked for, started as Android would. */
    static ServiceController<IOSCommandCenterService> commandCenter;

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static void await(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** From the iPhone source screen to the pairing screen, its command center started. */
    static PairingActivity openPairing() throws Exception {
        IosSetupTest.beReceivingDevice();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
        IOSSelectSourceActivity select = Robolectric.buildActivity(IOSSelectSourceActivity.class).setup().get();
        await(10, () -> select.findViewById(R.id.device_mode_ios) != null);
        select.findViewById(R.id.device_mode_ios).findViewById(R.id.button_layout).performClick();
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class,
                IosSetupTest.started(select, PairingActivity.class)).setup().get();
        commandCenter = Robolectric.buildService(IOSCommandCenterService.class,
                shadowOf(pairing).getNextStartedService()).create().startCommand(0, 1);
        return pairing;
    }

    /**
     * From the iPhone source screen to a pairing over Wi-Fi with the phone at the setting's
     * address; returns the pairing screen once it names the phone.
     */
    static PairingActivity pairOverWifi() throws Exception {
        PairingActivity pairing = openPairing();
        View wifiLink = pairing.findViewById(R.id.button_continue_wifi_link);
        assertEquals(View.VISIBLE, wifiLink.getVisibility());
        wifiLink.performClick();
        awaitName(pairing);
        return pairing;
    }

    /**
     * From the iPhone source screen to a pairing with the plugged-in phone over USB; the phone
     * asks its user first, and the test taps Trust once the pairing screen shows the prompt.
     */
    static PairingActivity pairOverUsb(StandInIPhone phone) throws Exception {
        PairingActivity pairing = openPairing();
        // The app waits for the answer and shows the trust prompt.
        await(60, () -> phone.seen.contains("notification ObserveNotification com.apple.mobile.lockdown.request_pair"));
        assertEquals(pairing.getString(R.string.ios_pairing_trust_title),
                ((TextView) pairing.findViewById(R.id.transition_title)).getText().toString());
        assertFalse(phone.isPaired());
        phone.trust();
        awaitName(pairing);
        return pairing;
    }

    static void awaitName(PairingActivity pairing) throws Exception {
        await(60, () -> ((TextView) pairing.findViewById(R.id.subtitle)).getText().toString()
                .contains(StandInIPhone.DEVICE_NAME));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("xt.ios.wifiAddress");
        System.clearProperty(StandInIPhone.PORT_SETTING);
        if (commandCenter != null) {
            commandCenter.destroy();
            commandCenter = null;
        }
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void firstPairingOverWifiNamesThePhoneAndGoesOnToTheTransfer() throws Exception {
        phone = new StandInIPhone(tmp.newFolder());
        System.setProperty("xt.ios.wifiAddress", "127.0.0.1");
        phone.start();
        final Context context = RuntimeEnvironment.getApplication();

        PairingActivity pairing = pairOverWifi();

        assertTrue(phone.isPaired());
        assertEquals(StandInIPhone.UDID, AppPreferences.getIosActiveUuid(context));
        // The pair record is kept, and the values read after StartSession came over TLS.
        assertNotNull(SettingsDatabase.getInstance(context).findDeviceByUuid(StandInIPhone.UDID));
        assertTrue(phone.seen.indexOf("lockdown GetValue com.apple.mobile.iTunes SyncDataClasses")
                > phone.seen.indexOf("lockdown StartSession"));
        pairing.findViewById(R.id.next_button).performClick();
        assertNotNull(IosSetupTest.next(pairing, TransferActivity.class));
    }

    @Test
    public void theWifiMonitorResumesWhenAskedIsSuspendedWhenWifiIsTurnedOffAndEndsWithTheService() throws Exception {
        phone = new StandInIPhone(tmp.newFolder());
        System.setProperty("xt.ios.wifiAddress", "127.0.0.1");
        phone.start();
        pairOverWifi();

        IosSyncManager2 helper = commandCenter.get().syncManager.getSyncHelper();
        IosSyncManager2.DeviceSession session = commandCenter.get().syncManager.getDeviceSession();
        helper.resumeWifiMonitor(session.device);
        assertFalse(session.monitor.suspended);
        helper.setWifiEnabled(false);
        assertTrue(session.monitor.suspended);
        commandCenter.destroy();
        commandCenter = null;
        session.monitor.join(5000);
        assertFalse(session.monitor.isAlive());
    }

    @Test
    public void unpluggingThePhoneBeforeItAnswersEndsTheConnectWait() throws Exception {
        phone = new StandInIPhone(tmp.newFolder());
        System.setProperty(StandInIPhone.PORT_SETTING, "0");
        phone.start();
        phone.silent = true;
        UsbDevice usb = phone.plugIn(RuntimeEnvironment.getApplication());
        openPairing();
        await(30, () -> phone.seen.contains("mux SYN unanswered"));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        await(10, () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getMethodName().equals("awaitConnection")));
    }

    @Test
    public void firstPairingOverUsbWaitsOnTheTrustPromptUntilThePhoneTrusts() throws Exception {
        phone = new StandInIPhone(tmp.newFolder());
        System.setProperty(StandInIPhone.PORT_SETTING, "0");
        phone.start();
        phone.plugIn(RuntimeEnvironment.getApplication());

        PairingActivity pairing = pairOverUsb(phone);
        assertTrue(phone.isPaired());
        pairing.findViewById(R.id.next_button).performClick();
        assertNotNull(IosSetupTest.next(pairing, TransferActivity.class));
    }
}
