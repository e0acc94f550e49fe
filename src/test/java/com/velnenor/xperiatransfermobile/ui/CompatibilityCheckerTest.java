/*
 * Launches the compatibility checker activity with one integer extra at a time and reads back the
 * preferences and dialogs it leaves behind. Background tasks run inline and the main looper is
 * drained after each launch, so every effect is in place when check returns. Preferences persist
 * between launches within a test. The rule supplies a local store whose version file the update
 * test rewrites.
 */
package com.velnenor.xperiatransfermobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.cloud.LocalCloud;
import com.velnenor.xperiatransfermobile.ui.dialog.TrafficCostDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import org.junit.Before;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

/**
 * The compatibility check reads the extras of its intent and asks about traffic cost where the
 * region needs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CompatibilityCheckerTest {

    /**
     * Public because JUnit rules must be; cloud.store is the directory the update test writes
     * into.
     */
    @Rule
    public final LocalCloud cloud = new LocalCloud();

    /**
     * The transfer type also sets the content library's process-wide transfer type; later tests
     * start from the default Android transfer again.
     */
    @After
    public void backToAndroidTransfer() {
        AppPreferences.setTransferType(RuntimeEnvironment.getApplication(), 2);
    }

    private static final String EXTRA = "com.velnenor.xperiatransfermobile.intent.extra.";

    @Before
    public void runTasksInline() {
        // Runs AsyncTask work on the calling thread, so the checker's background steps finish
        // during setup and idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The extra name is the prefix plus the given key, so TRANSFER_TYPE becomes the prefix
     * followed by TRANSFER_TYPE; setup takes the activity through create, start and resume.
     */
    private static CompatibilityCheckerActivity check(String extra, int value) {
        Intent intent = new Intent("com.velnenor.xperiatransfermobile.intent.action.LAUNCH")
                .setClassName("com.velnenor.xperiatransfermobile",
                        CompatibilityCheckerActivity.class.getName())
                .putExtra(EXTRA + extra, value);
        CompatibilityCheckerActivity checker = Robolectric
                .buildActivity(CompatibilityCheckerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return checker;
    }

    @Test
    public void extrasChooseTheTransfer() {
        Context context = RuntimeEnvironment.getApplication();
        // Each launch overwrites what the one before stored: TRANSFER_TYPE 7 leaves type 7,
        // PREFER_CLOUD 5 gives type 2 and method 2, and OLD_DEVICE 3 gives type 1 and start source
        // 2.
        check("TRANSFER_TYPE", 7);
        assertEquals(7, AppPreferences.getTransferType(context));
        check("PREFER_CLOUD", 5);
        assertEquals(2, AppPreferences.getTransferType(context));
        assertEquals(2, AppPreferences.getTransferMethod(context));
        check("OLD_DEVICE", 3);
        assertEquals(1, AppPreferences.getTransferType(context));
        assertEquals(2, AppPreferences.getAppStartedFrom(context));
    }

    @Test
    public void aChinaSimAsksAboutTrafficCostFirst() {
        // Set before the launch so that the first dialog the checker shows is the traffic-cost
        // question.
        XTPreferences.setIsChinaSimCardInserted(RuntimeEnvironment.getApplication(), true);
        CompatibilityCheckerActivity checker = check("OLD_DEVICE", 1);
        assertTrue(checker.getCurrentDialog() instanceof TrafficCostDialog);
    }

    @Test
    public void aNewerVersionOnTheServerAsksForAnUpdateAndTheSameDoesNot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The installed versionCode is the baseline: one more must show the update button, and the
        // same value must not.
        int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File version = new File(cloud.store, "app-version/version");
        // The file holds the plain decimal number in US-ASCII.
        Files.write(version.toPath(), String.valueOf(installed + 1).getBytes("US-ASCII"));
        assertEquals(View.VISIBLE, check("OLD_DEVICE", -1).findViewById(R.id.button_update).getVisibility());

        Files.write(version.toPath(), String.valueOf(installed).getBytes("US-ASCII"));
        // isShown is false whenever the button or any parent is not visible, so this holds whether
        // the button is hidden or gone.
        assertFalse(check("OLD_DEVICE", -1).findViewById(R.id.button_update).isShown());
    }
}
