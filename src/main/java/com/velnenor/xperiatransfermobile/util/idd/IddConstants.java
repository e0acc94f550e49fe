/*
 * Defines the vocabulary for the analytics events that IddManager builds and sends: JSON key
 * names, the display strings stored as values, and for each event the array of keys it must carry.
 * Each Event constant ties an event type name to one of the required-key arrays declared further
 * down, plus a flag saying whether missing keys may be filled with a placeholder. The enums'
 * getName or getValue strings, not their constant names, are what end up in the JSON. IddManager
 * writes values into its store under the KEY_ constants and copies out exactly the keys an Event
 * lists.
 */
package com.velnenor.xperiatransfermobile.util.idd;

public class IddConstants {

    /**
     * Status strings are written under KEY_STATUS; IddManager compares the stored text against
     * these names, for example to see whether "Canceled" is already recorded. The enum is
     * package-private, so only code in this package can use it.
     */
    enum Status {
        SUCCESS("Success"),
        FAILED("Failed"),
        CANCELED("Canceled");

        private final String mName;

        Status(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * The value string is what addIddDataAppStartEvent stores under KEY_APP_START_EVENT.
     */
    public enum AppStartEvent {
        FROM_SETTINGS("Settings"),
        FROM_HOME_ICON("Home icon"),
        FROM_XPERIA_COMPANION("Xperia Companion"),
        FROM_INTENT("Intent");

        private final String mEvent;

        AppStartEvent(String event) {
            mEvent = event;
        }

        public String getValue() {
            return mEvent;
        }
    }

    /**
     * The first argument becomes the "type" field of the sent payload, the second is the list of
     * keys copied from the collected data, and the third says whether gaps are tolerated. For
     * example, XTM_APP_STARTED with no entry point stored is still sent, with "Not available" for
     * that key, while XTM_SENDER with any of its five keys missing is not sent at all.
     */
    public enum Event {
        XTM_SENDER("xtm_sender", IddConstants.XTM_REQUIRED_KEYS_SENDER, false),

        XTM_APP_STARTED("xtm_app_started", IddConstants.XTM_REQUIRED_KEYS_APP_STARTED, true),

        XTM_INIT_ON_RECEIVER("xtm_init_on_receiver",
                IddConstants.XTM_REQUIRED_KEYS_INIT_ON_RECEIVER, false),

        XTM_PREPARE_STARTED_ON_RECEIVER("xtm_prepare_started_on_receiver",
                IddConstants.XTM_REQUIRED_KEYS_PREPARE_STARTED_ON_RECEIVER, true),

        XTM_TRANSFER_STARTED_ON_RECEIVER("xtm_transfer_started_on_receiver",
                IddConstants.XTM_REQUIRED_KEYS_TRANSFER_STARTED_ON_RECEIVER, false),

        XTM_TRANSFER_RESULT("xtm_transfer_result",
                IddConstants.XTM_REQUIRED_KEYS_TRANSFER_RESULT, false),

        XTM_HELP_MENU("xtm_help_menu", IddConstants.XTM_REQUIRED_KEYS_HELP_MENU, false),

        XTM_APP_INSTALL_FAILED("xtm_app_install_failed",
                IddConstants.XTM_REQUIRED_KEYS_APP_INSTALL_FAILED, false),

        XTM_ERROR("xtm_error", IddConstants.XTM_REQUIRED_KEYS_ERROR, true);

        private String mName;
        /**
         * Holds a reference to one of the public static arrays below, so it shares that array
         * rather than owning a copy.
         */
        private String[] mKeys;
        private boolean mPartlyPopulated;

        Event(String name, String[] keys, boolean partlyPopulated) {
            mName = name;
            mKeys = keys;
            mPartlyPopulated = partlyPopulated;
        }

        public String getName() {
            return mName;
        }

        /**
         * Returns that same shared array; changing an element would change which key every later
         * send of this event requires.
         */
        public String[] getRequiredKeys() {
            return mKeys;
        }

        /**
         * When true, IddManager puts KEY_VALUE_NOT_AVAILABLE for each missing key; when false, a
         * single missing key stops the event from being sent.
         */
        public boolean isPartlyPopulatedAccepted() {
            return mPartlyPopulated;
        }
    }

    /**
     * Details about critical happenings.
     */
    public enum CriticalTimeActivities {
        /**
         * The name text is what sendIfCritical stores as the error reason when the activity is
         * interrupted during its critical time.
         */
        DEFAULT_SMS_APP("Lost default SMS app"),
        SWIPE_FROM_RECENT("Swiped from recent");

        private final String mName;

        CriticalTimeActivities(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    public enum ErrorTypes {
        /**
         * Each name ends with a colon because createErrorMessageWithContentInfo appends the
         * content's text directly after it, with no separator.
         */
        SENDER_SECRETKEYSPEC_ERROR("Exception in SecretKeySpec on sender:"),
        RECEIVER_SECRETKEYSPEC_ERROR("Exception in SecretKeySpec on receiver:");

        private final String mName;

        ErrorTypes(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    // Keys for JSON data storing
    public static final String KEY_PREVIOUS_DEVICE = "previous_device";
    /**
     * The previous_* keys describe the device the data comes from; getIddData fills all five from
     * Build on the running device, and addIddDataSenderInfo(JSONObject) copies the same five keys
     * into the collected store.
     */
    public static final String KEY_PREVIOUS_MANUFACTURER = "previous_manufacturer";
    public static final String KEY_PREVIOUS_MODEL = "previous_model";
    public static final String KEY_PREVIOUS_PRODUCT = "previous_product";
    public static final String KEY_PREVIOUS_RELEASE = "previous_release";
    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_APP_START_EVENT = "app_start_event";
    public static final String KEY_APP_START_ENTRY_POINT = "app_start_entry_point";
    public static final String KEY_TRANSFER_METHOD = "transfer_method";
    public static final String KEY_CONTENT_TYPES_TRANSFER_RESULT = "content_types_transfer_result";
    public static final String KEY_STATUS = "status";
    public static final String KEY_RECEIVER_MODEL = "receiver_model";
    public static final String KEY_RECEIVER_RELEASE = "receiver_release";
    public static final String KEY_HELP_TOPIC = "help_topic";
    public static final String KEY_ERROR_REASON = "error_reason";
    public static final String KEY_APP_INSTALL_ERROR_CODE = "app_install_error_code";

    /**
     * The int overload of addIddDataAppStartEntryPoint writes the welcome-screen text for entry
     * point 0; the String overload stores whatever text it is given.
     */
    public static final String ENTRY_POINT_WELCOME_SCREEN = "Welcome screen";
    public static final String ENTRY_POINT_XC_BACKUP = "XC backup";
    public static final String ENTRY_POINT_XC_RESTORE = "XC restore";

    /**
     * Placeholder put in place of a missing key, only for events whose partly-populated flag is
     * true.
     */
    public static final String KEY_VALUE_NOT_AVAILABLE = "Not available";

    // Required keys for the different events
    public static final String[] XTM_REQUIRED_KEYS_SENDER = {
            KEY_PREVIOUS_DEVICE
            , KEY_PREVIOUS_MANUFACTURER
            , KEY_PREVIOUS_MODEL
            , KEY_PREVIOUS_PRODUCT
            , KEY_PREVIOUS_RELEASE
    };
    /**
     * Key order in each array is the order IddManager copies keys into the payload. Session id and
     * receiver keys are always present by send time, because sendIddEvent fills them first.
     */
    public static final String[] XTM_REQUIRED_KEYS_APP_STARTED = {
            KEY_SESSION_ID
            , KEY_APP_START_EVENT
            , KEY_APP_START_ENTRY_POINT
            , KEY_RECEIVER_MODEL
            , KEY_RECEIVER_RELEASE
    };
    public static final String[] XTM_REQUIRED_KEYS_INIT_ON_RECEIVER = {
            KEY_SESSION_ID
            , KEY_TRANSFER_METHOD
            , KEY_RECEIVER_MODEL
            , KEY_RECEIVER_RELEASE
    };
    public static final String[] XTM_REQUIRED_KEYS_PREPARE_STARTED_ON_RECEIVER = {
            KEY_SESSION_ID
            , KEY_TRANSFER_METHOD
            , KEY_PREVIOUS_MANUFACTURER
            , KEY_PREVIOUS_MODEL
            , KEY_PREVIOUS_RELEASE
            , KEY_RECEIVER_MODEL
            , KEY_RECEIVER_RELEASE
    };
    /**
     * Same keys as the prepare-started array, but its event does not accept partial data, so any
     * missing previous-device field suppresses it.
     */
    public static final String[] XTM_REQUIRED_KEYS_TRANSFER_STARTED_ON_RECEIVER = {
            KEY_SESSION_ID
            , KEY_TRANSFER_METHOD
            , KEY_PREVIOUS_MANUFACTURER
            , KEY_PREVIOUS_MODEL
            , KEY_PREVIOUS_RELEASE
            , KEY_RECEIVER_MODEL
            , KEY_RECEIVER_RELEASE
    };
    /**
     * The content-result and status keys are set together by addIddDataContentTransferResult; a
     * canceled status alone still leaves the content-result key missing.
     */
    public static final String[] XTM_REQUIRED_KEYS_TRANSFER_RESULT = {
            KEY_SESSION_ID
            , KEY_TRANSFER_METHOD
            , KEY_PREVIOUS_MANUFACTURER
            , KEY_PREVIOUS_MODEL
            , KEY_PREVIOUS_RELEASE
            , KEY_RECEIVER_MODEL
            , KEY_RECEIVER_RELEASE
            , KEY_CONTENT_TYPES_TRANSFER_RESULT
            , KEY_STATUS
    };
    public static final String[] XTM_REQUIRED_KEYS_HELP_MENU = {
            KEY_SESSION_ID
            , KEY_HELP_TOPIC
            , KEY_RECEIVER_MODEL
            , KEY_RECEIVER_RELEASE
    };
    public static final String[] XTM_REQUIRED_KEYS_APP_INSTALL_FAILED = {
            KEY_SESSION_ID
            , KEY_APP_INSTALL_ERROR_CODE
            , KEY_RECEIVER_MODEL
            , KEY_RECEIVER_RELEASE
    };
    /**
     * The error reason is stored just before sending, by sendErrorEvent or sendIfCritical. Because
     * the event accepts partial data, it is sent even when transfer method or previous-device
     * fields are unknown.
     */
    public static final String[] XTM_REQUIRED_KEYS_ERROR = {
            KEY_SESSION_ID
            , KEY_TRANSFER_METHOD
            , KEY_PREVIOUS_MANUFACTURER
            , KEY_PREVIOUS_MODEL
            , KEY_PREVIOUS_RELEASE
            , KEY_RECEIVER_MODEL
            , KEY_RECEIVER_RELEASE
            , KEY_ERROR_REASON
    };

    /*
     * Possible values for transfer method.
     */
    public enum TransferMethod {
        /**
         * Names are stored under KEY_TRANSFER_METHOD; the no-argument addIddTransferMethod stores
         * the PIN entry.
         */
        CLOUD_UPLOAD("Cloud upload"),
        CLOUD_DOWNLOAD("Cloud download"),
        WINDOWS_CLOUD_DOWNLOAD("Windows cloud download"),
        ICLOUD_DOWNLOAD("iCloud download"),
        CABLE("Cable"),
        WIFI("Wi-Fi"),
        PIN("PIN"),
        SD_CARD("SD card"),
        XPERIA_COMPANION_BACKUP("Xperia Companion backup"),
        XPERIA_COMPANION_RESTORE("Xperia Companion restore"),
        NOT_KNOWN("Not known");

        private final String mName;

        TransferMethod(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * Specific manufacturers.
     */
    public enum Company {
        /**
         * Names overwrite the previous-manufacturer value when the source device's own information
         * is not read from a JSON object.
         */
        APPLE("Apple"),
        MICROSOFT("Microsoft");

        private final String mName;

        Company(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * Various type of help topics.
     */
    public enum HelpTopics {
        /**
         * Names are stored under KEY_HELP_TOPIC by addIddDataHelpTopic.
         */
        GENERIC_DESCRIPTION("Generic description"),
        GENERIC_COMPATIBILITY("Generic compatibility"),

        ANDROID_BEFORE_STARTING("Android before starting"),
        ANDROID_CONNECT_BY_WIFI("Android connect by Wi-Fi"),
        ANDROID_TRANSFER_CONTENT("Android transfer content"),

        IOS_BEFORE_STARTING("IOS before starting"),
        IOS_CONNECT_AND_PAIR("IOS connect and pair"),
        IOS_CONNECT_BY_WIFI("IOS connect by Wi-Fi"),
        IOS_COLLECTING_DATA("IOS collecting data"),
        IOS_TRANSFER_CONTENT("IOS transfer content"),

        WP_BEFORE_STARTING("WP before starting"),
        WP_TRANSFER_CONTENT("WP transfer content");

        private final String mName;

        HelpTopics(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }
}
