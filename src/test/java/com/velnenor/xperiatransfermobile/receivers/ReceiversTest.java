/*
 * Drives the app's broadcast receivers, either directly or through Robolectric broadcasts, and
 * records what their listeners hear. Battery intents come from one builder, and the battery
 * monitor is a process-wide instance, so each test removes its listener before asserting.
 * Broadcasts sent with sendBroadcast wait until the main looper is idled, while a sticky broadcast
 * sent before registering supplies the first reading. The boot and locale tests check side effects
 * on the alarm and notification services.
 */
package com.velnenor.xperiatransfermobile.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.NetworkCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Scale is fixed at 100, so level is already a percentage, and status is charging whenever
     * plugged is non-zero; for example, battery(5, 0) reads as discharging at 5 percent.
     */
    private static Intent battery(int level, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged != 0
                        ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    /** A listener that notes each battery call: ok, alert or low. */
    private static NetworkCallbacks recorder(final List<String> calls) {
        return new NetworkCallbacks() {
            @Override public void onStart() { calls.add("ok"); }
            @Override public void onStop() { calls.add("alert"); }
            @Override public void onRelease() { calls.add("low"); }
        };
    }

    @Test
    public void batteryMonitorReportsEachLevelChangeOnce() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> calls = new ArrayList<>();
        NetworkCallbacks listener = recorder(calls);
        // getInstance hands back a shared monitor, so the finally block removes the listener even
        // when a call throws, which keeps it from hearing later tests.
        BatteryLevelMonitor monitor = BatteryLevelMonitor.getInstance(app);
        monitor.addListener(listener);
        try {
            // onReceive is called directly, so no looper idling is needed; four readings give
            // three calls, so one reading leaves the reported state as it was and adds nothing.
            monitor.onReceive(app, battery(20, 0));
            monitor.onReceive(app, battery(15, 0));
            monitor.onReceive(app, battery(5, 0));
            monitor.onReceive(app, battery(5, BatteryManager.BATTERY_PLUGGED_AC));
        } finally {
            monitor.removeListener(listener);
        }
        assertEquals("[alert, low, ok]", calls.toString());
    }

    /** A screen that leaves while the battery is low and one that comes later: the later one is told too. */
    @Test
    public void batteryMonitorTellsALaterListenerOfTheLowBattery() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> calls = new ArrayList<>();
        NetworkCallbacks listener = recorder(calls);
        // Sticky, so the low reading is already present when the monitor is fetched and the
        // listener is added.
        app.sendStickyBroadcast(battery(5, 0));
        BatteryLevelMonitor monitor = BatteryLevelMonitor.getInstance(app);
        // The same listener is added and removed twice, and each addition must produce one low
        // call on its own, with no new broadcast in between.
        for (int i = 0; i < 2; i++) {
            monitor.addListener(listener);
            // The looper is drained while the listener is still registered, so a report delivered
            // through the main thread reaches it before removal.
            shadowOf(Looper.getMainLooper()).idle();
            monitor.removeListener(listener);
        }
        assertEquals("[low, low]", calls.toString());
    }

    @Test
    public void powerReceiverReportsChargingAndLowBattery() {
        Application app = RuntimeEnvironment.getApplication();
        // Sent before startListening, so this charging reading is the first one the listener
        // hears: true/true.
        app.sendStickyBroadcast(battery(80, BatteryManager.BATTERY_PLUGGED_USB));
        final List<String> states = new ArrayList<>();
        PowerConnectionReceiver receiver = new PowerConnectionReceiver();
        // Each call is recorded as charging/aboveLow.
        PowerConnectionReceiver.PowerStateListener listener =
                (charging, aboveLow) -> states.add(charging + "/" + aboveLow);
        receiver.startListening(app, listener);
        // This broadcast waits until the looper is idled; unplugged at 10 percent, it gives
        // false/false.
        app.sendBroadcast(battery(10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        receiver.stopListening(listener);
        assertEquals("[true/true, false/false]", states.toString());
    }

    @Test
    public void mediaReceiverReportsOnlyChangesOfTheMountState() {
        Application app = RuntimeEnvironment.getApplication();
        final int[] calls = {0};
        MediaMountedReceiver receiver = new MediaMountedReceiver();
        MediaMountedReceiver.MountListener listener = () -> calls[0]++;
        // The three broadcasts below are delivered only when the looper is idled, and together
        // they must give exactly two listener calls.
        receiver.addListener(app, listener);
        Uri card = Uri.parse("file:///storage/sdcard1");
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, card));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, card));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
        shadowOf(Looper.getMainLooper()).idle();
        receiver.removeListener(listener);
        assertEquals(2, calls[0]);
    }

    @Test
    public void bootSchedulesNoPromotionOnADeviceThatIsNotEligible() {
        Application app = RuntimeEnvironment.getApplication();
        // On Robolectric's default device the receiver must leave no alarm scheduled.
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void localeChangeRenamesTheNotificationChannel() {
        Application app = RuntimeEnvironment.getApplication();
        // getNotificationChannel returns null for an unknown id, so after the receiver runs, the
        // channel must exist under xtm_channel with the name of the current string resource.
        new LocaleChangedReceiver().onReceive(app, new Intent(Intent.ACTION_LOCALE_CHANGED));
        NotificationManager nm = (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.xtm_notification_channel_name),
                nm.getNotificationChannel("xtm_channel").getName().toString());
    }
}
