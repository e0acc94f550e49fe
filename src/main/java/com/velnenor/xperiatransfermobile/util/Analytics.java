package com.velnenor.xperiatransfermobile.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmLog;
import com.velnenor.gagtmhelper.GaGtmSystemSetting;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.ConversationsMetaData;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.IOSContentInformation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Container class for all the event category, action and label strings used
 * when sending events to GA.
 */
public class Analytics {
    public static final String  CATEGORY_APP_START = "App start";

    public static final String  CATEGORY_ANDROID_PIN_PAIRING = "Android: PIN pairing";
    public static final String  CATEGORY_IOS_ICLOUD_SIGN_IN  = "iCloud: sign in";

    // Transfer categories
    public static final String CATEGORY_ANDROID_TRANSFER = "Android: transfer";
    public static final String CATEGORY_UNKNOWN_TRANSFER = "Unknown: transfer";
    public static final String CATEGORY_IOS_TRANSFER = "iOS: transfer";
    public static final String CATEGORY_WINDOWS_CLOUD_TRANSFER = "Windows Cloud: transfer";
    public static final String CATEGORY_IOS_ICLOUD_TRANSFER = "iCloud: transfer";
    public static final String CATEGORY_XTCLOUD_UPLOAD = "XT Cloud: upload";
    public static final String CATEGORY_XTCLOUD_DOWNLOAD = "XT Cloud: download";
    public static final String CATEGORY_SD_CARD = "SD card";
    public static final String CATEGORY_SD_CARD_BACKUP = "SD card: backup";
    public static final String CATEGORY_SD_CARD_RESTORE = "SD card: restore";
    public static final String CATEGORY_COMPUTER_EXTRACTION = "Computer: extraction";

    // Dev
    public static final String CATEGORY_DEV = "Dev";

    // iOS categories
    public static final String CATEGORY_IOS_PAIRING = "iOS: pairing";
    public static final String CATEGORY_IOS_PREPARING = "iOS: preparing";
    public static final String CATEGORY_IOS_FINISHING = "iOS: finishing";

    // Applications categories
    public static final String CATEGORY_APPLICATIONS_EXTRACTION = "Unknown: applications extraction";

    // Permissions categories
    public static final String CATEGORY_PERMISSIONS_FIRST_REQUEST = "PermissionRequest: First";
    public static final String CATEGORY_PERMISSIONS_SECOND_REQUEST = "PermissionRequest: Second";

    // Actions
    public static final String ACTION_LEARN_MORE = "learn more";
    public static final String ACTION_STATUS = "status";
    public static final String ACTION_PIM_SIZE = "pim size";
    public static final String ACTION_PIM_COUNT = "pim count";
    public static final String ACTION_CONTENT_SIZE = "content size";
    public static final String ACTION_CONTENT_COUNT = "content count";
    public static final String ACTION_DELETE_CONTENT_FROM_MODE = "transfer mode delete content";
    public static final String ACTION_DELETE_CONTENT_FROM_COMPLETED = "transfer completed delete content";
    public static final String ACTION_SDCARD_AVAILABLE = "sdcard available";
    public static final String ACTION_METHOD_USED = "method used";
    public static final String ACTION_EXTRACTION_CANCELED = "extraction canceled";
    public static final String ACTION_TIMER = "timer";
    public static final String ACTION_APP_PICKER = "application picker";
    public static final String ACTION_XTCLOUD_WIFI_IS_REQURIED = "wifi is required";
    public static final String ACTION_BACKUP = "backup";
    public static final String ACTION_ICLOUD_TWO_STEP_IS_USED = "two step verification used";
    public static final String ACTION_COUNTER = "counter";
    public static final String ACTION_EXCEPTION = "exception";
    public static final String ACTION_WARNING = "warning";
    public static final String ACTION_TRANSFER = "transfer";
    public static final String ACTION_UPDATE_NEEDED = "update needed";

