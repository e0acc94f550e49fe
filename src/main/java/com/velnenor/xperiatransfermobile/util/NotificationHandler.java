/*
 * Builds and posts the app's notifications for transfers, battery alerts, SD card backups, the
 * default SMS app and the promo, keeping one shared builder and the last published notification so
 * that later progress and text updates can reuse them. getInstance stores the context and replaces
 * the shared builder, so it must run before any show or update call; onReceive calls it itself.
 * Most show methods fill the shared builder through buildNotification and then publishNotification
 * records the type and posts it, while postNotification uses a fresh builder and records nothing.
 * Separate switch methods pick the id, title, text, tap intent, ongoing flag, auto-cancel flag and
 * sound and light defaults for each type.
 */
package com.velnenor.xperiatransfermobile.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;

import com.velnenor.libxtadditionals.reflection.NotificationHelper;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.TransferProgress2;
import com.velnenor.xperiatransfermobile.content.receiver.cloud.DownloadService;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadService;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.receivers.BatteryLevelMonitor;
import com.velnenor.xperiatransfermobile.ui.LaunchActivity;
import com.velnenor.xperiatransfermobile.ui.ResetDefaultSmsAppActivity;
import com.velnenor.xperiatransfermobile.ui.custom.ContentItemListActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.CloudTransferInProgressActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ReceiverTransferActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ReceiverWaitingTransferActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.RequestDefaultSmsAppActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.SdCardTransferInProgressActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.TransferState;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.ICloudTransferActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.ICloudTransferCompletedActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferCompletedActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.WifiPausedActivity;
import com.velnenor.xperiatransfermobile.ui.sender.SenderExtractionActivity;
import com.velnenor.xperiatransfermobile.ui.sender.SenderTransferActivity;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SDCardDeviceModeActivity;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SdCardBackupListActivity;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SdCardPasswordActivity;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SdCardRestoreListActivity;

