/*
 * Opens the finish screen after a transfer, with the app holding the default SMS role, and checks
 * its rating dialog and title before leaving through onFinish. Leaving must schedule an alarm and
 * finish the activity, and the looper is idled after each step so posted work has run. The
 * transfer type set at the start is reset after the test.
 */
package com.velnenor.xperiatransfermobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.dialog.RateAppDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The finish screen congratulates and, when leaving, hands the messaging role back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FinishScreensTest {

    /**
     * The transfer type also sets the content library's process-wide transfer type; later tests
     * start from the default Android transfer again.
     */
    @After
    public void backToAndroidTransfer() {
        AppPreferences.setTransferType(RuntimeEnvironment.getApplication(), 2);
    }

    @Test
    public void theFinishScreenAsksForARatingAndGivesTheMessagingRoleBack() {
        Context context = RuntimeEnvironment.getApplication();
        // Type 1 and the default SMS role are the state the finish screen is opened in.
        AppPreferences.setTransferType(context, 1);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());

        // The extra asks the screen to open the rating dialog when it starts.
        FinishActivity finish = Robolectric.buildActivity(FinishActivity.class,
                new Intent().putExtra("EXTRA_DISPLAY_RATE_DIALOG", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(finish.getCurrentDialog() instanceof RateAppDialog);
        TextView title = (TextView) finish.findViewById(R.id.transition_title);
        assertEquals(finish.getString(R.string.congratulation_preview_title),
                title.getText().toString());

        // onFinish is called with null, so it must not need the view it is passed.
        finish.onFinish(null);
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only that some alarm is pending is checked, not its time or target.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(finish.isFinishing());
    }
}