    // Labels
    public static final String LABEL_INCOMPLETE_BACKUP = "incomplete backup";
    public static final String LABEL_UNKNOWN_ERROR = "unknown error";
    public static final String LABEL_LOW_BATTERY_SHOWN = "low battery shown";
    public static final String LABEL_OK = "ok";
    public static final String LABEL_DECLINED = "declined";
    public static final String LABEL_CANCELLED = "cancelled";
    public static final String LABEL_ACCOUNT_DISABLED = "account disabled";
    public static final String LABEL_VERIFICATION_CODE_LIMIT = "verification code limit";
    public static final String LABEL_ALARMS = "alarms";
    public static final String LABEL_HOME = "home";
    public static final String LABEL_SETTINGS = "settings";
    public static final String LABEL_APPLICATIONS = "applications";
    public static final String LABEL_EMAIL_ACCOUNTS = "email accounts";
    public static final String LABEL_WIFI_NETWORKS = "wifi networks";
    public static final String LABEL_PHOTOS = "photos";
    public static final String LABEL_MUSIC = "music";
    public static final String LABEL_VIDEO = "video";
    public static final String LABEL_DOCUMENTS = "documents";
    public static final String LABEL_CONVERSATIONS = "conversations";
    public static final String LABEL_CALL_LOG = "call log";
    public static final String LABEL_CONTACTS = "contacts";
    public static final String LABEL_CALENDAR = "calendar";
    public static final String LABEL_SMS = "sms";
    public static final String LABEL_MMS = "mms";
    public static final String LABEL_USB = "usb";
    public static final String LABEL_WIFI = "wifi";
    public static final String LABEL_MOBILE_DATA = "mobile data";
    public static final String LABEL_LOW_MEMORY = "low memory";
    public static final String LABEL_UPLOAD_FAILED = "upload failed";
    public static final String LABEL_NBR_OF_TRANSFERS = "number of transfers";
    public static final String LABEL_SDCARD = "sdcard";
    public static final String LABEL_YES = "yes";
    public static final String LABEL_NO = "no";
    public static final String LABEL_SENDER = "sender";
    public static final String LABEL_RECEIVER = "receiver";
    public static final String LABEL_SIZE = "size";
    public static final String LABEL_TOO_MANY_REQUESTS = "too many requests";
    public static final String LABEL_USER_PAUSE = "user pause";
    public static final String LABEL_USER_RESUME = "user resume";
    public static final String LABEL_TIME = "time";
    public static final String LABEL_NOT_PRE_LOADED = "not pre-loaded";
    public static final String LABEL_PRE_LOADED = "pre-loaded";
    public static final String LABEL_NO_INTERNET = "no internet";
    public static final String LABEL_NO_WIFI = "no wifi";
    public static final String LABEL_FAILED = "failed";
    public static final String LABEL_FORCED_PAUSE = "forced pause";
    public static final String LABEL_FORCED_RESUME = "forced resume";
    public static final String LABEL_NO_DEVICES = "no devices";
    public static final String LABEL_STARTED = "started";
    public static final String LABEL_ACCEPTED = "accepted";
    public static final String LABEL_DENIED = "denied";
    public static final String LABEL_GRANTED = "granted";

    // Dimension keys
    public static final String FABRIC_KEY_SENDER_OR_RECEIVER = "Sender_Or_Receiver";
    public static final String FABRIC_KEY_TRANSFER_TYPE = "Transfer_Type";
    public static final String GTM_KEY_DEVICE_SENDER_BUILD_ID = "gagtm-senderDeviceBuildId";
    public static final String GTM_KEY_DEVICE_SENDER_BUILD_MODEL = "gagtm-senderDeviceBuildModel";

    private static final String FABRIC_KEY_SENDER_MODEL = "Sender_Model";
    private static final String FABRIC_KEY_SENDER_BUILD_ID = "Sender_Build_Id";
    private static final String FABRIC_KEY_CRASHING_BUILD_TYPE = "Crashing_Build_Type";
    private static final String FABRIC_KEY_CRASHING_BUILD_ID = "Crashing_Build_Id";
    private static final String FABRIC_KEY_CRASHING_MODEL = "Crashing_Model";
    private static final String GTM_KEY_CRASHLYTICS_ENABLED = "crashlyticsEnabled";

    // Logs
    public static final String LABEL_MISSING_CONTENT_INFORMATION
            = "IOSContentInformation is missing for files successfully downloaded.";

    public static final String LABEL_CLOUD_UPLOAD_MISSING_LISTENER
            = "CloudUploadController.onTransferFailed() Missing listener";

    public static final String LABEL_GET_DATA_SOCKET_FAILED
            = "ReceiverService.connectClient() DataStreamSocket is null";

    public static final String LABEL_MUSIC_PARSE_FAILED
            = "MusicParser().parseFromDb() SQLiteDatabaseCorruptException was thrown";