/**
 * Manages both the creation and the life cycle management of the different notifications
 * of Xperia Transfer Mobile.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NotificationHandler extends BroadcastReceiver {

    /**
     * Minimum time in milliseconds between two progress updates.
     */
    private static final int FREQUENCY_INTERVAL = 500;
    /**
     * Overwritten on every getInstance call, so every method uses the context from the most recent
     * caller.
     */
    private static Context context = null;
    /**
     * Created lazily on the first getInstance call. A receiver object built by the system for
     * onReceive is a different object, so the type and notification recorded during its
     * showNotification call stay on that object, not on this one.
     */
    private static NotificationHandler instance = null;

    /**
     * Shared by all instances and replaced on each getInstance call. Between those calls it keeps
     * every setting made on it, so a progress bar, subtext or action set by
     * updateProgressNotification is still present when showNotification or updateNotificationText
     * later reuses it.
     */
    private static Notification.Builder builder;

    /**
     * Type of the last notification this object published; null before the first publish and after
     * cancelNotification.
     */
    private NotificationType notificationType;
    /**
     * Starts at 0, so the first progress update always passes the time check.
     */
    private long lastUpdateTime;
    /**
     * Last percentage shown, capped at 100; the next update is skipped unless the transfer count
     * has grown beyond it or dropped to 0.
     */
    private int progress = 0;
    /**
     * Notification last built by publishNotification; null before the first publish and after
     * cancelNotification.
     */
    private Notification notification;

    /**
     * Creates a static instance of our notification handler, for later use.
     * @param handlerContext The app context.
     * @return A new instance of the notification handler, or the created instance.
     */
    public static synchronized NotificationHandler getInstance(Context handlerContext) {
        // Replaced even when the singleton already exists, so later calls use this context.
        context = handlerContext;
        if (instance == null) {
            instance = new NotificationHandler();
        }
        // A new builder drops everything set on the previous one, including progress, subtext and
        // actions.
        builder = new Notification.Builder(context);
        applyNotificationChannel(builder);
        return instance;
    }

    /**
     * Sets the channel only where the device supports notification channels; on older devices the
     * builder is left as is.
     */
    private static void applyNotificationChannel(Notification.Builder b) {
        if (DeviceManager.isNotificationChannelAvailable()) {
            NotificationHelper.setNotificationChannel(b, "xtm_channel");
        }
    }

    /**
     * Broadcast entry point. The SMS flag is checked first, so when both extras are true only the
     * SMS reset notification is shown.
     */
    @Override
    public void onReceive(Context context, final Intent intent) {
        // Refreshes the static context and builder before anything is built.
        getInstance(context);
        // A null intent or one without extras leads to no notification.
        Bundle extras = intent != null ? intent.getExtras() : null;

        if (extras != null) {
            if (extras.getBoolean("defaultSmsAppNotification", false)) {
                showNotification(NotificationType.TYPE_DEFAULT_SMS_APP_RESET, false);
            } else if (extras.getBoolean("promoNotification", false)) {
                // The promo is skipped once the preference says the app has been used.
                if (!AppPreferences.isAppWasUsed(context)) {
                    showNotification(NotificationType.TYPE_XTM_PROMO, false);
                }
            }
        }
    }


    /**
     * An enum holding the different notification types.
     */
    public enum NotificationType {
        /**
         * The four battery types share one notification id, so posting any of them replaces
         * another one that is showing.
         */
        TYPE_BATTERY,
        TYPE_BATTERY_LOW_ALERT,
        TYPE_BATTERY_LOW,
        TYPE_BATTERY_LOW_TRANSFER_PAUSED,
        TYPE_IOS,
        TYPE_APPLICATION_LIST,
        TYPE_IOS_PREPARING,
        TYPE_IOS_READY_TO_RESTORE,
        TYPE_IOS_RESTORING,
        TYPE_IOS_COMPLETED,
        TYPE_IOS_PAUSED,
        TYPE_ICLOUD,
        TYPE_ICLOUD_READY_TO_RESTORE,
        TYPE_ICLOUD_RESTORING,
        TYPE_ICLOUD_COMPLETED,
        TYPE_DEFAULT_SMS_APP_RESET,
        TYPE_DEFAULT_SMS_APP_REQUEST,
        TYPE_DEFAULT_SMS_APP_REQUEST_DIALOG,
        TYPE_XTCLOUD,
        TYPE_XTCLOUD_PREPARING,
        TYPE_XTCLOUD_EXTRACTING_APPS,
        TYPE_XTCLOUD_RESTORING,
        TYPE_DIRECT_TRANSFER,
        TYPE_DIRECT_PREPARING,
        TYPE_DIRECT_READY_FOR_TRANSFER,
        TYPE_DIRECT_EXTRACTING_APPS,
        TYPE_DIRECT_RESTORING,
        TYPE_SD_CARD_TRANSFER,
        TYPE_SD_CARD_PREPARING,
        TYPE_SD_CARD_READY_FOR_TRANSFER,
        TYPE_SD_CARD_EXTRACTING_APPS,
        TYPE_SD_CARD_RESTORING,
        TYPE_SD_CARD_BACKUP_PRESENT,
        TYPE_XTM_PROMO,
        TYPE_XTM_XPERIA_COMPANION
    }

    /**
     * Gets the id for the passed in notification type.
     *
     * @param type The notification type.
     * @return The notification id
     */
    private int getNotificationIdFor(NotificationType type) {
        // Only three ids exist: 6542 for the battery group, 1307 for the SMS reset and 7249 for
        // every other type. Posting TYPE_XTCLOUD while the SD card backup notification is shown
        // therefore replaces it, but a battery notification can show next to either. A null type
        // makes the switch throw a NullPointerException.
        switch (type) {
            case TYPE_BATTERY:
            case TYPE_BATTERY_LOW:
            case TYPE_BATTERY_LOW_ALERT:
            case TYPE_BATTERY_LOW_TRANSFER_PAUSED:
                return 6542;
            case TYPE_DEFAULT_SMS_APP_RESET:
                return 1307;
            default:
                return 7249;
        }
    }

    /**
     * Gets the notification.
     *
     * @return The notification.
     */
    public Notification getNotification() {
        // Null until something is published and again after any cancel.
        return notification;
    }

    /**
     * Gets the notification id for the current notification type.
     * @return The notification id.
     */
    public int getNotificationId() {
        // Reads the recorded type, so it throws a NullPointerException when called before a
        // publish or after a cancel.
        return getNotificationIdFor(notificationType);
    }

    /**
     * Gets the current notification type.
     * @return The notification type.
     */
    public NotificationType getType() {
        return notificationType;
    }

    /**
     * Creates and displays the SD card backup notification.
     */
    public void showSdCardBackupNotification() {
        // Uses the shared builder, so a backup notification is not ongoing and is auto-cancelled
        // when tapped.
        showNotification(NotificationType.TYPE_SD_CARD_BACKUP_PRESENT, false);
    }

    /**
     * Cancels a notification.
     *
     * @param type The notification type to cancel.
     */
    public void cancelNotification(NotificationType type) {
        // Cancels by the id of the given type, which may be shared with other types.
        NotificationManager notificationManager = getNotificationManager();
        notificationManager.cancel(getNotificationIdFor(type));
        // The recorded state is cleared whatever type was passed, so cancelling TYPE_BATTERY while
        // a transfer notification is shown clears getType and getNotification even though the
        // transfer notification stays visible.
        notificationType = null;
        notification = null;
    }

    /**
     * Creates and displays a notification based on the notification type.
     *
     * @param type The notification type.
     * @param isSender If true, show a sender notification, if false, show a receiver notification.
     */
    public void showNotification(NotificationType type, boolean isSender) {
        // Title, text and tap target all come from the type; any progress bar or actions left on
        // the shared builder are kept.
        buildNotification(type, isSender, getNotificationText(type),
                getNotificationIntent(type, isSender));
        publishNotification(type);
    }

    /**
     * Creates and displays a notification with custom intent info.
     *
     * @param isSender If true, show a sender notification, if false, show a receiver notification.
     * @param intent The intent to be triggered on notification pressup.
     * @param type The notification type.
     */
    public void showNotificationWithIntent(boolean isSender, Intent intent,
            NotificationType type) {
        // Every PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT, so intents that
        // match each other share one PendingIntent and the latest extras replace the earlier ones.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        buildNotification(type, isSender, getNotificationText(type), pendingIntent);
        publishNotification(type);
    }

    /**
     * Creates and displays a notification and triggers a custom activity on pressup.
     *
     * @param type The notification type.
     * @param isSender If true, show a sender notification, if false, show a receiver notification.
     * @param activity The activity class to be launched on pressup.
     */
    public void showNotificationForActivity(NotificationType type, boolean isSender,
            Class<?> activity) {
        // The intent carries no extras, unlike most intents from getNotificationIntent.
        Intent intent = new Intent(context, activity);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Posted from a fresh builder, so the recorded type and notification are not changed.
        postNotification(type, pendingIntent, isSender);
    }

    /**
     * Pause notification used while transferring, which refers to a battery pause.
     *
     * @param isSender If true, show a sender notification, if false, show a receiver notification.
     */
    public void showBatteryPausedNotification(boolean isSender) {
        // Taps open the cloud transfer screen with the isSender extra, as chosen by
        // getNotificationIntent.
        NotificationType type = NotificationType.TYPE_BATTERY_LOW_TRANSFER_PAUSED;
        PendingIntent pendingIntent = getNotificationIntent(type, isSender);
        postNotification(type, pendingIntent, isSender);
    }

    /**
     * Builds from a new builder without touching the shared one or the recorded state. Ongoing and
     * auto-cancel are left at the builder defaults, not the per-type rules used by
     * buildNotification.
     */
    private void postNotification(NotificationType type, PendingIntent pendingIntent,
            boolean isSender) {
        String notificationContent = getNotificationText(type);
        Notification.Builder b = new Notification.Builder(context)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(pendingIntent)
                .setDefaults(getDefaultsFor(type))
                .setContentTitle(getNotificationTitle(isSender, type, null))
                .setContentText(notificationContent)
                .setTicker(notificationContent);

        applyNotificationChannel(b);
        // This local variable hides the field, so getNotification does not return this
        // notification.
        Notification notification = b.build();

        NotificationManager notificationManager = getNotificationManager();
        // Posted under the type's shared id, so it replaces any other notification of the same id
        // group, including one published through the shared builder.
        notificationManager.notify(getNotificationIdFor(type), notification);
    }

    /**
     * Updates the current notification text field.
     *
     * @param type The notification type.
     * @param isSender If true, show a sender notification, if false, show a receiver notification.
     * @param text The text to update the notification with.
     */
    public void updateNotificationText(NotificationType type, boolean isSender, String text) {
        // The tap target is recomputed from the type, so a custom intent set earlier by
        // showNotificationWithIntent is replaced.
        PendingIntent pendingIntent = getNotificationIntent(type, isSender);
        // buildNotification returns the shared builder itself, so this assignment leaves the same
        // object in place.
        builder = buildNotification(type, isSender, text,
                pendingIntent);
        publishNotification(type);
    }

    /**
     * Displays an updating notification process for a transfer that is already started.
     *
     * @param isSender If true, show a sender notification, if false, show a receiver notification.
     * @param transfer The transfer to listen on.
     * @param type The notification type.
     */
    public void updateProgressNotification(boolean isSender, TransferProgress2 transfer,
            NotificationType type, boolean showAction, boolean showImmediately) {
        // A null transfer is ignored and no update is posted.
        if (transfer == null) {
            return;
        }
        // An update passes when at least 500 ms have gone by and the count either grew or is 0, or
        // at any time when showImmediately is true. With the last update at 1000 ms and the last
        // progress 40, a call at 1300 ms is skipped; at 1600 ms a count of 42 is shown, a count of
        // 40 is skipped and a count of 0 is shown.
        if ((System.currentTimeMillis() - lastUpdateTime >= FREQUENCY_INTERVAL && (transfer.getCount() > progress || transfer.getCount() == 0) || showImmediately)) {
            lastUpdateTime = System.currentTimeMillis();
            builder.setSmallIcon(getNotificationIcon())
                    .setContentTitle(getNotificationTitle(isSender, type, transfer))
                    .setOngoing(isOngoing(type))
                    .setDefaults(getDefaultsFor(type));
            progress = transfer.getCount();
            // Caps the percentage, so a count of 130 shows as 100; the next call then passes the
            // growth check with any count above 100.
            progress = (progress <= 100) ? progress : 100;
            /* Show at least 1% once any bytes are done */
            if (progress < 1 && transfer.getBytesDone() > 0) {
                progress = 1;
            }
            // The time estimate is only added once some progress shows, and it is computed from
            // the transfer's elapsed value.
            if (progress > 0) {
                setEstimatedTime(transfer.getElapsed());
            }
            setProgressText(type, isSender, progress);
            // The action is added only when targeting N or higher and asked for; when it is not,
            // actions already set on the shared builder stay.
            if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.N) && showAction) {
                addCloudAction(isSender, transfer.getReceiver());
            }
            // Records the type and posts, replacing the previous notification with the same id.
            publishNotification(type);
        }
    }

    /**
     * Replaces all actions on the shared builder with one button that has no icon. Its label and
     * target both come from the key derived from the transfer state.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void addCloudAction(boolean isSender, TransferState state) {
        // States outside the switch give an empty key, which yields a null label and an intent
        // that opens the cloud progress screen.
        String key = getCloudActionKey(state);
        Notification.Action.Builder b = new Notification.Action.Builder(null,
                getCloudActionLabel(key),
                getCloudActionIntent(key, isSender));
        builder.setActions(b.build());
    }

    /**
     * Uploading and downloading offer pause, paused offers resume and restoring offers stop.
     */
    private String getCloudActionKey(TransferState state) {
        switch (state) {
            case UPLOADING:
            case DOWNLOADING:
                return "notificationPauseAction";
            case PAUSED:
                return "notificationResumeAction";
            case RESTORING:
                return "notificationStopAction";
            default: break;
        }
        return "";
    }

    /**
     * Returns null for any unknown key, including the empty key.
     */
    private CharSequence getCloudActionLabel(String key) {
        switch (key) {
            case "notificationPauseAction":
                return context.getString(R.string.pause_transfer_button);
            case "notificationResumeAction":
                return context.getString(R.string.resume_transfer_button);
            case "notificationStopAction":
                return context.getString(R.string.stop_button);
            default: break;
        }
        return null;
    }

    /**
     * Stop, unknown keys and pause or resume with a low battery all go to the cloud progress
     * activity. Pause and resume with enough battery go to the upload service for a sender or the
     * download service for a receiver.
     */
    private PendingIntent getCloudActionIntent(String key, boolean isSender) {
        Intent intent;
        boolean isService;
        switch (key) {
            case "notificationPauseAction":
            case "notificationResumeAction":
                // Pause and resume go to the upload or download service only when the battery is
                // not below the alert threshold. Otherwise execution falls through to the default
                // and opens the cloud progress screen.
                isService = !DeviceManager
                        .isBatteryBelowLevel(context, BatteryLevelMonitor.alertThreshold);
                if (isService) {
                    intent = new Intent(context,
                            isSender ? UploadService.class : DownloadService.class);
                    break;
                }
            default:
                isService = false;
                intent = new Intent(context, CloudTransferInProgressActivity.class);
                break;
        }
        // The key is the intent action, so the target can tell pause, resume and stop apart, and
        // intents with different actions do not share one PendingIntent.
        intent.setAction(key);
        // A service target needs getService; the activity target uses getActivity.
        if (isService) {
            return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent
                    .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Formats the time left from the elapsed value and wraps it in the estimate string.
     */
    private void setEstimatedTime(long elapsed) {
        String timeLeftFormatted = TransferTimeFormatter.formatTimeLeft(context, elapsed);
        String estimateString = context.getString(R.string
                .transfer_in_progress_screen_estimated_time, timeLeftFormatted);
        // From N on the estimate goes into the subtext; before that it goes into the content info
        // field.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.N)) {
            builder.setSubText(estimateString);
        } else {
            builder.setContentInfo(estimateString);
        }
    }

    /**
     * Set the percentage progress bar for the updated notification.
     */
    private void setProgressText(NotificationType type, boolean isSender, int count) {
        // The count goes in as text, so 42 fills the percent string with 42; the same string is
        // used for every type and for both senders and receivers.
        String progressText = context.getString(R.string
                .xt_cloud_upload_in_progress_screen_uploading_content_percent, Integer
                .toString(count));
        // Sets a determinate bar out of 100 and refreshes the tap target for the type.
        builder.setContentText(progressText)
                .setContentIntent(getNotificationIntent(type, isSender))
                .setProgress(100, count, false);
    }

    /**
     * Gets the notification title based on the sending type.
     */
    private String getNotificationTitle(boolean isSender, NotificationType notificationType,
            TransferProgress2 progress) {
        // Every branch sets a value, including the default, so this first value is always
        // overwritten.
        int titleId = R.string.transfer_in_progress_screen_title;
        switch (notificationType) {
            case TYPE_BATTERY_LOW:
                titleId = R.string.transfer_cancelled;
                break;
            case TYPE_BATTERY_LOW_ALERT:
                titleId = R.string.charge_your_device;
                break;
            case TYPE_BATTERY_LOW_TRANSFER_PAUSED:
                titleId = R.string.transfer_paused;
                break;
            case TYPE_SD_CARD_BACKUP_PRESENT:
                titleId = R.string.backup_found_notification_title;
                break;
            case TYPE_DEFAULT_SMS_APP_RESET:
                titleId = R.string.notification_title_change_sms_app;
                break;
            case TYPE_XTCLOUD:
                titleId = R.string.xt_cloud_upload_in_progress_screen_title;
                // Reads the state from the transfer, which is null when called from
                // buildNotification or postNotification, so TYPE_XTCLOUD may only come here
                // through updateProgressNotification. A paused sender gets the upload paused
                // title, a paused receiver the download paused title, and an active receiver the
                // download title.
                if (progress.getReceiver() == TransferState.PAUSED) {
                    titleId = R.string.xt_cloud_notification_upload_paused;
                    if (!isSender) {
                        titleId = R.string.xt_cloud_notification_download_paused;
                    }
                } else if (!isSender) {
                    titleId = R.string.xt_cloud_download_in_progress_screen_title;
                }
                break;
            case TYPE_DIRECT_RESTORING:
            case TYPE_SD_CARD_RESTORING:
            case TYPE_XTCLOUD_RESTORING:
                titleId = R.string.restore_in_progress_first_message;
                break;
            case TYPE_SD_CARD_EXTRACTING_APPS:
            case TYPE_XTCLOUD_EXTRACTING_APPS:
            case TYPE_DIRECT_EXTRACTING_APPS:
                titleId = R.string.transfer_title_preparing;
                break;
            case TYPE_SD_CARD_TRANSFER:
                titleId = R.string.transfer_in_progress_screen_title;
                break;
            // A sender sees the app name and a receiver the in-progress title.
            case TYPE_DIRECT_TRANSFER:
                titleId = R.string.app_name;
                if (!isSender) {
                    titleId = R.string.transfer_in_progress_screen_title;
                }
                break;
            case TYPE_XTM_PROMO:
                titleId = R.string.notification_title_about_xtm;
                break;
            case TYPE_XTM_XPERIA_COMPANION:
                titleId = R.string.permission_xperia_transfer_mobile_title;
                break;
            default:
                titleId = R.string.app_name;
                break;
        }
        return context.getString(titleId);
    }

    /**
     * Helper to build up the notification fields.
     */
    private Notification.Builder buildNotification(NotificationType notificationType,
            boolean isSender, String contentText, PendingIntent pendingIntent) {
        // Changes the shared builder in place and returns it. Fields not set here, such as
        // progress, subtext and actions, keep their values from earlier calls.
        return builder
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(
                        getNotificationTitle(isSender, notificationType, null))
                .setContentText(contentText)
                .setTicker(contentText)
                .setContentIntent(pendingIntent)
                .setAutoCancel(isAutoCancel(notificationType))
                .setOngoing(isOngoing(notificationType))
                .setDefaults(getDefaultsFor(notificationType));
    }

    /**
     * Gets the display text for a notification.
     */
    private String getNotificationText(NotificationType notificationType) {
        // Types without a case, such as TYPE_BATTERY, TYPE_IOS or TYPE_XTCLOUD, get an empty text.
        String contentText;
        switch (notificationType) {
            case TYPE_BATTERY_LOW_ALERT:
                contentText = context.getString(R.string.transfer_cancelled_warning);
                break;
            case TYPE_BATTERY_LOW:
                contentText = context.getString(R.string.xt_extract_alert_battery_error_title);
                break;
            case TYPE_BATTERY_LOW_TRANSFER_PAUSED:
                contentText = context.getString(R.string.battery_not_enough_charge);
                break;
            case TYPE_SD_CARD_TRANSFER:
            case TYPE_DIRECT_TRANSFER:
            case TYPE_IOS_RESTORING:
            case TYPE_ICLOUD_RESTORING:
                contentText = context.getString(R.string.transfer_title_in_progress);
                break;
            case TYPE_SD_CARD_PREPARING:
            case TYPE_IOS_PREPARING:
            case TYPE_XTCLOUD_PREPARING:
            case TYPE_DIRECT_PREPARING:
                contentText = context.getString(R.string.transfer_title_preparing);
                break;
            case TYPE_SD_CARD_READY_FOR_TRANSFER:
            case TYPE_DIRECT_READY_FOR_TRANSFER:
            case TYPE_DEFAULT_SMS_APP_REQUEST:
            case TYPE_IOS_READY_TO_RESTORE:
            case TYPE_ICLOUD_READY_TO_RESTORE:
            case TYPE_DEFAULT_SMS_APP_REQUEST_DIALOG:
            case TYPE_APPLICATION_LIST:
                contentText = context.getString(R.string.transfer_title_ready_for);
                break;
            case TYPE_SD_CARD_BACKUP_PRESENT:
                contentText = context.getString(R.string.backup_found_notification_subtitle);
                break;
            case TYPE_IOS_COMPLETED:
            case TYPE_ICLOUD_COMPLETED:
                contentText = context
                        .getString(R.string.sender_receiver_transfer_done_title);
                break;
            // Fills in the hardware model reported by the iOS sync manager.
            case TYPE_IOS_PAUSED:
                contentText = context
                        .getString(R.string.wifi_paused_body, IosSyncManager.getInstance()
                                .getHardwareModel());
                break;
            case TYPE_XTCLOUD_RESTORING:
                contentText = context
                        .getString(R.string.restore_in_progress_first_message);
                break;
            case TYPE_XTM_PROMO:
                contentText = context.getString(R.string.notification_subtitle_about_xtm);
                break;
            case TYPE_XTM_XPERIA_COMPANION:
                contentText = context.getString(R.string.
                        permission_xperia_transfer_mobile_toast_text);
                break;
            case TYPE_DEFAULT_SMS_APP_RESET:
                contentText = context.getString(R.string.notification_subtitle_change_sms_app);
                break;
            default:
                contentText = "";
        }
        return contentText;
    }

    /**
     * Gets the intent that should start on notification pressup.
     */
    private PendingIntent getNotificationIntent(NotificationType notificationType, boolean isSender) {
        // Types without a case, such as TYPE_XTM_PROMO, TYPE_BATTERY or TYPE_IOS, open
        // LaunchActivity. Several cases choose a sender or receiver screen from isSender, and
        // others pass it as an extra.
        Intent intent;
        switch (notificationType) {
            case TYPE_SD_CARD_BACKUP_PRESENT:
                // The screen depends on the stored transfer type preference; both screens get the
                // same two extras.
                intent = new Intent(context,
                        AppPreferences.isTransferTypeSdCard(context)
                                ? SDCardDeviceModeActivity.class
                                : SdCardPasswordActivity.class);
                intent.putExtra("startedFromBackupFoundNotification", true);
                intent.putExtra("isSender", isSender);
                break;
            case TYPE_SD_CARD_TRANSFER:
                intent = new Intent(context, SdCardTransferInProgressActivity.class);
                intent.putExtra("isSender", isSender);
                break;
            case TYPE_XTCLOUD:
                intent = new Intent(context, CloudTransferInProgressActivity.class);
                intent.putExtra("isSender", isSender);
                break;
            case TYPE_BATTERY_LOW_TRANSFER_PAUSED:
                intent = new Intent(context, CloudTransferInProgressActivity.class);
                intent.putExtra("isSender", isSender);
                break;
            case TYPE_SD_CARD_PREPARING:
            case TYPE_SD_CARD_READY_FOR_TRANSFER:
                intent = new Intent(context,
                        isSender ? SdCardBackupListActivity.class
                                : SdCardRestoreListActivity.class);
                break;
            case TYPE_IOS_READY_TO_RESTORE:
            case TYPE_IOS_PREPARING:
            case TYPE_IOS_RESTORING:
                intent = new Intent(context, TransferActivity.class);
                break;
            case TYPE_ICLOUD_READY_TO_RESTORE:
            case TYPE_ICLOUD_RESTORING:
                intent = new Intent(context, ICloudTransferActivity.class);
                break;
            case TYPE_APPLICATION_LIST:
                intent = new Intent(context, ContentItemListActivity.class);
                break;
            case TYPE_DIRECT_PREPARING:
            case TYPE_DIRECT_READY_FOR_TRANSFER:
                intent = new Intent(context,
                        isSender ? SenderExtractionActivity.class
                                : ReceiverWaitingTransferActivity.class);
                break;
            case TYPE_DIRECT_EXTRACTING_APPS:
            case TYPE_DIRECT_TRANSFER:
            case TYPE_DIRECT_RESTORING:
                intent = new Intent(context,
                        isSender ? SenderTransferActivity.class
                                : ReceiverTransferActivity.class);
                break;
            case TYPE_XTCLOUD_EXTRACTING_APPS:
            case TYPE_XTCLOUD_RESTORING:
            case TYPE_XTCLOUD_PREPARING:
                intent = new Intent(context, CloudTransferInProgressActivity.class);
                intent.putExtra("isSender", isSender);
                break;
            case TYPE_SD_CARD_EXTRACTING_APPS:
            case TYPE_SD_CARD_RESTORING:
                intent = new Intent(context, SdCardTransferInProgressActivity.class);
                intent.putExtra("isSender", isSender);
                break;
            case TYPE_DEFAULT_SMS_APP_RESET:
                intent = new Intent(context, ResetDefaultSmsAppActivity.class);
                break;
            case TYPE_DEFAULT_SMS_APP_REQUEST:
                intent = new Intent(context, RequestDefaultSmsAppActivity.class);
                break;
            case TYPE_IOS_COMPLETED:
                intent = new Intent(context, TransferCompletedActivity.class);
                break;
            case TYPE_ICLOUD_COMPLETED:
                intent = new Intent(context, ICloudTransferCompletedActivity.class);
                break;
            case TYPE_IOS_PAUSED:
                intent = new Intent(context, WifiPausedActivity.class);
                break;
            case TYPE_DEFAULT_SMS_APP_REQUEST_DIALOG:
                // An implicit system intent to change the default SMS app, naming this package.
                intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
                break;
            default:
                intent = new Intent(context, LaunchActivity.class);
        }
        // Shares request code 0 with the other PendingIntents here, so a matching earlier intent
        // takes these extras.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Gets the small notification icon, using the material icon from Lollipop on.
     */
    private static int getNotificationIcon() {
        // Picks the material icon when targeting Lollipop or higher and the action bar launcher
        // icon otherwise.
        return DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.LOLLIPOP) ? R.drawable.material_app_icon
                : R.drawable.launcher_icon_actionbar;
    }

    /**
     * The type is recorded before building, and the builder must already carry all settings,
     * because this snapshot is what gets posted and returned by getNotification.
     */
    private void publishNotification(NotificationType notificationType) {
        this.notificationType = notificationType;
        notification = builder.build();
        getNotificationManager()
                .notify(getNotificationIdFor(notificationType), notification);
    }


    /**
     * Gets the notification manager.
     *
     * @return The notification manager.
     */
    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Every type except the backup and promo notifications is ongoing, so only those two can be
     * swiped away.
     */
    private boolean isOngoing(NotificationType notificationType) {
        return notificationType != NotificationType.TYPE_SD_CARD_BACKUP_PRESENT
                && notificationType != NotificationType.TYPE_XTM_PROMO;
    }

    /**
     * Only the promo, backup and companion notifications close when tapped.
     */
    private boolean isAutoCancel(NotificationType notificationType) {
        return notificationType == NotificationType.TYPE_XTM_PROMO
                || notificationType == NotificationType.TYPE_SD_CARD_BACKUP_PRESENT
                || notificationType == NotificationType.TYPE_XTM_XPERIA_COMPANION;
    }

    /**
     * Sound and lights are used only for battery, SMS, backup, promo and companion notices. Other
     * types, including repeated progress posts, use 0 and stay silent.
     */
    private int getDefaultsFor(NotificationType notificationType) {
        switch (notificationType) {
            case TYPE_BATTERY_LOW:
            case TYPE_BATTERY_LOW_ALERT:
            case TYPE_BATTERY_LOW_TRANSFER_PAUSED:
            case TYPE_DEFAULT_SMS_APP_RESET:
            case TYPE_SD_CARD_BACKUP_PRESENT:
            case TYPE_XTM_PROMO:
            case TYPE_XTM_XPERIA_COMPANION:
                return Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
            default:
                return 0;
        }
    }

}
