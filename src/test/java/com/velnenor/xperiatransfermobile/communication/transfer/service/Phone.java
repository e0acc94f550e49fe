/*
 * Plays one phone of a two-process transfer, choosing its role and ending from system properties
 * read once into static flags. The receiver path pairs, ticks categories, starts the transfer and
 * asserts on what arrived in Tables and storage. The sender path seeds Tables with rows and a
 * picture file, pairs, and follows its screens to the expected end. Moving between screens goes
 * through follow, which advances the main looper's clock and catches the next started activity.
 * Tables.ROWS is static state shared by every registered provider, so rows the test adds are what
 * the app reads, and rows the app inserts are what the assertions read.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.velnenor.home.configuration.RemoteConfigurationReceiver;
import com.velnenor.libxtadditionals.home.HomeLayoutExtractorTest;
import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.socket.ConnectionConfig;
import com.velnenor.xperiatransfermobile.communication.wifi.WifiDirectManager;
import com.velnenor.xperiatransfermobile.content.ContentCategory;
import com.velnenor.xperiatransfermobile.ui.FinishActivity;
import com.velnenor.xperiatransfermobile.ui.TransferCancelledActivity;
import com.velnenor.xperiatransfermobile.ui.custom.CategoryItemView;
import com.velnenor.xperiatransfermobile.ui.dialog.ConnectionErrorDialog;
import com.velnenor.xperiatransfermobile.ui.receiver.ReceiverResultActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ReceiverTransferActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ReceiverWaitingTransferActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.RequestDefaultSmsAppActivity;
import com.velnenor.xperiatransfermobile.ui.sender.SenderExtractionActivity;
import com.velnenor.xperiatransfermobile.ui.sender.SenderTransferActivity;
import com.velnenor.xperiatransfermobile.ui.sender.SenderScreensTest;
import com.velnenor.xperiatransfermobile.ui.setup.DirectPairingTest;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IosSetupTest;
import com.velnenor.xperiatransfermobile.ui.setup.PrepareDevicesActivity;
import com.velnenor.xperiatransfermobile.ui.setup.SenderReceiverActivity;
import com.velnenor.xperiatransfermobile.ui.setup.WifiPairActivity;
import com.velnenor.xperiatransfermobile.util.StorageUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A phone of {@link SenderReceiverLoopbackTest}: this app in a JVM of its own, started by that test
 * through JUnitCore. The old phone (setting phone=old) holds two contacts, two calendar events, an
 * SMS thread of two messages and a picture, and pairs as the sender; the new one (the maker's phone)
 * pairs as the receiver. Each phone's user goes through its screens; where each ends (setting
 * phone.ends: finished, cancelled, cancelledOnOld or home) is checked here, and the exit code tells the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {Phone.WifiDirect.class, Phone.Wallpaper.class})
public class Phone {

    // Written into the sender's picture file and compared byte for byte with the file stored on
    // the receiver.
    static final byte[] PICTURE = "a picture taken with the old phone".getBytes();

    // True only for the value old; any other value, or none, makes this JVM the receiver.
    static final boolean OLD = "old".equals(System.getProperty("phone"));

    // startsWith makes both cancelled and cancelledOnOld set this flag, so both role paths test
    // CANCELLED_ON_OLD before CANCELLED.
    static final boolean CANCELLED = System.getProperty("phone.ends", "").startsWith("cancelled");

    /** The old phone's user cancels (phone.ends=cancelledOnOld), not the new one's. */
    static final boolean CANCELLED_ON_OLD = "cancelledOnOld".equals(System.getProperty("phone.ends"));

    /** The new phone's user takes only the home layout (phone.ends=home). */
    static final boolean HOME = "home".equals(System.getProperty("phone.ends"));

    // Package prefix of the component strings in the launcher layouts and their assertions.
    static final String APP = "com.velnenor.xperiatransfermobile";

    /** This phone's launcher, holding a desktop of the given icons and widgets. */
    static void launcher(JSONArray icons, JSONArray widgets) throws Exception {
        // The layout JSON goes to the launcher as a broadcast extra.
        HomeLayoutExtractorTest.withLauncher().sendBroadcast(new Intent(RemoteConfigurationReceiver.ACTION_SET_CONFIGURATION)
                .putExtra("configuration", HomeLayoutExtractorTest.layout(icons, widgets).toString()));
        // Idling delivers the broadcast before the permission grant and before callers go on.
        shadowOf(Looper.getMainLooper()).idle();
        // The app asks for the launcher's permission to change its layout.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.velnenor.home.permission.REMOTE_CONFIGURATION");
    }

    /** A provider of this phone: keeps the rows of each table (authority and path). */
    public static class Tables extends ContentProvider {
        /**
         * Key is authority plus path with any trailing numeric id removed; each list keeps
         * insertion order.
         */
        public static final Map<String, List<ContentValues>> ROWS = new HashMap<String, List<ContentValues>>();

        /**
         * Strips a trailing /digits so an item URI shares its table with the directory URI:
         * authority sms with path /inbox/7 gives key sms/inbox. The method is synchronized because
         * provider calls and test code can come from different threads. An unknown key gets a new
         * empty list, which is stored and returned.
         */
        static synchronized List<ContentValues> table(Uri uri) {
            String key = uri.getAuthority() + uri.getPath().replaceAll("/\\d+$", "");
            if (!ROWS.containsKey(key)) {
                ROWS.put(key, new ArrayList<ContentValues>());
            }
            return ROWS.get(key);
        }

        /** The values of one column of a table, in the order the rows came. */
        public static List<Object> column(Uri uri, String name) {
            // A row without the column contributes null, so the list always has one entry per row.
            List<Object> values = new ArrayList<Object>();
            for (ContentValues row : table(uri)) {
                values.add(row.get(name));
            }
            return values;
        }

        /**
         * pairs alternate column name and value; a name must be a String, and an odd count runs
         * past the array's end and throws.
         */
        public static void add(Uri uri, Object... pairs) {
            ContentValues row = new ContentValues();
            for (int i = 0; i < pairs.length; i += 2) {
                row.putObject((String) pairs[i], pairs[i + 1]);
            }
            table(uri).add(row);
        }

        /**
         * Returning true marks the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Rows of the table that match each "column = ?" of the selection; other terms, and
         * selections with OR (accounts), are not read.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Without a recognised selection, rows of the table are returned in insertion order.
            List<ContentValues> rows = new ArrayList<ContentValues>();
            // A null selection, or one with OR, gives an empty input, so no names are collected
            // and every row matches.
            Matcher terms = Pattern.compile("(\\w+)\\s*=\\s*\\?").matcher(s == null || s.contains(" OR ") ? "" : s);
            List<String> names = new ArrayList<String>();
            while (terms.find()) {
                names.add(terms.group(1));
            }
            for (ContentValues row : table(uri)) {
                boolean match = true;
                for (int i = 0; i < names.size(); i++) {
                    // Arguments are paired with names by position and compared as strings.
                    // Example: "deleted = ? AND raw_contact_id = ?" with args ["0", "1"] matches a
                    // row whose deleted is 0L and raw_contact_id is 1L. A missing column compares
                    // as "null".
                    match &= a[i].equals(String.valueOf(row.get(names.get(i))));
                }
                if (match) {
                    rows.add(row);
                }
            }
            // With a projection, the columns are exactly its names in order; without one, they are
            // the union of the matched rows' keys in first-seen order. With no projection and no
            // matches, the cursor has no columns.
            Set<String> columns = new LinkedHashSet<String>();
            if (projection != null) {
                columns.addAll(Arrays.asList(projection));
            }
            for (ContentValues row : rows) {
                if (projection == null) {
                    columns.addAll(row.keySet());
                }
            }
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
            for (ContentValues row : rows) {
                List<Object> values = new ArrayList<Object>();
                for (String column : columns) {
                    // A column the row lacks is filled with null.
                    values.add(row.get(column));
                }
                cursor.addRow(values);
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> rows = table(uri);
            // A copy is stored, so later changes to the caller's values do not reach the table.
            rows.add(new ContentValues(values));
            // The new id is the table's row count after the insert, so the first row of a table
            // gets id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Neither delete nor update changes any row; both report 0 rows.
         */
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Wi-Fi Direct: no peer is searched for; the group is the loopback one, no attempt is left to cancel. */
    @Implements(WifiP2pManager.class)
    public static class WifiDirect extends DirectPairingTest.PeerSearch {
        /**
         * Does nothing and never calls the listener back.
         */
        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }
    }

    /** The phone has no wallpaper set (Robolectric's own shadow of this needs a later SDK's classes). */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        @Implementation
        protected WallpaperInfo getWallpaperInfo() {
            return null;
        }

        @Implementation
        protected Drawable getDrawable() {
            // Like getWallpaperInfo, the wallpaper image read yields null.
            return null;
        }
    }

    /** The phone's own providers (contacts, calendar, messages, media) hold their rows in {@link Tables}. */
    static void providers(String... authorities) {
        // Each authority gets its own Tables instance, but all of them share ROWS.
        for (String authority : authorities) {
            Robolectric.setupContentProvider(Tables.class, authority);
        }
    }

    /** Runs the main looper until {@code from} starts {@code wanted}, then shows that screen. */
    public static <T extends Activity> T follow(Activity from, Class<? extends T> wanted) throws InterruptedException {
        // Gives up after sixty seconds of wall-clock time.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // The phone's clock runs on, as the screens' timers wait for it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each call takes one started intent off the queue, so intents for other screens are
            // dropped and the loop moves on to the next.
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && wanted.getName().equals(next.getComponent().getClassName())) {
                // The captured intent is used to build the screen so its extras reach it; setup
                // takes it through create, start and resume.
                return Robolectric.buildActivity(wanted, next).setup().get();
            }
            if (next == null) {
                // Sleeps only when nothing was started, so a run of queued intents is drained
                // without delay.
                Thread.sleep(10);
            }
        }
        throw new AssertionError(from.getClass().getSimpleName() + " did not open " + wanted.getSimpleName());
    }

    /**
     * The user chooses to send or receive and pairs; the platform binds the app's own transfer
     * service and reports the Wi-Fi Direct group. Returns the first transfer screen.
     */
    static Activity pair(boolean sender) throws InterruptedException {
        // Grants every permission the screens check, so no permission prompt interrupts the flow.
        TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.PACKAGE_USAGE_STATS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        // A sticky battery broadcast of level 90 out of scale 100 reports the battery as 90
        // percent full.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Class<?> service = sender ? SenderService.class : ReceiverService.class;
        // bindService for the role's service component returns the binder of a locally created
        // service, so the screens talk to a real service.
        shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                sender ? Robolectric.buildService(SenderService.class).create().get().onBind(new Intent())
                        : Robolectric.buildService(ReceiverService.class).create().get().onBind(new Intent()));
        SenderReceiverActivity choice = Robolectric.buildActivity(SenderReceiverActivity.class).setup().get();
        // The choice row's inner button layout takes the click, not the row itself.
        choice.findViewById(sender ? R.id.device_mode_send : R.id.device_mode_receive)
                .findViewById(R.id.button_layout).performClick();
        PrepareDevicesActivity devices = follow(choice, PrepareDevicesActivity.class);
        devices.findViewById(R.id.footer_button).performClick();
        WifiPairActivity pairing = follow(devices, WifiPairActivity.class);
        // Wi-Fi Direct answers: the receiver owns the group, whose address the setting names.
        WifiP2pInfo group = new WifiP2pInfo();
        // The group is already formed, so the pairing screen does not wait for a peer search.
        group.groupFormed = true;
        group.isGroupOwner = !sender;
        // The address comes from ConnectionConfig; the loopback test sets it to localhost.
        group.groupOwnerAddress = ConnectionConfig.getGroupOwnerAddress();
        // The report goes to the WifiDirectManager instance for this role, as the platform's
        // connection-info callback would.
        WifiDirectManager.getInstance(app, sender).onConnectionInfoAvailable(group);
        // After pairing, the sender lands on extraction and the receiver on the waiting screen.
        return follow(pairing, sender ? SenderExtractionActivity.class : ReceiverWaitingTransferActivity.class);
    }

    /** This phone, the new one: the maker's phone on Wi-Fi, paired as the receiver. */
    private static ReceiverWaitingTransferActivity pairedNewPhone() throws Exception {
        IosSetupTest.beReceivingDevice();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // The new phone has no media provider; a received picture is checked on storage instead.
        providers(ContactsContract.AUTHORITY, CalendarContract.AUTHORITY, "sms", "mms", "mms-sms");
        ReceiverWaitingTransferActivity waiting = (ReceiverWaitingTransferActivity) pair(false);
        // Waits up to two minutes for the content container to show, and the assertion below fails
        // if it never does.
        long end = System.currentTimeMillis() + 120000;
        View list = waiting.findViewById(R.id.content_container);
        while (list.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        return waiting;
    }

    // Clicks only unticked boxes of the category, so calling it on an already ticked category
    // changes nothing.
    private static void tick(Activity screen, ContentCategory category) {
        ViewGroup list = screen.findViewById(R.id.content_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.item_category_checkbox);
            if (((CategoryItemView) list.getChildAt(i)).getCategory() == category && !box.isChecked()) {
                box.performClick();
            }
        }
    }

    /** Transfer is pressed; messages are chosen, so the user makes the app the SMS app, as the system asks. */
    private static ReceiverTransferActivity startTransfer(Activity waiting) throws Exception {
        waiting.findViewById(R.id.footer_button).performClick();
        RequestDefaultSmsAppActivity smsApp = follow(waiting, RequestDefaultSmsAppActivity.class);
        // The screen starts the request for a result, and the call hands that request back.
        smsApp.onEnableMessagingApp(null);
        ShadowActivity.IntentForResult ask = shadowOf(smsApp).getNextStartedActivityForResult();
        // The default SMS package is changed before the result is delivered, so the screen sees
        // the app as default when it handles RESULT_OK.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(smsApp.getPackageName());
        shadowOf(smsApp).receiveResult(ask.intent, Activity.RESULT_OK, null);
        return follow(smsApp, ReceiverTransferActivity.class);
    }

    /** The new phone: the user ticks the content (or cancels it on its way) and ends on the result. */
    private static void receive() throws Exception {
        if (HOME) {
            // An empty launcher at the start, so any items found afterwards came through the
            // transfer.
            launcher(new JSONArray(), new JSONArray());
        }
        ReceiverWaitingTransferActivity waiting = pairedNewPhone();
        if (HOME) {
            // Everything offered comes ticked; the user leaves only the home layout ticked.
            ViewGroup list = waiting.findViewById(R.id.content_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((CategoryItemView) list.getChildAt(i)).getCategory() != ContentCategory.HOME_LAYOUT) {
                    list.getChildAt(i).findViewById(R.id.item_category_checkbox).performClick();
                }
            }
            waiting.findViewById(R.id.footer_button).performClick();
            // With messages unticked, no SMS-app request comes between the waiting and transfer
            // screens.
            follow(follow(waiting, ReceiverTransferActivity.class), ReceiverResultActivity.class);
            // A one-element array lets the callback store the layout it receives.
            JSONObject[] kept = new JSONObject[1];
            HomeTransferManager.requestCurrentLayout(waiting, home -> kept[0] = home, "icons.authority");
            // Idling delivers the layout to the callback before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject desktop = kept[0].getJSONObject("desktop");
            // The widget and shortcut are the ones placed in the old phone's launcher by
            // usesTheApp.
            assertEquals(APP + "/.Clock", desktop.getJSONArray("widgets").getJSONObject(0).getString("component"));
            assertTrue(desktop.getJSONArray("icons").getJSONObject(0).getString("intent").contains(APP + "/.ui.LaunchActivity"));
            return;
        }
        tick(waiting, ContentCategory.PERSONAL_INFORMATION);
        tick(waiting, ContentCategory.COMMUNICATION);
        tick(waiting, ContentCategory.MULTIMEDIA);
        ReceiverTransferActivity transfer = startTransfer(waiting);
        if (CANCELLED_ON_OLD) {
            // The app's message: the connection to the old phone was lost.
            long end = System.currentTimeMillis() + 60000;
            // Waits up to sixty seconds of wall-clock time, advancing the clock, until the
            // connection error dialog appears.
            while (!(transfer.getCurrentDialog() instanceof ConnectionErrorDialog) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertTrue(transfer.getCurrentDialog() instanceof ConnectionErrorDialog);
            return;
        }
        if (CANCELLED) {
            transfer.onBackPressed();
            // Runs pending fragment transactions so the confirmation dialog exists before its Yes
            // button is looked up.
            transfer.getFragmentManager().executePendingTransactions();
            SenderScreensTest.button(transfer.getCurrentDialog().getDialog().getWindow().getDecorView(),
                    transfer.getString(R.string.yes_button)).performClick();
            ReceiverResultActivity result = follow(transfer, ReceiverResultActivity.class);
            // Leaving the result screen after a cancel leads to the cancelled screen.
            result.onNext(null);
            follow(result, TransferCancelledActivity.class);
            return;
        }
        follow(transfer, ReceiverResultActivity.class);
        // Two raw contacts and the data1 values match the rows the sender seeded; calendar titles
        // and message bodies must also keep their order.
        assertEquals(2, Tables.table(ContactsContract.RawContacts.CONTENT_URI).size());
        assertTrue(Tables.column(ContactsContract.Data.CONTENT_URI, "data1").containsAll(
                Arrays.asList("Anna Smith", "+4612345", "Bo Berg")));
        assertEquals(Arrays.asList("Dentist", "Choir"), Tables.column(CalendarContract.Events.CONTENT_URI, "title"));
        assertEquals(Arrays.asList("hi", "see you"), Tables.column(Uri.parse("content://sms"), "body"));
        // The picture is kept in the new phone's storage, under its name.
        try (Stream<Path> stored = Files.walk(StorageUtils.getPicturesDirectory().getParentFile().toPath())) {
            // get throws if no file has the picture's name, which fails the test.
            Path picture = stored.filter(path -> path.endsWith("IMG_0001.jpg")).findFirst().get();
            assertArrayEquals(PICTURE, Files.readAllBytes(picture));
        }
    }

    @Test
    public void usesTheApp() throws Exception {
        // The receiver runs the whole new-phone path and returns; everything below is the old
        // phone.
        if (!OLD) {
            receive();
            return;
        }
        // The home layout is offered from the maker's own phones.
        if (HOME) {
            // With HOME, the old phone is also set up as the maker's device; otherwise another
            // manufacturer is set.
            IosSetupTest.beReceivingDevice();
        } else {
            ShadowBuild.setManufacturer("samsung");
        }
        // The old phone's launcher holds a shortcut and a widget (of apps both phones have).
        launcher(new JSONArray().put(new JSONObject().put("panel", 0).put("x", 0).put("y", 0)
                .put("intent", "#Intent;action=android.intent.action.MAIN;component=" + APP + "/.ui.LaunchActivity;end")),
                new JSONArray().put(new JSONObject().put("panel", 0).put("x", 1).put("y", 1).put("component", APP + "/.Clock")));
        // The old phone also has the media provider, so its picture row can be read.
        providers(ContactsContract.AUTHORITY, CalendarContract.AUTHORITY, "sms", "mms", "mms-sms",
                MediaStore.AUTHORITY);
        // Two raw contacts, neither deleted, whose _id values the Data rows below refer to by
        // raw_contact_id.
        Tables.add(ContactsContract.RawContacts.CONTENT_URI, "_id", 1L, "deleted", 0L);
        Tables.add(ContactsContract.RawContacts.CONTENT_URI, "_id", 2L, "deleted", 0L);
        Tables.add(ContactsContract.Data.CONTENT_URI, "raw_contact_id", 1L, "mimetype",
                "vnd.android.cursor.item/name", "data1", "Anna Smith", "data2", "Anna", "data3", "Smith");
        Tables.add(ContactsContract.Data.CONTENT_URI, "raw_contact_id", 1L, "mimetype",
                "vnd.android.cursor.item/phone_v2", "data1", "+4612345", "data2", 2L);
        Tables.add(ContactsContract.Data.CONTENT_URI, "raw_contact_id", 2L, "mimetype",
                "vnd.android.cursor.item/name", "data1", "Bo Berg", "data2", "Bo", "data3", "Berg");
        Tables.add(CalendarContract.Events.CONTENT_URI, "_id", 1L, "title", "Dentist",
                "dtstart", 1700000000000L, "dtend", 1700003600000L, "eventTimezone", "UTC", "account_type", "LOCAL");
        Tables.add(CalendarContract.Events.CONTENT_URI, "_id", 2L, "title", "Choir",
                "dtstart", 1700100000000L, "dtend", 1700103600000L, "eventTimezone", "UTC", "account_type", "LOCAL");
        // The conversation's recipient id 1 is the canonical address row with _id 1, the same
        // number the two messages use.
        Tables.add(Uri.parse("content://mms-sms/conversations"), "_id", 1L, "recipient_ids", "1");
        Tables.add(Uri.parse("content://mms-sms/canonical-addresses"), "_id", 1L, "address", "+4670111");
        Tables.add(Uri.parse("content://sms"), "_id", 1L, "thread_id", 1L, "address", "+4670111",
                "body", "hi", "date", 1700000000000L, "type", 1L, "read", 1L);
        Tables.add(Uri.parse("content://sms"), "_id", 2L, "thread_id", 1L, "address", "+4670111",
                "body", "see you", "date", 1700000005000L, "type", 2L, "read", 1L);
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), PICTURE);
        if (CANCELLED) {
            // A cancelled transfer is cancelled while a bigger picture is still on its way.
            new RandomAccessFile(picture, "rw").setLength(1L << 30);
        }
        // The media row names the file by its path on external storage.
        Tables.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", 1L, "_data", picture.getPath());

        // Pairing ends on the extraction screen, which must then open the transfer screen.
        SenderTransferActivity screen = follow(pair(true), SenderTransferActivity.class);
        if (CANCELLED_ON_OLD) {
            screen.onBackPressed();
            screen.getFragmentManager().executePendingTransactions();
            // The confirmation dialog is found by its fragment tag, dialog.
            SenderScreensTest.button(((DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog")).getDialog()
                    .getWindow().getDecorView(),
                    screen.getString(R.string.yes_button)).performClick();
            follow(screen, TransferCancelledActivity.class);
        } else if (CANCELLED) {
            // The app's message: the connection to the new phone was lost.
            long end = System.currentTimeMillis() + 60000;
            // When the new phone cancels, the old phone waits up to sixty seconds for the
            // connection_interrupted fragment and asserts it appears.
            while (screen.getFragmentManager().findFragmentByTag("connection_interrupted") == null
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertNotNull(screen.getFragmentManager().findFragmentByTag("connection_interrupted"));
        } else {
            // A finished transfer must reach the finish screen.
            follow(screen, FinishActivity.class);
        }
    }
}