    public static final String LABEL_HOUSE_ARREST_DIR_DEPTH
            = "HouseArrest.parseDirectory() Directory depth reached";

    /**
     * Controls GaGtm and TagManager verbose logging in loadGtmContainer().
     */
    private static final boolean DEBUG = false;

    /**
     * Passed to GaGtmUtils.init() as the container load timeout.
     */
    private static final int CONTAINER_LOAD_TIMEOUT = 2;

    private static boolean sIsSessionEnabled = false;
    /**
     * Reporting is on by default; setGoogleAnalyticsReportingEnabled(false) blocks prepare() and
     * loadGtmContainer().
     */
    private static boolean sIsReportingEnabled = true;
    private static boolean sIsStarted = false;
    private static boolean sIsSomcGaEnabled = false;
    static boolean sIsContainerLoaded = false;
    static boolean sIsCrashlyticsEnabled = false;
    private static String sPreviousScreen;
    private static Activity sStartSessionActivity;
    private static Analytics sInstance;
    Context mContext;
    /**
     * Copy-on-write lists let the flush loops iterate while events or screens are being added.
     */
    private CopyOnWriteArrayList<Event> mQueuedEvents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<String> mQueuedScreens = new CopyOnWriteArrayList<>();

    private Analytics() {}

    /**
     * Returns the only instance of this class.
     * @return Analytics instance
     */
    public static Analytics getInstance() {
        // Lazily created and not synchronized. All state flags are static, so they are shared
        // regardless of instance.
        if (sInstance == null) {
            sInstance = new Analytics();
        }
        return sInstance;
    }

    /**
     * Returns true only if the device is not sender only and
     * SOMC Google Analytics is enabled.
     * @return boolean, true if Google Analytics reporting is enabled
     */
    public static boolean isEnabled() {
        // Sender-only devices never report, whatever the system setting says.
        return !DeviceManager.isSenderOnly() && sIsSomcGaEnabled;
    }

    /**
     * Returns true if Google Analytics reporting
     * has been started.
     * @return boolean, true if Google Analytics reporting is started
     */
    public boolean isStarted() {
        // All four flags must hold. sIsStarted is set only by prepare(), and the session flag only
        // between startSession() and stopSession().
        return isEnabled() && sIsReportingEnabled && sIsSessionEnabled && sIsStarted;
    }

    /**
     * Stores the application context and reads whether
     * SOMC Google Analytics is enabled.
     * @param context
     */
    public void initialize(@NonNull Context context) {
        // The application context is stored so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
        sIsSomcGaEnabled = GaGtmSystemSetting.isSomcGaEnabled(mContext);
    }

    /**
     * Starts Google Analytics reporting for the pending session activity
     * and sends all items queued up so far.
     */
    public void prepare() {
        // Runs only after initialize(), a successful loadGtmContainer() callback and a
        // startSession() that left an activity pending. Missing any of these makes this call a
        // silent no-op; call it again once they hold.
        if (DeviceManager.isSenderOnly() || !sIsSessionEnabled || !sIsReportingEnabled || sStartSessionActivity == null) {
            return;
        }
        if (mContext == null) {
            TransferLog.e("Context was null, maybe you forgot to call initialize()");
            return;
        }

        if (!sIsContainerLoaded) {
            TransferLog.e("GTM container was not loaded, maybe you forgot to call loadGtmContainer()");
            return;
        }

        // Set before flushing, because sendQueuedItems() returns early unless isStarted() is true.
        // sIsStarted is never reset here, so later sessions skip the queue path in setScreen().
        sIsStarted = true;
        GoogleAnalytics.getInstance(mContext).reportActivityStart(sStartSessionActivity);
        sendQueuedItems();
        // Cleared so that a second prepare() call returns at the first guard instead of reporting
        // the same activity start again.
        sStartSessionActivity = null;
    }

    /**
     * Enables or disables Google Analytics reporting. (Is enabled by default)
     *
     * @param enabled true to enable, false to disable
     */
    public void setGoogleAnalyticsReportingEnabled(boolean enabled) {
        sIsReportingEnabled = enabled;
    }

