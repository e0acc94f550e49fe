/*
 * Tests two default-SMS helpers of ConversationUtil under Robolectric. requestResetDefaultSmsApp
 * must start an activity for result that carries the package saved in AppPreferences, and
 * scheduleDefaultSmsAppReminder must set an alarm whose pending intent reaches
 * NotificationHandler. Each test reads back what the helper did through Robolectric shadows, which
 * record the start and the alarm instead of acting on them.
 */
package com.velnenor.xperiatransfermobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Default-SMS role: request it, give it back, and remind the user to give it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConversationUtilTest {

    @Test
    public void roleIsRequestedForThisAppAndGivenBackToTheSavedOne() {
        // setup() takes the activity through create, start and resume so that it can start another
        // activity for result.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppPreferences.setDefaultSmsApplicationPackage(activity, "com.example.sms");

        // The request code is ConversationUtil's own constant, and the check below expects 1478,
        // so the constant and that literal have to change together.
        ConversationUtil.requestResetDefaultSmsApp(activity, ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP);

        // Takes the next recorded start-for-result off the shadow's queue, with both its intent
        // and its request code.
        ShadowActivity.IntentForResult reset = shadowOf(activity).getNextStartedActivityForResult();
        // Above P the user is sent to the default apps settings, with the saved package attached.
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, reset.intent.getAction());
        assertEquals("com.example.sms", reset.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        assertEquals(1478, reset.requestCode);
    }

    @Test
    public void reminderAlarmTargetsTheNotificationReceiver() {
        // The activity is only built, not set up, because the scheduler needs just the application
        // context.
        Context context = Robolectric.buildActivity(Activity.class).get().getApplicationContext();
        ConversationUtil.scheduleDefaultSmsAppReminder(context);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Returns null when nothing was scheduled, so the assertNotNull tells a missing alarm
        // apart from one aimed at the wrong receiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's operation is a PendingIntent, and its shadow keeps the wrapped intent that
        // the receiver would get when the alarm fires.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationHandler.class.getName(), fired.getComponent().getClassName());
        // The default of false means the check passes only if the extra was set to true.
        assertEquals(true, fired.getBooleanExtra("defaultSmsAppNotification", false));
    }
}
