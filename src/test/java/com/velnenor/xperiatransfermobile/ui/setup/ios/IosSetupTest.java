/*
 * Tests the iOS-source setup screens under Robolectric: the cable choice, pairing, iCloud sign-in
 * through its connection service, and a full two-factor iCloud run that ends on the finish screen.
 * The static helpers are shared, and the SD card tests use them too. next and started pull a
 * wanted screen's intent from the started-activity queue. awaitStarted, awaitText and awaitView
 * idle the main looper and sleep until a condition holds, giving up after 20 s. pick clicks a list
 * row through its adapter. Reading the queue consumes intents, so each screen is built from the
 * intent its predecessor started, in navigation order.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.libxtadditionals.importers.CalendarImporterTest;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.transfer.service.ICloudConnectionService;
import com.velnenor.xperiatransfermobile.ui.custom.ContentList;
import com.velnenor.xperiatransfermobile.ui.ICloudFinishActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.ICloudTransferActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.ICloudTransferCompletedActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.PermissionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IosSetupTest {

    /**
     * Pops started intents until one targets the wanted class by name. Intents for other screens,
     * and implicit ones with no component, are dropped for good. Returns null once the queue is
     * empty.
     */
    public static Intent next(Activity activity, Class<?> wanted) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && wanted.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The intent with which the activity started the wanted screen; fails if it started none. */
    public static Intent started(Activity activity, Class<?> wanted) {
        Intent intent = next(activity, wanted);
        assertNotNull(activity.getClass().getSimpleName() + " did not open " + wanted.getSimpleName(), intent);
        return intent;
    }

    /** Only the maker's own phones receive from an iPhone: take the first make the app accepts. */
    public static void beReceivingDevice() {
        for (DeviceManager.Manufacturer make : DeviceManager.Manufacturer.values()) {
            ShadowBuild.setManufacturer(make.name().toLowerCase());
            if (!DeviceManager.isSenderOnly()) {
                return;
            }
        }
    }

    @Test
    public void cableChoiceOpensPairing() {
        // AsyncTask work runs inline on the calling thread, so the select screen's background work
        // has finished when setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IOSSelectSourceActivity select = Robolectric.buildActivity(IOSSelectSourceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The clickable button_layout is looked up inside the mode row's own view, since each mode
        // row contains one.
        select.findViewById(R.id.device_mode_ios).findViewById(R.id.button_layout).performClick();
        assertNotNull(next(select, PairingActivity.class));
        // The cable choice is stored as transfer type 1 before pairing opens.
        assertEquals(1, AppPreferences.getTransferType(select));
    }

    @Test
    public void pairingOnAPhoneThatOnlySendsClosesWithoutACrash() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IOSSelectSourceActivity select = Robolectric.buildActivity(IOSSelectSourceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        select.findViewById(R.id.device_mode_ios).findViewById(R.id.button_layout).performClick();
        // beReceivingDevice is not called here, so the test's default manufacturer applies, which
        // the test's name takes as a send-only phone. create() runs only onCreate.
        ActivityController<PairingActivity> pairing = Robolectric.buildActivity(PairingActivity.class,
                started(select, PairingActivity.class)).create();
        // It hands over to the launch screen and closes before it is ever shown.
        assertTrue(pairing.get().isFinishing());
        // Destroying a screen that finished during onCreate must not throw.
        pairing.destroy();
    }

    @Test
    public void pairingAsksForTheChargerOnLowBattery() {
        // Without this the pairing screen would hand over and close, as in the previous test.
        beReceivingDevice();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The 30-of-100 broadcast is in place before setup, and that level is low enough to route
        // Next to the charger screen.
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class).setup().get();
        // No iPhone yet: the cable animation asks to connect one.
        assertNotNull(pairing.findViewById(R.id.usb_cable_pair_animation));
        pairing.onNextClick(null);
        assertNotNull(next(pairing, ConnectChargerActivity.class));
    }

    @Test
    public void iCloudSignInHandsTheAccountToTheConnectionService() {
        ICloudSignInActivity signIn = Robolectric.buildActivity(ICloudSignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.username)).setText("user@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret");
        signIn.onNext(null);
        // The sign-in hands the credentials to a started service; getComponent must be set, or the
        // class-name check would throw.
        Intent service = shadowOf(signIn).getNextStartedService();
        assertEquals(ICloudConnectionService.class.getName(), service.getComponent().getClassName());
        // The sign-in waits on the service, which talks to iCloud.
        assertTrue(signIn.getCurrentDialog() instanceof ProgressDialog);
    }

    /** Runs the main looper until the screen has started the wanted one, for at most 20 s. */
    public static Intent awaitStarted(Activity from, Class<?> wanted) throws Exception {
        // Each round checks the queue first, then idles the main looper and sleeps 10 ms so that
        // work on other threads, such as the connection service, can post its results. Intents for
        // other screens seen meanwhile are dropped by next, and the AssertionError names the
        // missing screen.
        long end = System.currentTimeMillis() + 20000;
        Intent found;
        while ((found = next(from, wanted)) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + wanted.getSimpleName());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return found;
    }

    /**
     * Calls the item-click listener directly with a freshly made row view and the position as id,
     * so no layout or touch is needed. The adapter must already hold the row, hence the idle
     * before each call.
     */
    private static void pick(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.getOnItemClickListener().onItemClick(list, row, position, position);
    }

    /**
     * Builds the screen from the given intent and runs it through create, start and resume.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * An iCloud account in the stand-in's folder that asks for two-factor: sign in with a wrong
     * password, then the right one, pick the trusted device, a wrong code, then the right one, the
     * backup list, the transfer of its calendar (times to the second) and the iCloud finish screen.
     */
    @Test
    public void iCloudSignInWithTwoFactorTransfersTheBackupAndEndsOnTheICloudFinishScreen() throws Exception {
        // The temp folder holds one backup folder named by a device id, with an Info.txt
        // describing it and a calendar database under HomeDomain-Library/Calendar.
        File backups = Files.createTempDirectory("icloud").toFile();
        File phone = new File(backups, "0123456789abcdef");
        new File(phone, "HomeDomain-Library/Calendar").mkdirs();
        Files.write(new File(phone, "Info.txt").toPath(),
                "name=Anna's phone\ndevice=iPhone\nos=12.4\n".getBytes(StandardCharsets.UTF_8));
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                new File(phone, "HomeDomain-Library/Calendar/Calendar.sqlitedb"), null);
        // Start and end are real-number seconds; the single event ends 3600 s after it starts.
        db.execSQL("create table CalendarItem (summary text, start_date real, end_date real, all_day integer, description text)");
        // The expected DTEND at the end, 1698410800000 ms, is this end_date 720103600 plus
        // 978307200 seconds, times 1000.
        db.execSQL("insert into CalendarItem values ('Review', 720100000.0, 720103600.0, 0, '')");
        db.close();
        // The provider registered at the calendar authority records inserted events in its rows,
        // which are read back once the transfer completes.
        CalendarImporterTest.CalendarProvider calendars = Robolectric.setupContentProvider(
                CalendarImporterTest.CalendarProvider.class, CalendarContract.AUTHORITY);
        // The four lines match the values the steps below use: the username, the right password,
        // the verification code and the name the trusted-device step passes on.
        Files.write(new File(backups, "account").toPath(),
                "anna@example.com\nsecret\n1234\nAnna's iPad\n".getBytes(StandardCharsets.UTF_8));
        // The property names the temp folder and is cleared once the transfer has completed.
        System.setProperty("sics.backup.dir", backups.getAbsolutePath());
        // The phone is on Wi-Fi; Android hands each screen the connection service it binds.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as the active, connected network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        IOSSelectSourceActivity select = Robolectric.buildActivity(IOSSelectSourceActivity.class).setup().get();
        // The cloud option is not visible right after setup, so the test waits for it before
        // clicking.
        awaitView(select, R.id.device_mode_cloud);
        select.findViewById(R.id.device_mode_cloud).findViewById(R.id.button_layout).performClick();
        ICloudSignInActivity signIn = open(ICloudSignInActivity.class, started(select, ICloudSignInActivity.class));
        // One service instance is created and started here. Its binder answers every later bind,
        // so all screens talk to the same service and its sign-in state.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ICloudConnectionService.class),
                Robolectric.buildService(ICloudConnectionService.class).create().startCommand(0, 1).get()
                        .onBind(new Intent()));
        ((EditText) signIn.findViewById(R.id.username)).setText("anna@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("wrong");
        signIn.onNext(null);
        // The error line appears only after the service replies, so the test waits for it to
        // become visible.
        awaitView(signIn, R.id.credentials_incorrect);
        assertEquals(signIn.getString(R.string.error_incorrect_icloud_credentials),
                ((TextView) signIn.findViewById(R.id.credentials_incorrect)).getText().toString());
        ((EditText) signIn.findViewById(R.id.password)).setText("secret");
        // The right password moves on to the trusted-device list.
        signIn.onNext(null);

        ICloudTrustedDeviceListActivity devices = open(ICloudTrustedDeviceListActivity.class,
                awaitStarted(signIn, ICloudTrustedDeviceListActivity.class));
        // Idling fills the device list before row 0 is picked.
        shadowOf(Looper.getMainLooper()).idle();
        pick(((ContentList) devices.findViewById(R.id.device_list)).getListView(), 0);
        devices.onNext();
        Intent codeIntent = awaitStarted(devices, ICloudEnterVerificationCodeActivity.class);
        // The name from the account file's fourth line reaches the code screen as the device_name
        // extra.
        assertEquals("Anna's iPad", codeIntent.getStringExtra("device_name"));
        ICloudEnterVerificationCodeActivity code = open(ICloudEnterVerificationCodeActivity.class, codeIntent);
        shadowOf(Looper.getMainLooper()).idle();
        EditText codeInput = (EditText) code.findViewById(R.id.authentication_code);
        codeInput.setText("4321");
        // A wrong code first; awaitText waits until the title shows the wrong-code text before the
        // right code is tried.
        code.onNext(null);
        awaitText(code, R.id.verification_code_title, code.getString(R.string.icloud_wrong_verification_code_text));
        codeInput.setText("1234");
        code.onNext(null);

        ICloudDeviceListActivity backupList = open(ICloudDeviceListActivity.class,
                awaitStarted(code, ICloudDeviceListActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is the only backup folder in the temp folder.
        pick(((ContentList) backupList.findViewById(R.id.device_list)).getListView(), 0);
        backupList.onNext();

        // Android lists the started connection service as running; the user allows the content.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // This running-service list and the permission grant are both set before the transfer
        // screen is built, so they are in place when it starts.
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), ICloudConnectionService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.getContentPermissions());
        ICloudTransferActivity transfer = open(ICloudTransferActivity.class,
                awaitStarted(backupList, ICloudTransferActivity.class));
        // The footer button is pressed only once the title reaches the ready text.
        awaitText(transfer, R.id.transition_title, transfer.getString(R.string.transfer_title_ready_for));
        transfer.findViewById(R.id.content_list_footer_button).performClick();
        Activity completed = open(ICloudTransferCompletedActivity.class,
                awaitStarted(transfer, ICloudTransferCompletedActivity.class));
        System.clearProperty("sics.backup.dir");
        // rows.get(1) reads the recorded insert at index 1, and its end time must match the stored
        // seconds exactly.
        assertEquals(Long.valueOf(1698410800000L), calendars.rows.get(1).getAsLong(CalendarContract.Events.DTEND));
        // The completed screen leads to the message reminder, whose Next then opens the iCloud
        // finish screen.
        completed.findViewById(R.id.content_list_footer_button).performClick();
        IMessageReminderActivity reminder = open(IMessageReminderActivity.class,
                started(completed, IMessageReminderActivity.class));
        reminder.onNextClicked(null);
        assertNotNull(next(reminder, ICloudFinishActivity.class));
    }

    /**
     * The view must exist, because it is cast and read every round. A timeout fails the
     * assertTrue, and the last idle runs any work posted together with the new text.
     */
    private static void awaitText(Activity screen, int id, String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!text.equals(((TextView) screen.findViewById(id)).getText().toString())) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the view both exists and is VISIBLE; unlike awaitText it does not idle once more
     * after success.
     */
    private static void awaitView(Activity screen, int id) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (screen.findViewById(id) == null || screen.findViewById(id).getVisibility() != View.VISIBLE) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
