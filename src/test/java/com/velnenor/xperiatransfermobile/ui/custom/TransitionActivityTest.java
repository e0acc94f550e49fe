/*
 * Tests TransitionActivity through StepScreen, a subclass that reports step 2 and records each
 * grant hook it runs. The tests cover the step text in the action bar and the help, about and info
 * menu entries with the intents they start. They follow the permission flow from request to either
 * its grant hook or the rationale dialog and settings, check that held permissions are not asked
 * again, and check that the rationale does not survive recreation. Two dialogs are also covered:
 * the wait dialog, whose OK finishes the screen, and the no-wifi dialog, which closes only on a
 * wifi result.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.ui.dialog.NoWifiDialog;
import com.velnenor.xperiatransfermobile.ui.about.AboutActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.PermissionNeededDialog;
import com.velnenor.xperiatransfermobile.ui.help.HelpListActivity;
import com.velnenor.xperiatransfermobile.ui.help.HelpSubjectActivity;
import com.velnenor.xperiatransfermobile.util.PermissionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TransitionActivityTest {

    /** A screen of the flow at step 2, recording which grant hooks ran. */
    public static class StepScreen extends TransitionActivity {
        /**
         * Each grant hook appends its name and a space, so the order in which hooks ran can be
         * compared as one string.
         */
        final StringBuilder granted = new StringBuilder();

        @Override
        protected int getStepNumber() {
            // The step is fixed at 2, which the action-bar test looks for as "2/".
            return 2;
        }

        @Override
        protected void onStorageGranted() {
            granted.append("storage ");
        }

        @Override
        protected void onLocationGranted() {
            granted.append("location ");
        }

        @Override
        protected void onCameraGranted() {
            granted.append("camera ");
        }

        @Override
        protected void onPhoneGranted() {
            granted.append("phone ");
        }
    }

    private StepScreen start() {
        // Runs the activity through setup, so each test gets a created, started and resumed
        // screen.
        return Robolectric.buildActivity(StepScreen.class).setup().get();
    }

    @Test
    public void actionBarShowsTheStepOfTheFlow() {
        Application app = RuntimeEnvironment.getApplication();
        // Stores 5 as the total step count in the default preferences before the screen is built,
        // so the step text has a total to show.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("total_steps_count", 5).commit();
        StepScreen screen = start();

        View custom = screen.getActionBar().getCustomView();
        TextView step = (TextView) custom.findViewById(R.id.actionbar_step_text);
        assertEquals(View.VISIBLE, step.getVisibility());
        assertTrue(step.getText().toString().contains("2/"));
        // The text must hold "2/" but not "/ ", so the total follows the slash with no space.
        assertFalse(step.getText().toString().contains("/ "));
    }

    @Test
    public void menuOpensHelpAndAboutAndShowsInfoOnlyWithAnAnchor() {
        StepScreen screen = start();
        Menu menu = new RoboMenu(screen);
        // RoboMenu stands in for the system menu; create and then prepare are called by hand in
        // the order the framework uses.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        // No help anchor is set yet, so the info entry starts hidden.
        assertFalse(menu.findItem(R.id.action_info).isVisible());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        ShadowActivity shadow = Shadows.shadowOf(screen);
        // getNextStartedActivity takes the oldest intent off the shadow's queue of started
        // intents, so each check sees the intent from the selection just before it.
        assertEquals(HelpListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // After an anchor of 4 is set, prepare runs again so the info entry's visibility is
        // computed anew.
        screen.setHelpAnchor(screen, 4);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_info).isVisible());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        Intent help = shadow.getNextStartedActivity();
        assertEquals(HelpSubjectActivity.class.getName(), help.getComponent().getClassName());
        // The anchor travels in the HELP_ANCHOR extra; 0 is what would be read if the extra were
        // missing.
        assertEquals(4, help.getIntExtra("HELP_ANCHOR", 0));
    }

    @Test
    public void eachRequestIsAnsweredByItsOwnGrantHook() {
        StepScreen screen = start();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        int granted = PackageManager.PERMISSION_GRANTED;

        // Each request is answered with the request code and permissions the screen itself sent,
        // so each result must reach the hook for that request.
        screen.requestPhonePermissions();
        ShadowActivity.PermissionsRequest phone = shadow.getLastRequestedPermission();
        screen.onRequestPermissionsResult(phone.requestCode, phone.requestedPermissions, new int[]{granted});
        screen.requestStoragePermissions();
        ShadowActivity.PermissionsRequest storage = shadow.getLastRequestedPermission();
        // Storage is answered with two results, against one each for phone and camera.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{granted, granted});
        screen.requestCameraPermissions();
        ShadowActivity.PermissionsRequest camera = shadow.getLastRequestedPermission();
        screen.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, new int[]{granted});

        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, phone.requestedPermissions);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, camera.requestedPermissions);
        // The hooks ran in answer order, phone, storage, camera; location is never asked for in
        // this test.
        assertEquals("phone storage camera ", screen.granted.toString());
    }

    @Test
    public void deniedRequestShowsTheRationaleAndRetryGoesToSettings() {
        StepScreen screen = start();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        screen.requestLocationPermissions();
        ShadowActivity.PermissionsRequest location = shadow.getLastRequestedPermission();
        // The request stays pending until its result arrives.
        assertTrue(screen.isPermissionRequestPending());

        // Both requested location permissions come back denied.
        screen.onRequestPermissionsResult(location.requestCode, location.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Idling lets the posted rationale dialog be shown before it is inspected.
        ShadowLooper.idleMainLooper();

        // No grant hook ran after a denial, and the request is no longer pending.
        assertEquals("", screen.granted.toString());
        assertFalse(screen.isPermissionRequestPending());
        assertTrue(screen.getCurrentDialog() instanceof PermissionNeededDialog);
        View dialogView = screen.getCurrentDialog().getDialog().findViewById(R.id.change_perm_btn);
        // The change-permission button in the rationale dialog leads to the app's details screen
        // in system settings.
        dialogView.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadow.getNextStartedActivity().getAction());
        // The pendingLocationAccess flag is left true after settings are opened.
        assertTrue(screen.pendingLocationAccess);
    }

    @Test
    public void aTurnedScreenDoesNotKeepAnEmptyRationale() {
        ActivityController<StepScreen> screen = Robolectric.buildActivity(StepScreen.class).setup();
        screen.get().requestLocationPermissions();
        ShadowActivity.PermissionsRequest location = Shadows.shadowOf(screen.get()).getLastRequestedPermission();
        screen.get().onRequestPermissionsResult(location.requestCode, location.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();

        // recreate destroys the activity and builds a new instance; the rationale dialog must not
        // be restored in it.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(screen.get().getFragmentManager()
                .findFragmentByTag(PermissionNeededDialog.class.getName()));
    }

    @Test
    public void heldPermissionIsNotAskedAgain() {
        StepScreen screen = start();
        // Grants the camera permissions to the application before the request, so the screen finds
        // them already held.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(PermissionUtil.getCameraPermissions());
        screen.requestCameraPermissions();
        // No request was sent, and nothing is left pending.
        assertNull(Shadows.shadowOf(screen).getLastRequestedPermission());
        assertFalse(screen.isPermissionRequestPending());
    }

    @Test
    public void waitDialogOkClosesTheScreen() {
        StepScreen screen = start();
        screen.showWaitDialog(true);
        ShadowLooper.idleMainLooper();

        // Clicking the positive button of the wait dialog is expected to finish the activity.
        screen.getCurrentDialog().getDialog().findViewById(R.id.sony_dialog_positive_button).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
    }

    @Test
    public void noWifiDialogClosesOnlyWhenWifiComesBack() {
        StepScreen screen = start();
        // The dialog is configured with no listeners; only connection results decide when it
        // closes.
        screen.showDialogFragment(new NoWifiDialog().configure(screen, null, null));
        ShadowLooper.idleMainLooper();
        // Internet over mobile data does not close the dialog.
        screen.onConnectionResult(ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_MOBILE);
        assertTrue(screen.isDialogShowing());

        screen.onConnectionResult(ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_WIFI);
        // A wifi result closes it; idling lets the dismissal run, so no current dialog remains.
        ShadowLooper.idleMainLooper();
        assertNull(screen.getCurrentDialog());
    }
}
