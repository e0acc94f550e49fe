/*
 * Drives NotificationHandler in two ways. As a broadcast receiver, onReceive acts on the
 * defaultSmsAppNotification and promoNotification extras of alarm intents. Through the shared
 * instance from getInstance, showNotification, cancelNotification and updateProgressNotification
 * post to the system NotificationManager. Every check reads posted notifications back by id from
 * Robolectric's NotificationManager shadow: 1307 for the default-SMS reset, and 7249 for the
 * promo, cloud progress and SMS request cases. Action and content PendingIntents are unwrapped to
 * their saved intents to check where a tap leads.
 */
package com.velnenor.xperiatransfermobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Telephony;

import org.robolectric.RuntimeEnvironment;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.TransferProgress2;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadService;
import com.velnenor.xperiatransfermobile.ui.receiver.TransferState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Status notifications, also as the manifest receiver of the promo and default-SMS-reset alarms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NotificationHandlerTest {

    /**
     * Built from the same application the handler uses, so this manager's shadow sees everything
     * the handler posts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void defaultSmsReminderAlarmPostsTheResetNotification() {
        // A fresh handler is called directly, as the system does for a manifest receiver, with an
        // intent aimed explicitly at its class.
        new NotificationHandler().onReceive(context,
                new Intent(context, NotificationHandler.class).putExtra("defaultSmsAppNotification", true));
        // getNotification returns null when nothing was posted under that id.
        Notification posted = shadowOf(manager).getNotification(1307);
        assertNotNull(posted);
        assertEquals(context.getString(R.string.notification_subtitle_change_sms_app),
                shadowOf(posted).getContentText());
    }

    @Test
    public void promoAlarmPostsOnlyWhileTheAppWasNotUsed() {
        // The same intent is delivered twice, so only the used-app preference differs between the
        // two deliveries.
        Intent promo = new Intent(context, NotificationHandler.class).putExtra("promoNotification", true);
        new NotificationHandler().onReceive(context, promo);
        Notification posted = shadowOf(manager).getNotification(7249);
        assertNotNull(posted);
        assertEquals(context.getString(R.string.notification_title_about_xtm),
                shadowOf(posted).getContentTitle());

        // Emptying the shadow first makes the size of 0 below count only what the second delivery
        // posts.
        manager.cancelAll();
        // Once the app is marked as used, the promo alarm posts nothing.
        AppPreferences.markAppWasUsed(context);
        new NotificationHandler().onReceive(context, promo);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void cancelRemovesTheNotification() {
        NotificationHandler handler = NotificationHandler.getInstance(context);
        handler.showNotification(NotificationHandler.NotificationType.TYPE_DEFAULT_SMS_APP_RESET, false);
        assertTrue(shadowOf(manager).size() > 0);
        handler.cancelNotification(NotificationHandler.NotificationType.TYPE_DEFAULT_SMS_APP_RESET);
        // After the cancel, nothing is left under id 1307.
        assertEquals(null, shadowOf(manager).getNotification(1307));
    }

    @Test
    public void onAHealthyBatteryTheCloudNotificationPausesTheUploadInTheService() {
        // A sticky battery broadcast at 90 of 100, which is 90 percent, is the state the handler
        // reads when it builds the cloud notification.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
        TransferProgress2 upload = new TransferProgress2();
        upload.setReceiver(TransferState.UPLOADING);
        upload.setCount(40);
        NotificationHandler.getInstance(context).updateProgressNotification(true, upload,
                NotificationHandler.NotificationType.TYPE_XTCLOUD, true, true);
        // The first action's PendingIntent wraps a service intent: its action is
        // notificationPauseAction and its component is UploadService.
        Intent pause = shadowOf(shadowOf(manager).getNotification(7249).actions[0].actionIntent).getSavedIntent();
        assertEquals("notificationPauseAction", pause.getAction());
        assertEquals(UploadService.class.getName(), pause.getComponent().getClassName());
    }

    @Test
    public void theDefaultSmsRequestNotificationAsksForThisApp() {
        NotificationHandler.getInstance(context).showNotification(
                NotificationHandler.NotificationType.TYPE_DEFAULT_SMS_APP_REQUEST_DIALOG, false);
        Intent ask = shadowOf(shadowOf(manager).getNotification(7249).contentIntent).getSavedIntent();
        // The content intent asks the system to change the default SMS app, naming this app's own
        // package.
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals(context.getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }
}
