/*
 * Defines the fixed vocabulary for Idd events. Enums carry the readable text that gets stored as a
 * value, and string arrays list the JSON keys that each event must carry. Each IddEvent constant
 * binds an event name to one of those key arrays and to an optional flag. IddReporter reads the
 * listed keys from its accumulated session data to build a payload. The other enums supply the
 * text written under keys such as error_reason, help_topic, transfer_method,
 * previous_manufacturer, status and app_start_event.
 */
package com.velnenor.xperiatransfermobile.util.idd;

public class IddEventKeys {

    /**
     * Message prefixes for key-spec failures; formatSecretKeyError appends the content type after
     * the trailing colon.
     */
    public static enum SecretKeyError {
        SENDER_SECRETKEYSPEC_ERROR("Exception in SecretKeySpec on sender:"),
        RECEIVER_SECRETKEYSPEC_ERROR("Exception in SecretKeySpec on receiver:");

        private final String message;

        private SecretKeyError(String errorMessage) {
            this.message = errorMessage;
        }
        public String getMessage() {
            return message;
        }
    }

    /**
     * Interruptions tracked as critical times; getMessage is the text reported as error_reason
     * when this type is reported while its state is active.
     */
    public static enum InterruptType {
        DEFAULT_SMS_APP("Lost default SMS app"),
        SWIPE_FROM_RECENT("Swiped from recent");

        private final String message;

        private InterruptType(String errorMessage) {
            this.message = errorMessage;
        }
        public String getMessage() {
            return message;
        }
    }

    /**
     * Each constant's message becomes the help_topic value, which the help menu event requires
     * before it can be sent.
     */
    public static enum HelpTopic {
        GENERIC_DESCRIPTION ("Generic description"),
        GENERIC_COMPATIBILITY ("Generic compatibility"),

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


        private final String message;