    /**
     * Load the GTM container.
     */
    public void loadGtmContainer() {
        // With reporting or SOMC GA disabled the container never loads, so prepare() can never
        // start reporting. initialize() must come first because mContext is used below.
        if (!sIsReportingEnabled || !sIsSomcGaEnabled) {
            return;
        }

        // ENABLE STRICTMODE
        StrictMode.enableDefaults();

        // GAGTM debug messages
        GaGtmLog.enable(DEBUG);

        TagManager.getInstance(mContext).setVerboseLoggingEnabled(DEBUG);

        // ENABLE EXCEPTION PARSING
        GaGtmExceptionParser.enableExceptionParsing(mContext);

        // Loading is asynchronous. sIsContainerLoaded stays false until the listener reports
        // success, and prepare() refuses to start until then.
        GaGtmUtils.getInstance().init(mContext, PropertiesUtil.getInstance().getProperty("property_9", mContext), R.raw.gtm_default_container, true, CONTAINER_LOAD_TIMEOUT, new GaGtmUtils.OnContainerLoadedListener() {
            @Override
            public void onContainerLoaded(boolean success) {
                TransferLog.d("Container loaded success=" + success);
                if (success) {
                    sIsContainerLoaded = true;

                    ContainerHolder holder = GaGtmUtils.getInstance().getContainerHolder();
                    // A successful load with no holder leaves Crashlytics disabled, but the
                    // container still counts as loaded.
                    if (holder != null) {
                        Container container = holder.getContainer();

                        if (container != null) {
                            long crashlyticsEnabled = container.getLong(GTM_KEY_CRASHLYTICS_ENABLED);
                            // Only the exact value 1 turns Crashlytics on; any other number leaves
                            // it off.
                            sIsCrashlyticsEnabled = crashlyticsEnabled == 1;

                            if (sIsCrashlyticsEnabled) {
                                // Crashlytics is enabled and the flag is set before the keys are
                                // sent, since sendCustomKey() returns early without the flag.
                                SomcFabric.enableWrappedCrashlytics(mContext);

                                sendCustomKey(FABRIC_KEY_CRASHING_MODEL, Build.MODEL);
                                sendCustomKey(FABRIC_KEY_CRASHING_BUILD_ID, Build.ID);
                                sendCustomKey(FABRIC_KEY_CRASHING_BUILD_TYPE, Build.TYPE);
                            } else {
                                sIsCrashlyticsEnabled = false;
                            }
                        } else {
                            TransferLog.e("Failed to get valid container.");
                        }
                    }

                } else {
                    TransferLog.e("failure loading container");
                }
            }
        });
    }

    private int getTransferType() {
        return XTPreferences.getTransferType(mContext);
    }

    /**
     * Get current transfer category
     * @return the category matching the stored transfer type
     */
    public String getTransferCategory() {
        String result;
        // Type 7 and any unlisted value map to CATEGORY_UNKNOWN_TRANSFER.
        switch(getTransferType()) {
            case XTConstants.TRANSFER_TYPE_IOS:
                result = CATEGORY_IOS_TRANSFER;
                break;
            case XTConstants.TRANSFER_TYPE_ANDROID:
                result = CATEGORY_ANDROID_TRANSFER;
                break;
            case XTConstants.TRANSFER_TYPE_WINDOWS:
                result = CATEGORY_WINDOWS_CLOUD_TRANSFER;
                break;
            case XTConstants.TRANSFER_TYPE_ICLOUD:
                result = CATEGORY_IOS_ICLOUD_TRANSFER;
                break;
            case XTConstants.TRANSFER_TYPE_XTCLOUD_UPLOAD:
                result = CATEGORY_XTCLOUD_UPLOAD;
                break;
            case XTConstants.TRANSFER_TYPE_XTCLOUD_DOWNLOAD:
                result = CATEGORY_XTCLOUD_DOWNLOAD;
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD:
                result = CATEGORY_SD_CARD;
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD_BACKUP:
                result = CATEGORY_SD_CARD_BACKUP;
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD_RESTORE:
                result = CATEGORY_SD_CARD_RESTORE;
                break;
            default:
                result = CATEGORY_UNKNOWN_TRANSFER;
                break;
        }
        return result;
    }

    /**
     * Starts a Google Analytics session. If reporting is not started yet,
     * the activity is kept until prepare() is called. This should be called when the
     * application visibility changes to visible.
     * @param startActivity
     */
    public synchronized void startSession(Activity startActivity) {
        if (isStarted()) {
            if (mContext == null) {
                TransferLog.e("Context was null, maybe you forgot to call initialize()");
                return;
            }
            GoogleAnalytics.getInstance(mContext).reportActivityStart(startActivity);
        } else {
            // Only the most recent activity is kept. After stopSession() the session flag is
            // false, so the next startSession() always lands here and needs prepare() before GA
            // sees it.
            sStartSessionActivity = startActivity;
        }

        // Set after the isStarted() check, so the first call in a session never reports directly.
        sIsSessionEnabled = true;
    }

