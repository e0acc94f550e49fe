/*
 * Checks both ends of the default messaging role flow on shadowed telephony state. A
 * RequestDefaultSmsAppActivity holding a waiting transfer intent asks the system to change the
 * default SMS app. Once the shadow names this app as default and an OK result arrives, it starts
 * that transfer. A ResetDefaultSmsAppActivity opened while the app is still default sends the user
 * to the default apps settings. When that comes back cancelled, it schedules an alarm and
 * finishes.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.provider.Telephony;

import com.velnenor.xperiatransfermobile.ui.ResetDefaultSmsAppActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Messages are restored only after the app became the default messaging app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DefaultSmsRequestTest {

    @Test
    public void grantingTheRoleStartsTheWaitingTransfer() {
        Context context = RuntimeEnvironment.getApplication();
        // Set before the screen is built, so the transfer type is in place during its setup.
        AppPreferences.setTransferType(context, 2);
        // The waiting transfer travels inside the request's intent under transferActivityIntent.
        // It is the screen started once the role is granted.
        Intent transfer = new Intent(context, ReceiverTransferActivity.class);
        RequestDefaultSmsAppActivity request = Robolectric
                .buildActivity(RequestDefaultSmsAppActivity.class,
                        new Intent().putExtra("transferActivityIntent", transfer))
                .setup().get();

        // The view argument is null. The request is started for a result, so it is read with
        // getNextStartedActivityForResult, not getNextStartedActivity.
        request.onEnableMessagingApp(null);
        ShadowActivity.IntentForResult ask = shadowOf(request).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.intent.getAction());

        // The shadow must name this app as default before the result comes back. receiveResult
        // then calls onActivityResult with RESULT_OK and the request's own intent.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        shadowOf(request).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(ReceiverTransferActivity.class.getName(),
                shadowOf(request).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resettingWhileStillDefaultRemindsLater() {
        Context context = RuntimeEnvironment.getApplication();
        // The app is already the default when the reset screen starts, so it opens the settings
        // during setup with no click.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        ResetDefaultSmsAppActivity reset = Robolectric
                .buildActivity(ResetDefaultSmsAppActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(reset).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, ask.intent.getAction());

        // A cancelled return while still default leaves the role in place. A scheduled reminder
        // alarm and a finishing screen are expected.
        shadowOf(reset).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(reset.isFinishing());
    }
}