        private HelpTopic(String helpTopicName) {
            this.message = helpTopicName;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Only two makers are listed here; other manufacturers reach previous_manufacturer as raw
     * values copied from pairing data by storePreviousDevice.
     */
    public static enum Manufacturer {
        APPLE("Apple"), MICROSOFT("Microsoft");

        private final String message;

        private Manufacturer(String manufacturerName) {
            this.message = manufacturerName;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * The message text, not the constant name, is what gets stored under transfer_method; for
     * example, WIFI is stored as "Wi-Fi".
     */
    public static enum TransferMethod {
        CLOUD_UPLOAD("Cloud upload"), CLOUD_DOWNLOAD("Cloud download"),
        WINDOWS_CLOUD_DOWNLOAD("Windows cloud download"), ICLOUD_DOWNLOAD("iCloud download"),
        CABLE("Cable"), WIFI("Wi-Fi"), PIN("PIN"), SD_CARD("SD card"),
        XPERIA_COMPANION_BACKUP("Xperia Companion backup"), XPERIA_COMPANION_RESTORE("Xperia Companion restore"),
        NOT_KNOWN("Not known");

        private final String message;

        private TransferMethod(String methodName) {
            this.message = methodName;
        }
        public String getMessage() {
            return message;
        }
    }

    /**
     * Package-private, so only this package can name these values. CANCELED is the one stored
     * status that a later failed result leaves in place without logging a warning.
     */
    static enum TransferStatus {
        SUCCESS("Success"), FAILED("Failed"), CANCELED("Canceled");

        private final String message;

        private TransferStatus(String statusName) {
            this.message = statusName;
        }
        public String getMessage() {
            return message;
        }
    }

    /**
     * The message is stored under app_start_event, which the app-started event reads.
     */
    public static enum AppStartSource {
        FROM_SETTINGS("Settings"), FROM_HOME_ICON("Home icon"), FROM_XPERIA_COMPANION("Xperia Companion"),
        FROM_INTENT("Intent");

        private final String message;

        private AppStartSource(String sourceName) {
            this.message = sourceName;
        }
        public String getMessage() {
            return message;
        }
    }

    /**
     * Pairs each event name with its required keys and with whether missing keys may be filled
     * with a placeholder; when optional is false, a single absent key stops the whole event from
     * being sent.
     */
    public static enum IddEvent {
        XTM_SENDER("xtm_sender", previousDeviceKeys, false),
        XTM_APP_STARTED("xtm_app_started", appStartKeys, true),
        XTM_INIT_ON_RECEIVER("xtm_init_on_receiver", receiverInitKeys, false),
        XTM_PREPARE_STARTED_ON_RECEIVER("xtm_prepare_started_on_receiver", prepareStartedKeys, true),
        XTM_TRANSFER_STARTED_ON_RECEIVER("xtm_transfer_started_on_receiver", transferStartedKeys, false),
        XTM_TRANSFER_RESULT("xtm_transfer_result", transferResultKeys, false),
        XTM_HELP_MENU("xtm_help_menu", helpMenuKeys, false),
        XTM_APP_INSTALL_FAILED("xtm_app_install_failed", appInstallFailedKeys, false),
        XTM_ERROR("xtm_error", errorKeys, true);

        private String eventName;
        private String[] keys;
        /**
         * True only for XTM_APP_STARTED, XTM_PREPARE_STARTED_ON_RECEIVER and XTM_ERROR.
         */
        private boolean optional;

        private IddEvent(String name, String[] keyStrings, boolean optionalEvent) {
            this.eventName = name;
            this.keys = keyStrings;
            this.optional = optionalEvent;
        }

        public String getEventName() {
            return eventName;
        }
        /**
         * Returns the array itself, so its order is the order in which prepareEvent looks up and
         * copies the keys.
         */
        public String[] getKeys() {
            return keys;
        }
        public boolean isOptional() {
            return optional;
        }
    }

    /**
     * Has no session_id or receiver keys, so XTM_SENDER is the one event made only of
     * previous-device fields; buildPreviousDeviceInfo produces exactly these five keys.
     */
    public static final String[] previousDeviceKeys = {
        "previous_device",
        "previous_manufacturer",
        "previous_model",
        "previous_product",
        "previous_release"
    };

    /**
     * session_id and the receiver_* keys are filled before sending, so app_start_event and
     * app_start_entry_point are the keys that callers must set.
     */
    public static final String[] appStartKeys = {
        "session_id",
        "app_start_event",
        "app_start_entry_point",
        "receiver_model",
        "receiver_release"
    };

    public static final String[] receiverInitKeys = {
        "session_id",
        "transfer_method",
        "receiver_model",
        "receiver_release"
    };

    public static final String[] prepareStartedKeys = {
        "session_id",
        "transfer_method",
        "previous_manufacturer",
        "previous_model",
        "previous_release",
        "receiver_model",
        "receiver_release"
    };

    /**
     * Same keys, in the same order, as prepareStartedKeys.
     */
    public static final String[] transferStartedKeys = {
        "session_id",
        "transfer_method",
        "previous_manufacturer",
        "previous_model",
        "previous_release",
        "receiver_model",
        "receiver_release"
    };

    /**
     * Extends the transfer keys with the per-content-type result object and the overall status,
     * both written by the content-result setters.
     */
    public static final String[] transferResultKeys = {
        "session_id",
        "transfer_method",
        "previous_manufacturer",
        "previous_model",
        "previous_release",
        "receiver_model",
        "receiver_release",
        "content_types_transfer_result",
        "status"
    };

    public static final String[] helpMenuKeys = {
        "session_id",
        "help_topic",
        "receiver_model",
        "receiver_release"
    };

    public static final String[] appInstallFailedKeys = {
        "session_id",
        "app_install_error_code",
        "receiver_model",
        "receiver_release"
    };

    /**
     * error_reason is stored by reportError or reportActivityState just before this event is
     * prepared.
     */
    public static final String[] errorKeys = {
        "session_id",
        "transfer_method",
        "previous_manufacturer",
        "previous_model",
        "previous_release",
        "receiver_model",
        "receiver_release",
        "error_reason"
    };
}