    /**
     * Stops the Google Analytics session. This should be called when the
     * application visibility changes to invisible.
     */
    public synchronized void stopSession(Activity stopActivity) {
        if (isStarted()) {
            if (mContext == null) {
                TransferLog.e("Context was null, maybe you forgot to call initialize()");
                return;
            }
            // Flushed before reportActivityStop so queued items are attributed to the session
            // being stopped.
            sendQueuedItems();
            GoogleAnalytics.getInstance(mContext).reportActivityStop(stopActivity);
        }

        // Dropped so that a later prepare() cannot start an activity that has already gone
        // invisible.
        sStartSessionActivity = null;
        sIsSessionEnabled = false;
    }

    /**
     * Sets the current screen being viewed.
     * Will not send anything if the screen name is the same as the last call.
     *
     * @param screenName    The name of the screen to view.
     */

    public synchronized void setScreen(String screenName) {
        // screenName must be non-null once reporting has started. Only consecutive repeats are
        // suppressed: A, B, A sends three views.
        if (isStarted() && !screenName.equals(sPreviousScreen)) {
            GaGtmUtils.getInstance().pushAppView(screenName);
            sPreviousScreen = screenName;
        } else if (!sIsStarted) {
            mQueuedScreens.add(screenName);
        }
    }

    /**
     * Sends a custom dimension.
     *
     * @param  key  A custom dimension key
     * @param  value  A custom dimension value
     */
    public void sendCustomDimension(String key, String value) {
        // key and value must be non-null whenever GA reporting or Crashlytics is enabled, because
        // isEmpty() is called on them.
        if (isStarted() && !value.isEmpty() && !key.isEmpty()) {
            GaGtmUtils.getInstance().pushToDataLayer(
                    DataLayer.mapOf(
                            key, value
                    )
            );
        }

        if (!sIsCrashlyticsEnabled || value.isEmpty() || key.isEmpty()) {
            return;
        }

        // Only the sender model and build id are copied to Crashlytics, under their Fabric key
        // names. Other keys go to the data layer only.
        switch(key) {
            case GTM_KEY_DEVICE_SENDER_BUILD_MODEL:
                sendCustomKey(FABRIC_KEY_SENDER_MODEL, value);
                break;

            case GTM_KEY_DEVICE_SENDER_BUILD_ID:
                sendCustomKey(FABRIC_KEY_SENDER_BUILD_ID, value);
                break;
        }
    }

    /**
     * Sends an event to Google Analytics.
     *
     * @param category   The category of this event
     * @param action     The action for this event
     * @param label      The label of this event
     */
    public void sendEvent(String category, String action, String label) {
        sendEvent(category, action, label, 0);
    }

    /**
     * Sends an event to Google Analytics.
     *
     * @param category  The category of this event
     * @param action    The action for this event
     * @param label     The label of this event
     * @param value     A value associated with this event
     */
    public void sendEvent(String category, String action, String label, long value) {
        // Events sent before reporting has started are dropped, not queued; use queueEvent() for
        // those. Negative values and null or empty category, action or label are also dropped
        // silently.
        if (isStarted() && !TextUtils.isEmpty(category) && !TextUtils.isEmpty(action) && !TextUtils.isEmpty(label) && value > -1) {
            if (sIsContainerLoaded) {
                GaGtmUtils.getInstance().pushEvent(category, action, label, value);
            } else {
                queueEvent(category, action, label, value);
            }
        }
    }

    /**
     * Sends an event to Google Analytics.
     *
     * @param event The event to be sent.
     */
    public void sendEvent(Event event) {
        // event must be non-null; its fields go through the same checks as the four-argument
        // overload.
        sendEvent(event.category, event.action, event.label, event.value);
    }

    /**
     * Will queue up the event to be sent when Google Analytics reporting is started.
     *
     * @param category   The category of this event
     * @param action     The action for this event
     * @param label      The label of this event
     */
    public void queueEvent(String category, String action, String label) {
        queueEvent(category, action, label, 0L);
    }

