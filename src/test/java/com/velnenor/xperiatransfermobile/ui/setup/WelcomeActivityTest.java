/*
 * Drives the welcome screen and the debug menu under Robolectric. The welcome tests cover which
 * source button shows, how the storage and battery gates disable it with a dialog and a subtitle,
 * how the gates lift again, and when logout is offered. The debug test checks that each menu row
 * toggles its own override flag. Each test sets shadow state (storage state, sticky battery
 * broadcasts, a stored token) before or after building the activity. It then idles the main looper
 * so the work the screen posted runs before the asserts.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.ui.DebugMenuActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.BatteryLowDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NoSdCardDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WelcomeActivityTest {

    @Test
    public void sourceChoiceIsHeldByTheIntegrityCheck() {
        // Storage is mounted before setup so the no-storage gate does not fire, leaving the sender
        // button enabled and the click as the only source of a dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Off the maker's own platform the device can only send.
        assertEquals(View.GONE, welcome.findViewById(R.id.main_buttons).getVisibility());
        View senderOnly = welcome.findViewById(R.id.button_sender_only);
        assertEquals(View.VISIBLE, senderOnly.getVisibility());
        assertTrue(senderOnly.isEnabled());

        // The missing content permissions are asked for first.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(welcome).getNextStartedActivity().getAction());

        // The permission request was already taken off the started-activity queue above, so the
        // null check after the click sees only what the click itself starts.
        senderOnly.performClick();
        ShadowLooper.idleMainLooper();
        // An unsigned build is not allowed to go on: the wait dialog shows and nothing starts.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertTrue(welcome.isDialogShowing());
    }

    @Test
    public void storageAndBatteryGatesDisableTheSources() {
        // No storage mounted: the no-storage dialog shows and the sources are off.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Idling runs the pending main-looper work, so the gate's dialog is in place before
        // getCurrentDialog is read.
        ShadowLooper.idleMainLooper();
        assertFalse(welcome.findViewById(R.id.button_sender_only).isEnabled());
        assertTrue(welcome.getCurrentDialog() instanceof NoSdCardDialog);

        // Storage comes back while the battery is low: the low-battery dialog replaces it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The battery broadcast above is sticky, so it still reaches a receiver registered after
        // it was sent; 5 of scale 100 is treated as low.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screen learns of the mount through a direct call to its handler, not a broadcast, so
        // the test invokes it after changing the shadow state.
        welcome.onMediaMounted();
        ShadowLooper.idleMainLooper();
        assertFalse(welcome.findViewById(R.id.button_sender_only).isEnabled());
        assertEquals(welcome.getString(R.string.charge_before_continue),
                ((TextView) welcome.findViewById(R.id.welcome_screen_subtitle)).getText().toString());
        assertTrue(welcome.getCurrentDialog() instanceof BatteryLowDialog);
    }

    @Test
    public void theSubtitleComesBackOnceTheBatteryIsCharged() {
        // Storage and a 5-of-100 battery are both in place before setup, so the screen starts
        // gated on the battery alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        TextView subtitle = welcome.findViewById(R.id.welcome_screen_subtitle);
        assertEquals(welcome.getString(R.string.charge_before_continue), subtitle.getText().toString());

        // A new sticky broadcast at 80 of 100 reaches the running screen with no direct call, and
        // idling lets it re-enable the button and reset the subtitle.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
        assertTrue(welcome.findViewById(R.id.button_sender_only).isEnabled());
        // The subtitle is the same view fetched before the charge, so this shows its text was
        // switched back in place.
        assertEquals(welcome.getString(R.string.welcome_subtitle), subtitle.getText().toString());
    }

    @Test
    public void logoutIsOfferedOnlyWhileSignedIn() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The menu callbacks are called by hand on a RoboMenu, since no real options menu is
        // opened in the test.
        RoboMenu menu = new RoboMenu(welcome);
        welcome.onCreateOptionsMenu(menu);
        welcome.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_logout).isVisible());

        // The token expires 3600000 ms (one hour) after now, so it counts as valid when the menu
        // is prepared next.
        AppPreferences.saveAccessToken(welcome, new AccessToken("token", System.currentTimeMillis() + 3600000L, 1L));
        // Item visibility follows the stored token each time the menu is prepared, so the same
        // menu object is prepared again after saving.
        welcome.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_logout).isVisible());

        // Selecting logout hides the item on this menu without another prepare and leaves a stored
        // token whose isValid is false.
        welcome.onOptionsItemSelected(menu.findItem(R.id.action_logout));
        assertFalse(menu.findItem(R.id.action_logout).isVisible());
        assertFalse(AppPreferences.loadAccessToken(welcome).isValid());
    }

    @Test
    public void eachDebugMenuRowSetsTheFlagItsTitleNames() {
        // The debug screen lists one checkable row per override flag; the titles in the map below
        // must match the row text exactly.
        DebugMenuActivity debug = Robolectric.buildActivity(DebugMenuActivity.class).setup().get();
        Map<String, Predicate<Context>> flags = new HashMap<>();
        flags.put("Force production cloud", AppPreferences::isOverrideForceXtCloudProduction);
        flags.put("Log to file", AppPreferences::isOverrideLogToFile);
        flags.put("Save Android backup", AppPreferences::isOverrideSaveAndroidBackup);
        flags.put("Save iPhone backup", AppPreferences::isOverrideSaveIosBackup);
        ListView list = debug.findViewById(R.id.debug_list);
        // Each row must have a flag in the map, so the row count has to equal the map size.
        assertEquals(flags.size(), list.getChildCount());
        List<String> ticked = new ArrayList<>();
        // Rows are ticked one after another and never unticked. After the second click, for
        // example, two titles are in ticked, those two predicates must return true and the other
        // two false. The rows need not come in the map's order.
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) list.getChildAt(i);
            assertFalse(row.isChecked());
            row.performClick();
            assertTrue(row.isChecked());
            ticked.add(row.getText().toString());
            // Every ticked row's flag is on, every other flag off.
            for (String name : flags.keySet()) {
                // The failure message lists the ticked titles and the flag being checked.
                assertEquals(ticked + " ticked: " + name, ticked.contains(name), flags.get(name).test(debug));
            }
        }
    }
}
