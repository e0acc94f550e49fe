/*
 * Collects transfer analytics for Google Tag Manager and Google Analytics through a lazily created
 * singleton whose gating flags are static, with Crashlytics keys as a side channel. Every GTM
 * event and screen is gated by isReady, which needs isAvailable, the analyticsEnabled switch, an
 * active tracked activity and started. started is set only by startPendingReporting, once a
 * context, a pending activity and a loaded container exist. onActivityStart and onActivityStop
 * switch trackingActive and either remember or report the activity, and flushPending replays
 * queued events and screens. The track helpers turn per-category sizes and counts into events
 * labelled with the current transfer type name.
 */
package com.velnenor.xperiatransfermobile.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.tagmanager.DataLayer;
import com.velnenor.analytics.AnalyticsConsent;
import com.velnenor.analytics.GtmTracker;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ConversationStats;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Please note that {@link #initialize(Context)} and {@link #startPendingReporting()} must be called
 * before logger can be used.
 *
 */
public class TransferAnalytics {

    /**
     * Use this flag to turn Analytics on/off
     */
    private static boolean analyticsEnabled = true;

    /**
     * Set only in startPendingReporting after all its checks pass; nothing in this class clears
     * it, so once set, screens are no longer queued.
     */
    private static boolean started;
    /**
     * True between onActivityStart and onActivityStop; startPendingReporting does nothing while it
     * is false.
     */
    private static boolean trackingActive;
    /**
     * Activity that started while not ready; startPendingReporting reports it and then clears it,
     * and onActivityStop also clears it.
     */
    private static Activity pendingActivity;

    /**
     * Last screen sent to GTM, so repeated trackScreen calls for the same screen send it only
     * once.
     */
    private static String lastScreenName;

    /**
     * Events queued by queueEvent or by trackEvent while the container is not loaded;
     * copy-on-write lists let flushPending iterate over a snapshot while items are added.
     */
    private CopyOnWriteArrayList<TrackingEvent> pendingEvents;
    /**
     * Screens requested before reporting has started, replayed by flushPending.
     */
    private CopyOnWriteArrayList<String> pendingScreens;
    /**
     * Application context set by initialize; while it is null, startPendingReporting and the
     * activity callbacks log an error and return.
     */
    private Context context;

    /**
     * While false, startPendingReporting refuses to start, and events that are otherwise ready are
     * queued instead of sent.
     */
    private static boolean containerLoaded;
    /**
     * Gates every Crashlytics call: logCrashlyticsMessage, logCrashlyticsKeyValue and the key
     * mapping in trackSenderInfo.
     */
    private static boolean crashlyticsEnabled;
    /**
     * Consent state read from AnalyticsConsent in initialize.
     */
    private static boolean optedIn;

    private static TransferAnalytics instance;

    /**
     * Private, so only getInstance creates the instance, starting with empty queues.
     */
    private TransferAnalytics() {
        pendingEvents = new CopyOnWriteArrayList<>();
        pendingScreens = new CopyOnWriteArrayList<>();
    }

    public static TransferAnalytics getInstance() {

        if (instance == null) {
            instance = new TransferAnalytics();
        }

        return instance;
    }

    public static boolean isAvailable() {
        // The check is still performed, but Analytics is always reported as unavailable
        DeviceManager.isSenderOnly();
        return false;
    }

    /**
     * All four conditions must hold; if any is false, trackEvent drops the event and
     * onActivityStart stores the activity as pending.
     */
    public boolean isReady() {
        return isAvailable() && analyticsEnabled && trackingActive && started;
    }

    /**
     * Application context to be used for sending reports.
     * @param context Application context
     */
    public void initialize(Context context) {

        // Keeping the application context gives a long-lived reference without holding the
        // caller's Activity.
        this.context = context.getApplicationContext();
        optedIn = AnalyticsConsent.isOptedIn(this.context);
    }

    /**
     * Start background reporting of queued Activities
     */
    public void startPendingReporting() {
        // Each early return leaves pendingActivity as it is, so a later call can retry once the
        // missing condition is met.
        if (DeviceManager.isSenderOnly() || !trackingActive) {
            return;
        }

        if (!analyticsEnabled) {
            return;
        }

        if (pendingActivity == null) {
            return;
        }

        if (context == null) {
            TransferLogger.error("Context was null, maybe you forgot to call initialize()");
            return;
        }

        if (!containerLoaded) {
            TransferLogger.error("GTM container was not loaded, "
                        + "maybe you forgot to call loadGtmContainer()");
            return;
        }

        // started must be true before flushPending, because flushPending and trackEvent return
        // early unless isReady holds.
        started = true;
        GoogleAnalytics.getInstance(context).reportActivityStart(pendingActivity);

        flushPending();

        // Cleared after reporting so the same activity start is not reported twice.
        pendingActivity = null;
    }

    private int getTransferType() {
        return AppPreferences.getTransferType(context);
    }

    /**
     * Maps the stored transfer type to the category string used by every event; reportSdcardStatus
     * switches on these exact strings, so renaming one changes which branch it takes.
     */
    public String getTransferTypeName() {
        String name;

        switch (getTransferType()) {
            case XTConstants.TRANSFER_TYPE_XTCLOUD_DOWNLOAD:
                name = "XT Cloud: download";
                break;
            case XTConstants.TRANSFER_TYPE_XTCLOUD_UPLOAD:
                name = "XT Cloud: upload";
                break;
            case XTConstants.TRANSFER_TYPE_WINDOWS:
                name = "Windows Cloud: transfer";
                break;
            case XTConstants.TRANSFER_TYPE_ANDROID:
                name = "Android: transfer";
                break;
            case XTConstants.TRANSFER_TYPE_IOS:
                name = "iOS: transfer";
                break;
            case XTConstants.TRANSFER_TYPE_ICLOUD:
                name = "iCloud: transfer";
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD:
                name = "SD card";
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD_BACKUP:
                name = "SD card: backup";
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD_RESTORE:
                name = "SD card: restore";
                break;
            // Any stored value outside these constants is reported as "Unknown: transfer".
            default:
                name = "Unknown: transfer";
                break;
        }

        return name;
    }

    /**
     * Tracks Activity's start, see: {@link android.app.Activity#onStart()}
     * @param activity An instance of your activity
     */
    public synchronized void onActivityStart(Activity activity) {
        // On a first start trackingActive is still false, so isReady fails and the activity is
        // only stored; a later startPendingReporting reports it.
        if (!isReady()) {
            pendingActivity = activity;
        } else {
            // Returning here also skips setting trackingActive below.
            if (context == null) {
                TransferLogger.error("Context was null, maybe you forgot to call initialize()");
                return;
            }
            GoogleAnalytics.getInstance(context).reportActivityStart(activity);
        }

        trackingActive = true;
    }

    /**
     * Tracks Activity's stop, see: {@link android.app.Activity#onStop()}
     * @param activity An instance of your activity
     */
    public synchronized void onActivityStop(Activity activity) {

        // Pending items are flushed before the stop is reported, while isReady still holds; after
        // this method trackingActive is false and nothing more is sent.
        if (isReady()) {
            if (context == null) {
                TransferLogger.error("Context was null, maybe you forgot to call initialize()");
                return;
            }
            flushPending();
            GoogleAnalytics.getInstance(context).reportActivityStop(activity);
        }

        // Cleared even when not ready, so an activity that stopped before reporting started is not
        // reported later.
        pendingActivity = null;
        trackingActive = false;
    }

    /**
     * Tracks Screen views with Google Tag Manager (GTM)
     * @param screenName Name of the screen
     */
    public synchronized void trackScreen(String screenName) {

        // Sends only when ready and the name differs from the last one sent; when not ready and
        // not yet started, the name is queued; once started, a screen requested while not ready is
        // dropped. screenName must be non-null for equals.
        if (isReady() && !screenName.equals(lastScreenName)) {
            GtmTracker.getInstance().trackScreen(screenName);
            lastScreenName = screenName;
        } else if (!started) {
            pendingScreens.add(screenName);
        }
    }

    /**
     * Tracks sender information with Google Tag Manager (GTM), set it as a custom dimension.
     * @param key Key for the dimension to set
     * @param value Value for the dimension
     */
    public void trackSenderInfo(String key, String value) {
        // Keys or values that are empty are ignored by both GTM and Crashlytics; both must be
        // non-null because isEmpty is called on them.
        if (isReady() && !value.isEmpty() && !key.isEmpty()) {
            GtmTracker.getInstance().push(DataLayer.mapOf(key, value));
        }
        if (crashlyticsEnabled && !value.isEmpty() && !key.isEmpty()) {
            // Only the two sender build keys are copied to Crashlytics, renamed to Sender_Model
            // and Sender_Build_Id; other keys go to GTM only.
            switch (key) {
                case "gagtm-senderDeviceBuildModel":
                    logCrashlyticsKeyValue("Sender_Model", value);
                    break;
                case "gagtm-senderDeviceBuildId":
                    logCrashlyticsKeyValue("Sender_Build_Id", value);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Use this method if you want to track an event.
     * @param trackingEvent The event to track
     */
    public void trackEvent(TrackingEvent trackingEvent) {
        trackEvent(trackingEvent.category, trackingEvent.action, trackingEvent.label,
                trackingEvent.value);
    }

    public void trackEvent(String category, String action, String label) {
        // Defaults the value to 0, which passes the value check below.
        trackEvent(category, action, label, 0);
    }

    public void trackEvent(String category, String action, String label, long value) {

        if (!isReady()) {
            return;
        }

        // Events with an empty category, action or label, or a negative value, are dropped rather
        // than queued; for example value -1 is dropped while 0 is sent.
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action)
                || TextUtils.isEmpty(label) || value <= -1) {
            return;
        }

        // A ready event is sent at once only when the container is loaded; otherwise it waits in
        // pendingEvents for flushPending.
        if (containerLoaded) {
            GtmTracker.getInstance().trackEvent(category, action, label, value);
        } else {
            queueEvent(category, action, label, value);
        }
    }

    /**
     * Queues without any of trackEvent's checks; those checks run when the event is replayed.
     */
    public void queueEvent(String category, String action, String label, long value) {
        pendingEvents.add(new TrackingEvent(category, action, label, value));
    }

    /**
     * Replays through trackEvent and trackScreen, so each queued item is checked again; the loops
     * run over copy-on-write snapshots, so items added during the replay do not disturb them.
     */
    private void flushPending() {
        if (!isReady()) {
            return;
        }

        for (TrackingEvent e : pendingEvents) {
            trackEvent(e.category, e.action, e.label, e.value);
        }

        for (String screenName : pendingScreens) {
            trackScreen(screenName);
        }

        clearPending();
    }

    public void clearPending() {
        pendingEvents.clear();
        pendingScreens.clear();
    }

    /**
     * Each iOS category becomes a size event and a count event; conversations also add SMS and MMS
     * counts, and categories without a case are skipped.
     */
    public void trackIosCategories(List<TransferItem> iosCategories) {

        for (TransferItem transferItem : iosCategories) {

            switch (transferItem.getContentType()) {
                case CONTACTS:
                    trackPimSizes("contacts",
                            transferItem.getTotalBytesWithICloud(),
                            transferItem.getTransferSize());
                    break;
                case DOCUMENTS:
                    trackContentSizes("documents",
                            transferItem.getTotalBytesWithICloud(),
                            transferItem.getTransferSize());
                    break;
                case CONVERSATIONS:
                    trackConversationCounts(transferItem.getTotalBytesWithICloud(),
                            transferItem.getTransferSize(),
                            transferItem.getSmsCount(),
                            transferItem.getMmsCount());
                    break;
                case CALL_LOG:
                    trackPimSizes("call log",
                            transferItem.getTotalBytesWithICloud(),
                            transferItem.getTransferSize());
                    break;
                case CALENDAR:
                    trackPimSizes("calendar",
                            transferItem.getTotalBytesWithICloud(),
                            transferItem.getTransferSize());
                    break;
                case PHOTOS:
                    trackContentSizes("photos",
                            transferItem.getTotalBytesWithICloud(),
                            transferItem.getTransferSize());
                    break;
                case MUSIC:
                    trackContentSizes("music",
                            transferItem.getTotalBytesWithICloud(),
                            transferItem.getTransferSize());
                    break;
                case VIDEO:
                    trackContentSizes("video",
                            transferItem.getTotalBytesWithICloud(),
                            transferItem.getTransferSize());
                    break;
                default:
                    break;
            }
        }
    }

    public void trackContentItems(List<ContentItem> contentItems) {

        for (ContentItem contentItem : contentItems) {
            // Only items that are both selected and matching are reported, with the progress count
            // sent as the item count.
            if (contentItem.isSelectedAndMatching()) {

                switch (contentItem.getContentType()) {
                    case CONTACTS:
                        trackPimSizes("contacts",
                                contentItem.getSizeTotal(),
                                contentItem.getProgressCount());
                        break;
                    case DOCUMENTS:
                        trackContentSizes("documents",
                                contentItem.getSizeTotal(),
                                contentItem.getProgressCount());
                        break;
                    case CONVERSATIONS:
                        // The extra of a conversation item is cast to ConversationStats, so for
                        // this type it must hold one.
                        trackConversationCounts(contentItem.getSizeTotal(),
                                contentItem.getProgressCount(),
                                ((ConversationStats) contentItem.getExtra()).getSmsCount(),
                                ((ConversationStats) contentItem.getExtra()).getMmsCount());
                        break;
                    case CALL_LOG:
                        trackPimSizes("call log",
                                contentItem.getSizeTotal(),
                                contentItem.getProgressCount());
                        break;
                    case CALENDAR:
                        trackPimSizes("calendar",
                                contentItem.getSizeTotal(),
                                contentItem.getProgressCount());
                        break;
                    case PHOTOS:
                        trackContentSizes("photos",
                                contentItem.getSizeTotal(),
                                contentItem.getProgressCount());
                        break;
                    case MUSIC:
                        trackContentSizes("music",
                                contentItem.getSizeTotal(),
                                contentItem.getProgressCount());
                        break;
                    case VIDEO:
                        trackContentSizes("video",
                                contentItem.getSizeTotal(),
                                contentItem.getProgressCount());
                        break;
                    case WIFI_NETWORKS:
                        trackContentSizes("wifi networks",
                                contentItem.getSizeTotal(),
                                contentItem.getProgressCount());
                        break;
                    case HOME_SCREEN_LAYOUT:
                        trackContentSizes("home",
                                contentItem.getSizeTotal(),
                                contentItem.getProgressCount());
                        break;
                    case EMAIL_ACCOUNTS:
                        trackContentSizes("email accounts",
                                contentItem.getSizeTotal(),
                                contentItem.getProgressCount());
                        break;
                    case ALARMS:
                        trackContentSizes("alarms",
                                contentItem.getSizeTotal(),
                                contentItem.getProgressCount());
                        break;
                    case APPLICATION_DATA:
                        trackContentSizes("applications",
                                contentItem.getSizeTotal(),
                                contentItem.getProgressCount());
                        break;
                    case SETTINGS:
                        trackContentSizes("settings",
                                contentItem.getSizeTotal(),
                                contentItem.getProgressCount());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A cancelled backup sends only a status event; a completed one also sends its total size as
     * the event value.
     */
    public void trackBackupResult(boolean cancelled, long totalSize) {

        if (cancelled) {
            getInstance().trackEvent(getTransferTypeName(), "status", "cancelled");
        } else {
            getInstance().trackEvent(getTransferTypeName(), "status", "ok");
            getInstance().trackEvent(getTransferTypeName(), "backup", "size", totalSize);
        }
    }

    /**
     * Sends two events under the current transfer type name, size first and then count; a negative
     * size or count is dropped by trackEvent.
     */
    public void trackPimSizes(String category, long size, long count) {
        getInstance().trackEvent(getTransferTypeName(), "pim size", category, size);
        getInstance().trackEvent(getTransferTypeName(), "pim count", category, count);
    }

    public void trackContentSizes(String category, long size, long count) {
        getInstance().trackEvent(getTransferTypeName(), "content size", category, size);
        getInstance().trackEvent(getTransferTypeName(), "content count", category, count);
    }

    /**
     * Sends four events: the conversation size under "pim size", then the conversation, SMS and
     * MMS counts under "pim count".
     */
    public void trackConversationCounts(long conversationSize, long conversationCount,
                                        long totalSmsCount, long totalMmsCount) {
        getInstance().trackEvent(getTransferTypeName(), "pim size",
                "conversations", conversationSize);
        getInstance().trackEvent(getTransferTypeName(), "pim count",
                "conversations", conversationCount);
        getInstance().trackEvent(getTransferTypeName(), "pim count", "sms", totalSmsCount);
        getInstance().trackEvent(getTransferTypeName(), "pim count", "mms", totalMmsCount);
    }

    /**
     * The first event carries value 0 and labels the model; the second labels the package and
     * carries the progress.
     */
    public void trackUnknownApp(String model, String packageName, long progress) {
        getInstance().trackEvent("Unknown: applications extraction", "extraction canceled",
                "Model: " + model);
        getInstance().trackEvent("Unknown: applications extraction", "extraction canceled",
                "Package: " + packageName, progress);
    }

    public void trackTimer(long timeInMillis) {
        getInstance().trackEvent(getTransferTypeName(), "timer", "time", timeInMillis);
    }

    /**
     * With null the sender side sends nothing, since trackSdcardAvailable ignores null; the
     * receiver side still comes from local storage.
     */
    public void reportDefaultSdcardStatus() {
        reportSdcardStatus(null);
    }

    public void reportSdcardStatus(Boolean available) {
        // Local storage state, reported as the receiver side for most types and as the sender side
        // for "XT Cloud: upload".
        boolean receiverAvailable = StorageUtils.isExternalStorageUsable(context);

        // Example: for "Android: transfer" with available true and usable local storage, two
        // events are sent, labelled sender:yes and receiver:yes.
        switch (getTransferTypeName()) {
            case "Android: transfer":
                // Falls through: Android transfers also track the receiver side.
                trackSdcardAvailable("sender", available);
            case "iOS: transfer":
            case "iCloud: transfer":
            case "XT Cloud: download":
            case "Windows Cloud: transfer":
                trackSdcardAvailable("receiver", receiverAvailable);
                break;
            case "XT Cloud: upload":
                trackSdcardAvailable("sender", receiverAvailable);
                break;
            default:
                // Unmatched names, such as "SD card" or "Unknown: transfer", only log an error.
                TransferLogger.error("Send SDCard Analytics: Case not handled: "
                        + getTransferTypeName());
                break;
        }
    }

    public void logCrashlyticsMessage(String message) {
        if (crashlyticsEnabled && !message.isEmpty()) {
            // Crashlytics throws IllegalStateException before it is initialized; that exception is
            // caught and logged locally instead of reaching the caller.
            try {
                Crashlytics.log(message);
            } catch (IllegalStateException e) {
                TransferLogger.logLocally(Log.WARN,
                        "Fabric/Crashlytics has not yet been initialized.");
            }
        }
    }

    /**
     * Static so that it can be called without an instance; it uses the same guards and fallback as
     * logCrashlyticsMessage.
     */
    public static void logCrashlyticsKeyValue(String key, String message) {
        if (crashlyticsEnabled && !key.isEmpty() && !message.isEmpty()) {
            try {
                Crashlytics.setString(key, message);
            } catch (IllegalStateException e) {
                TransferLogger.logLocally(Log.WARN,
                        "Fabric/Crashlytics has not yet been initialized.");
            }
        }
    }

    /**
     * Null means the state is unknown, so nothing is sent; otherwise the label joins the side and
     * yes or no, for example "receiver:no".
     */
    private void trackSdcardAvailable(String mediaSide, Boolean available) {

        if (available != null) {
            getInstance().trackEvent(getTransferTypeName(), "sdcard available",
                    mediaSide + ":" + (available ? "yes" : "no"));
        }
    }

    /**
     * Plain mutable holder for one queued event; trackEvent and flushPending read its fields
     * directly.
     */
    public static class TrackingEvent {
        public String category;
        public String action;
        public String label;
        public long value;

        public TrackingEvent(String category, String action, String label) {
            this(category, action, label, 0);
        }

        public TrackingEvent(String category, String action, String label, long value) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }
    }

}