    /**
     * Will queue up the event to be sent when Google Analytics reporting is started.
     *
     * @param category  The category of this event
     * @param action    The action for this event
     * @param label     The label of this event
     * @param value     A value associated with this event
     */
    public void queueEvent(String category, String action, String label, long value) {
        // No validation here; the event is checked when it is flushed through sendEvent(). The
        // queue grows until it is flushed or cleared.
        mQueuedEvents.add(new Event(category, action, label, value));
    }

    private void sendQueuedItems() {
        if (!isStarted()) {
            return;
        }

        // CopyOnWriteArrayList iterates over a snapshot, so a sendEvent() that queues again while
        // this loop runs cannot throw ConcurrentModificationException.
        for (Event event : mQueuedEvents) {
            sendEvent(event.category, event.action, event.label, event.value);
        }

        // Screens are replayed after events. setScreen() collapses consecutive duplicates, so
        // queue [A, A, B] sends A then B.
        for (String screen : mQueuedScreens) {
            setScreen(screen);
        }

        clearQueuedItems();
    }

    /**
     * Clear all queued items
     */
    public void clearQueuedItems() {
        mQueuedEvents.clear();
        mQueuedScreens.clear();
    }


    /**
     * Send informational data about iOS Transfers.
     * Categorize the information to get a better view in Google Analytics.
     * @param iosContentInformation
     */
    public void sendIOSContentInformationData(List<IOSContentInformation> iosContentInformation) {
        for (IOSContentInformation iosCI: iosContentInformation) {
            // Content types without a case here send nothing.
            switch (iosCI.getContentType()) {
                case CONTACTS:
                    sendPimAnalyticsData(LABEL_CONTACTS, iosCI.getSize(), iosCI.getCount());
                    break;
                case CALL_LOG:
                    sendPimAnalyticsData(LABEL_CALL_LOG, iosCI.getSize(), iosCI.getCount());
                    break;
                case CONVERSATIONS:
                    sendConversationsAnalyticsData(iosCI.getSize(), iosCI.getCount(),
                                                   iosCI.getSmsCount(), iosCI.getMmsCount());
                    break;
                case CALENDAR:
                    sendPimAnalyticsData(LABEL_CALENDAR, iosCI.getSize(), iosCI.getCount());
                    break;
                case DOCUMENTS:
                    sendContentAnalyticsData(LABEL_DOCUMENTS, iosCI.getSize(), iosCI.getCount());
                    break;
                case VIDEO:
                    sendContentAnalyticsData(LABEL_VIDEO, iosCI.getSize(), iosCI.getCount());
                    break;
                case MUSIC:
                    sendContentAnalyticsData(LABEL_MUSIC, iosCI.getSize(), iosCI.getCount());
                    break;
                case PHOTOS:
                    sendContentAnalyticsData(LABEL_PHOTOS, iosCI.getSize(), iosCI.getCount());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For every transferable content, send informational data about it.
     * Categorize the information to get a better view in Google Analytics.
     * @param contentInformations
     */
    public void sendContentInformationData(List<ContentInformation> contentInformations) {
        for (ContentInformation ci : contentInformations) {
            // Unselected or non-transferable content is skipped entirely, so zero-sized entries
            // for it are never sent.
            if (!ci.isSelectedAndTransferable()) {
                continue;
            }

            switch (ci.getContentType()) {
                case CONTACTS:
                    sendPimAnalyticsData(LABEL_CONTACTS, ci.getTotalFileSize(),
                                         ci.getFileCount());
                    break;
                case CALL_LOG:
                    sendPimAnalyticsData(LABEL_CALL_LOG, ci.getTotalFileSize(), ci.getFileCount());
                    break;
                case CONVERSATIONS:
                    // Assumes conversation metadata is a ConversationsMetaData; any other type
                    // throws ClassCastException.
                    sendConversationsAnalyticsData(ci.getTotalFileSize(), ci.getFileCount(),
                            ((ConversationsMetaData) ci.getMetaData()).getSmsCount(),
                            ((ConversationsMetaData) ci.getMetaData()).getMmsCount());
                    break;
                case CALENDAR:
                    sendPimAnalyticsData(LABEL_CALENDAR, ci.getTotalFileSize(), ci.getFileCount());
                    break;
                case DOCUMENTS:
                    sendContentAnalyticsData(LABEL_DOCUMENTS, ci.getTotalFileSize(), ci.getFileCount());
                    break;
                case VIDEO:
                    sendContentAnalyticsData(LABEL_VIDEO, ci.getTotalFileSize(), ci.getFileCount());
                    break;
                case MUSIC:
                    sendContentAnalyticsData(LABEL_MUSIC, ci.getTotalFileSize(), ci.getFileCount());
                    break;
                case PHOTOS:
                    sendContentAnalyticsData(LABEL_PHOTOS, ci.getTotalFileSize(), ci.getFileCount());
                    break;
                case SETTINGS:
                    sendContentAnalyticsData(LABEL_SETTINGS, ci.getTotalFileSize(), ci.getFileCount());
                    break;
                case EMAIL_ACCOUNTS:
                    sendContentAnalyticsData(LABEL_EMAIL_ACCOUNTS, ci.getTotalFileSize(), ci.getFileCount());
                    break;
                case WIFI_NETWORKS:
                    sendContentAnalyticsData(LABEL_WIFI_NETWORKS, ci.getTotalFileSize(), ci.getFileCount());
                    break;
                case APPLICATION_DATA:
                    sendContentAnalyticsData(LABEL_APPLICATIONS, ci.getTotalFileSize(), ci.getFileCount());
                    break;
                case HOME_SCREEN_LAYOUT:
                    sendContentAnalyticsData(LABEL_HOME, ci.getTotalFileSize(), ci.getFileCount());
                    break;
                case ALARMS:
                    sendContentAnalyticsData(LABEL_ALARMS, ci.getTotalFileSize(), ci.getFileCount());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Send completed status for the transfer
     * @param isCancelled
     * @param size
     */
    public void sendTransferCompletedDataToAnalytics(boolean isCancelled, long size) {
        // A cancelled transfer reports only its status; the size event is sent only on success.
        if (isCancelled) {
            getInstance().sendEvent(getTransferCategory(), ACTION_STATUS, LABEL_CANCELLED);
        } else {
            getInstance().sendEvent(getTransferCategory(), ACTION_STATUS, LABEL_OK);
            getInstance().sendEvent(getTransferCategory(), ACTION_BACKUP, LABEL_SIZE, size);
        }
    }

    /**
     * Send size and number of pim categories which has been
     * transferred from sender to receiver
     * @param contentType
     * @param size
     * @param count
     */
    public void sendPimAnalyticsData(String contentType, long size, long count) {
        getInstance().sendEvent(getTransferCategory(), ACTION_PIM_SIZE, contentType, size);
        getInstance().sendEvent(getTransferCategory(), ACTION_PIM_COUNT, contentType, count);
    }


    /**
     * Send size and number of content categories which has been
     * transferred from sender to receiver
     * @param contentType
     * @param size
     * @param count
     */
    public void sendContentAnalyticsData(String contentType, long size, long count) {
        getInstance().sendEvent(getTransferCategory(), ACTION_CONTENT_SIZE, contentType, size);
        getInstance().sendEvent(getTransferCategory(), ACTION_CONTENT_COUNT, contentType, count);
    }

    /**
     * Send size and number of conversations, sms and mms,
     * which has been transferred from sender to receiver
     * @param size
     * @param count
     * @param smsCount
     * @param mmsCount
     */
    public void sendConversationsAnalyticsData(long size, long count, long smsCount, long mmsCount) {
        getInstance().sendEvent(getTransferCategory(), ACTION_PIM_SIZE, LABEL_CONVERSATIONS, size);
        getInstance().sendEvent(getTransferCategory(), ACTION_PIM_COUNT, LABEL_CONVERSATIONS, count);
        // SMS and MMS counts are reported as PIM counts with their own labels, next to the total
        // conversation count.
        getInstance().sendEvent(getTransferCategory(), ACTION_PIM_COUNT, LABEL_SMS, smsCount);
        getInstance().sendEvent(getTransferCategory(), ACTION_PIM_COUNT, LABEL_MMS, mmsCount);
    }

    /**
     * Send information from direct transfer about applications that cannot be transferred
     * @param model
     * @param packageName
     * @param size
     */
    public void sendApplicationsExtractionCanceled(String model, String packageName, long size) {
        // The prefix keeps the label non-empty, so an empty model still sends "Model: ", and a
        // null one becomes "Model: null".
        getInstance().sendEvent(CATEGORY_APPLICATIONS_EXTRACTION,
                                ACTION_EXTRACTION_CANCELED, "Model: " + model);
        // The size goes only with the package event; the model event uses value 0.
        getInstance().sendEvent(CATEGORY_APPLICATIONS_EXTRACTION,
                                ACTION_EXTRACTION_CANCELED, "Package: " + packageName, size);
    }

    /**
     * Send data regarding how long a transfer has taken.
     *
     * @param timeInMs  time taken for transfer
     */
    public void sendAnalyticsTimerData(long timeInMs) {
        getInstance().sendEvent(getTransferCategory(), ACTION_TIMER, LABEL_TIME, timeInMs);
    }

    /**
     * Send data related to usage of SD card storage, on the sender side and receiver side
     */
    public void sendSDCardAnalytics() {
        // With no sender information, an Android transfer reports only the receiver side.
        sendSDCardAnalytics(null);
    }

    public void sendSDCardAnalytics(Boolean isSenderSdCardAvailable) {

        boolean isSDCardAvailable = StorageUtils.isExternalStorageUsable(mContext);

        // Uses the category, not the raw transfer type, so it must stay in step with
        // getTransferCategory().
        switch(getTransferCategory()) {
            case Analytics.CATEGORY_ANDROID_TRANSFER:
                // Android transfers report both the sender and the receiver side
                sendSDCardAnalytics(LABEL_SENDER, isSenderSdCardAvailable);
            case Analytics.CATEGORY_IOS_TRANSFER:
            case Analytics.CATEGORY_IOS_ICLOUD_TRANSFER:
            case Analytics.CATEGORY_XTCLOUD_DOWNLOAD:
            case Analytics.CATEGORY_WINDOWS_CLOUD_TRANSFER:
                sendSDCardAnalytics(LABEL_RECEIVER, isSDCardAvailable);
                break;
            case Analytics.CATEGORY_XTCLOUD_UPLOAD:
                // For an upload this device is the sender, so its own card is reported under the
                // sender role.
                sendSDCardAnalytics(LABEL_SENDER, isSDCardAvailable);
                break;
            // SD card categories and unknown transfers are not reported, only logged.
            default:
                TransferLog.e("Send SDCard Analytics: Case not handled: "
                        + getTransferCategory());
                break;
        }
    }

    /**
     * To be used to send a log message to Crashlytics.
     * @param message
     */
    public void sendCustomLog(String message) {
        // message must be non-null when Crashlytics is enabled. The IllegalStateException means
        // Crashlytics is not initialized yet; the log is dropped with a warning.
        if (!sIsCrashlyticsEnabled || message.isEmpty()) {
            return;
        }
        try {
            Crashlytics.log(message);
        } catch (IllegalStateException outdatedCrashlyticsDependencyException) {
            TransferLog.secureLog(
                    Log.WARN, "Fabric/Crashlytics has not yet been initialized.");
        }
    }

    /**
     * To be used to send custom key with Crashlytics reports.
     * @param key
     * @param value
     */
    public static void sendCustomKey(String key, String value) {
        // Static so it can be called from the container callback. key and value must be non-null
        // when Crashlytics is enabled.
        if (!sIsCrashlyticsEnabled || key.isEmpty() || value.isEmpty()) {
            return;
        }
        try {
            Crashlytics.setString(key, value);
        } catch (IllegalStateException outdatedCrashlyticsDependencyException) {
            TransferLog.secureLog(
                    Log.WARN, "Fabric/Crashlytics has not yet been initialized.");
        }
    }

    /**
     * Send data related to usage of SD card storage, on the sender side or receiver side
     * @param role
     * @param isSDCardAvailable
     */
    private void sendSDCardAnalytics(String role, Boolean isSDCardAvailable) {
        // A null Boolean means the state is unknown and nothing is sent. Otherwise the label is
        // e.g. "sender:yes" or "receiver:no".
        if (isSDCardAvailable != null) {
            getInstance().sendEvent(getTransferCategory(), ACTION_SDCARD_AVAILABLE,
                    role + ":" + (isSDCardAvailable ? LABEL_YES : LABEL_NO));
        }
    }

    public static class Event {
        public String category;
        public String action;
        public String label;
        public long   value;

        public Event(String category, String action, String label) {
            // Events built without a value carry 0, which passes the value > -1 check in
            // sendEvent().
            this(category, action, label, 0);
        }

        public Event(String category, String action, String label, long value) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }
    }
}
