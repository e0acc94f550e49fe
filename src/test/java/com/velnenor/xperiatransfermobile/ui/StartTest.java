/*
 * Follows the launcher start through the disclaimer. answerDisclaimer starts the launcher, takes
 * its request for the disclaimer, runs the disclaimer activity, answers its dialog and hands the
 * result back. Robolectric does not run started activities, so each one is built from the recorded
 * intent and each result is passed on by hand. Started activities go into one list shared by all
 * activities and are read newest first, so the tests drain that list to tell one screen's starts
 * from another's.
 */
package com.velnenor.xperiatransfermobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.dialog.SigningMismatchDialog;
import com.velnenor.xperiatransfermobile.ui.legal.InitialDisclaimerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start from its launcher intent: legal disclaimer, compatibility check, welcome screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartTest {

    /**
     * An explicit launcher-style intent for LaunchActivity, the same for every start.
     */
    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velnenor.xperiatransfermobile", LaunchActivity.class.getName());
    }

    /** Starts the launcher activity and answers its disclaimer request; returns the launcher. */
    private static LaunchActivity answerDisclaimer(boolean accept) {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcherIntent())
                .setup().get();
        // Setup makes the launcher ask for the disclaimer with a result; 9202 is the request code
        // it must use, and the same intent is later used to deliver the answer.
        ShadowActivity.IntentForResult request = shadowOf(launch).getNextStartedActivityForResult();
        assertEquals(InitialDisclaimerActivity.class.getName(),
                request.intent.getComponent().getClassName());
        assertEquals(9202, request.requestCode);

        InitialDisclaimerActivity disclaimer = Robolectric
                .buildActivity(InitialDisclaimerActivity.class, request.intent).setup().get();
        // The disclaimer shows its dialog during setup, so the latest dialog is the one it opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Accepting is possible only once the box is ticked.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Ticking the box enables the accept button; declining needs no tick.
        if (accept) {
            ((CheckBox) dialog.findViewById(R.id.accept_checkbox)).performClick();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        // Drains posted work so that the click's finish and result are in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(disclaimer.isFinishing());
        assertEquals(accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                shadowOf(disclaimer).getResultCode());

        // Robolectric does not route results between activities, so the disclaimer's code and data
        // are delivered to the launcher by hand, and either answer must make the launcher finish.
        shadowOf(launch).receiveResult(request.intent, shadowOf(disclaimer).getResultCode(),
                shadowOf(disclaimer).getResultIntent());
        assertTrue(launch.isFinishing());
        return launch;
    }

    @Test
    public void acceptingTheDisclaimerLeadsToTheCompatibilityCheckAndIsRemembered() {
        // Runs AsyncTask work inline so the checker's background steps complete during setup and
        // idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LaunchActivity launch = answerDisclaimer(true);
        Intent check = shadowOf(launch).getNextStartedActivity();
        assertEquals(CompatibilityCheckerActivity.class.getName(),
                check.getComponent().getClassName());

        // The check runs; a build signed with no known certificate stops at the signing
        // dialog, so no further screen opens.
        while (shadowOf(launch).getNextStartedActivity() != null) {
            // the disclaimer, started earlier
        }
        // The loop above drains the launcher's older starts, so the null check below sees only
        // what the checker starts.
        CompatibilityCheckerActivity checker = Robolectric
                .buildActivity(CompatibilityCheckerActivity.class, check).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checker.getCurrentDialog() instanceof SigningMismatchDialog);
        assertNull(shadowOf(checker).getNextStartedActivity());

        // The next start goes straight to the compatibility check.
        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class, launcherIntent())
                .setup().get();
        // The accepted disclaimer is remembered, so the second launcher starts the check directly,
        // and that start is the newest entry in the list.
        assertEquals(CompatibilityCheckerActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decliningTheDisclaimerFinishes() {
        // The disclaimer's start is still in the shared list, because answerDisclaimer took only
        // the for-result record; nothing else was started after the decline.
        LaunchActivity launch = answerDisclaimer(false);
        // The only screen this start opened is the disclaimer itself.
        assertEquals(InitialDisclaimerActivity.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(launch).getNextStartedActivity());
    }
}
