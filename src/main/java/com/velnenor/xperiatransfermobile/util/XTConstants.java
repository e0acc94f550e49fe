package com.velnenor.xperiatransfermobile.util;

import com.velnenor.xperiatransfermobile.TransferApplication;

/**
 * Common Constants
 */
public class XTConstants {

    /** WiFi Direct known sender Name to auto connect */
    public static final String WIFI_DIRECT_KNOWN_NAME = "SonyXperia";

    /** signing key */
    public static final String SIGNING_KEY = "signingKey";

    /** URL to prod Config file */
    public static final String CONFIG_FILE_URL_PROD = "https://storage.example/app-version/config.json";

    /** URL to test Config file */
    public static final String CONFIG_FILE_URL_TEST = "https://storage.example/app-version-test/config.json";

    /** URL to the prod days before delete */
    public static final String DAY_COUNT_TO_STORE_DATA_URL_PROD = "https://storage.example/app-version/days_before_delete";

    /** URL to the test days before delete */
    public static final String DAY_COUNT_TO_STORE_DATA_URL_TEST = "https://storage.example/app-version-test/days_before_delete";

    /** Server live url path */
    public static final String SERVER_BASE_URL_PROD = "https://storage.example/app-version";

    /** Server test url path */
    public static final String SERVER_BASE_URL_TEST = "https://storage.example/app-version-test";

    /** Url for getting the version number from Prod. */
    public static final String VERSION_URL_PROD = SERVER_BASE_URL_PROD + "/version";

    /** Url for getting the version number from Test. */
    public static final String VERSION_URL_TEST = SERVER_BASE_URL_TEST + "/version";

    /** Key for storing Encryption Key */
    public static final String ENCRYPTION_KEY = "encryptionKey";

    /** Application access debug level  */
    public static final boolean TEST_VERSION = TransferApplication.isIosBackupEnabled;

    /** Test version flag for iOS */
    public static final boolean TEST_VERSION_IOS = false;

    /** Saves ios to text file for debug */
    public static final boolean IOS_LOGGING = false;

    /** Whether or not we know if it is possible to transfer Android to Android. */
    public static boolean IS_ANDROID_TRANSFER_AVAILABLE = true;

    /** Whether or not we know if it is possible to transfer IOS to Android. */
    public static boolean IS_IOS_TRANSFER_AVAILABLE = true;

    /** Whether or not we know if it is possible to transfer other phones than Android and IOS to Android. */
    public static boolean IS_OTHER_TRANSFER_AVAILABLE = true;

    /** Whether or not we know if it is possible to transfer Windows to Android. */
    public static boolean IS_WINDOWS_TRANSFER_AVAILABLE = true;

    /** Valid file extension for images */
    public static final String PNG_FILE_EXTENSION = "png";

    /** Meta file extension. must start with underscore! */
    public static final String META_EXTENSION = "_meta";

    /** Temp folder name */
    public static final String TEMP_DIR_NAME = "XperiaTransferTemp";

    /** Key to store access token size limit */
    public static final String PREFS_ACCESS_TOKEN_SIZE_LIMIT = "access_token_size_limit";

    /** Key to store access token value */
    public static final String PREFS_ACCESS_TOKEN_VALUE = "access_token_value";

    /** Key to store access token expiration*/
    public static final String PREFS_ACCESS_TOKEN_EXPIRATION = "access_token_expiration";

    /** Key to store whether the backup notification should be shown */
    public static final String PREFS_SHOULD_SHOW_BACKUP_NOTIFICATION = "shouldShowBackupNotification";

    /** Key to store account name */
    public static final String PREFS_ACCOUNT_NAME = "account_name";

    /** Key to store which app started the app from last time */
    public static final String PREFS_APP_STARTED_FROM = "app_started_from";

    /** When opening the application from the launcher. */
    public static final int APP_STARTED_FROM_LAUNCHER      = 1;

    /** When opening the application from the GTKI. */
    public static final int APP_STARTED_FROM_GTKI          = 2;

    /** Key to store wifi required flag */
    public static final String PREFS_WIFI_REQUIRED = "wifi_required";

    /** Key to store Xtcloud download in progress */
    public static final String PREFS_XTCLOUD_DOWNLOAD_IN_PROGRESS = "xtcloud_download_in_progress";

    /** Key to store Xtcloud upload in progress */
    public static final String PREFS_XTCLOUD_UPLOAD_IN_PROGRESS = "xtcloud_upload_in_progress";

    /** Key to store Xtcloud upload content size left */
    public static final String PREFS_XTCLOUD_CONTENT_LEFT = "xtcloud_content_left";

    /** Key to store Xtcloud upload content processed size */
    public static final String PREFS_XTCLOUD_CONTENT_PROCESSED_SIZE = "xtcloud_content_processed_size";

    /** Key to store Xtcloud upload content checksum */
    public static final String PREFS_XTCLOUD_CONTENT_CHECKSUM = "xtcloud_content_checksum";

    /** Key to store Xtcloud downloaded chunks */
    public static final String PREFS_XTCLOUD_DOWNLOADED_CHUNKS = "xtcloud_downloaded_chunks";

    /** Key to store current XTCloud poly chunk path */
    public static final String PREFS_XTCLOUD_POLY_CHUNK_CURRENT_PATH = "xtcloud_poly_chunk_file_path";

    /** Key to store Xtcloud selected content to transfer */
    public static final String PREFS_XTCLOUD_SELECTED_CONTENT = "xtcloud_content_to_transfer";

    /** Key to store Xtcloud download expiration date */
    public static final String PREFS_XTCLOUD_EXPIRATION_DATE = "xtcloud_expiration_date";

    /** Key to store Xtcloud used cloud storage */
    public static final String PREFS_XTCLOUD_USED_CLOUD_STORAGE = "xtcloud_used_cloud_storage";

    /** Key to store xtcloud transfer progress processed size */
    public static final String PREFS_XTCLOUD_PROGRESS_CONTENT_PROCESSED_SIZE = "xtcloud_content_processed_size";

    /** Key to store xtcloud transfer progress max value */
    public static final String PREFS_XTCLOUD_PROGRESS_TOTAL_SIZE = "xtcloud_total_size";

    /** Key to store xtcloud transfer progress max transferred size */
    public static final String PREFS_XTCLOUD_PROGRESS_TOTAL_TRANSFER_SIZE = "xtcloud_total_transfer_size";

    /** Key to store transfer type */
    public static final String PREFS_TRANSFER_TYPE = "transferType";

    /** Key to store transfer method type */
    public static final String PREFS_TRANSFER_METHOD = "transferMethod";

    /** Key to store user selected content */
    public static final String PREFS_SELECTED_FOR_TRANSFER_STATE = "selectedForTransferState";

    /** Key to store contents that are supported by the device for transfer */
    public static final String PREFS_SUPPORTED_CONTENTS = "supported_contents";

    /** Transfer method direct */
    public static final int TRANSFER_METHOD_DIRECT = 1;

    /** Transfer method xtcloud */
    public static final int TRANSFER_METHOD_XTCLOUD = 2;

    /** Transfer method computer */
    public static final int TRANSFER_METHOD_COMPUTER = 3;

    /** Transfer method sd card */
    public static final int TRANSFER_METHOD_SD_CARD = 4;

    /** Key used to store the total number of steps needec for transfer */
    public static final String PREFS_TOTAL_STEPS_COUNT = "total_steps_count";

    /** Number of steps in the progress bar for transfering with computer */
    public static final int TOTAL_STEP_COUNT_COMPUTER = 2;

    /** Number of steps in the progress bar for transfering via cloud */
    public static final int TOTAL_STEP_COUNT_CLOUD = 5;

    /** Number of steps in the progress bar for transfering via sdcard */
    public static final int TOTAL_STEP_COUNT_SD_CARD = 5;

    /** Number of steps in the progress bar for transfering to Android from Android */
    public static final int TOTAL_STEP_COUNT_ANDROID = 6;

    /** Number of steps in the progress bar for transfering to Android from iOS */
    public static final int TOTAL_STEP_COUNT_IOS = 5;

    /** Transfer type not supported */
    public static final int TRANSFER_TYPE_UNSUPPORTED = -1;

    /** Transfer type unknown */
    public static final int TRANSFER_TYPE_NOT_SET = 0;

    /** Transfer from iOS */
    public static final int TRANSFER_TYPE_IOS = 1;

    /** Transfer type Android */
    public static final int TRANSFER_TYPE_ANDROID = 2;

    /** Transfer type Windows */
    public static final int TRANSFER_TYPE_WINDOWS = 3;

    /** Transfer type iCloud */
    public static final int TRANSFER_TYPE_ICLOUD = 4;

    /** Transfer type XTCloud upload */
    public static final int TRANSFER_TYPE_XTCLOUD_UPLOAD = 5;

    /** Transfer type XTCloud download */
    public static final int TRANSFER_TYPE_XTCLOUD_DOWNLOAD = 6;

    /** Transfer type Sony Xperia */
    @Deprecated
    public static final int TRANSFER_TYPE_XPERIA = 7;

    /** Transfer type SD card */
    public static final int TRANSFER_TYPE_SD_CARD = 8;

    /** Transfer type SD card backup */
    public static final int TRANSFER_TYPE_SD_CARD_BACKUP = 9;

    /** Transfer type SD card restore */
    public static final int TRANSFER_TYPE_SD_CARD_RESTORE = 10;

    /** Transfer type Android text */
    public static final String TRANSFER_TYPE_TEXT_ANDROID = "Android";

    /** Transfer type iOS text */
    public static final String TRANSFER_TYPE_TEXT_IOS = "iOS";

    /** Transfer type iCloud text */
    public static final String TRANSFER_TYPE_TEXT_ICLOUD = "iCloud";

    /** Transfer type SD card text */
    public static final String TRANSFER_TYPE_TEXT_SD_CARD = "Sd card";

    /** Transfer type SD card backup text */
    public static final String TRANSFER_TYPE_TEXT_SD_CARD_BACKUP = "Sd card backup";

    /** Transfer type SD card restore text */
    public static final String TRANSFER_TYPE_TEXT_SD_CARD_RESTORE = "Sd card restore";

    /** Transfer type XTCLoud upload text*/
    public static final String TRANSFER_TYPE_TEXT_XTCLOUD_UPLOAD = "XTCloud Upload";

    /** Transfer type XTCloud download text */
    public static final String TRANSFER_TYPE_TEXT_XTCLOUD_DOWNLOAD = "XTCloud Download";

    /** Transfer type Windows text */
    public static final String TRANSFER_TYPE_TEXT_WINDOWS = "Windows";

    /** Transfer type Unknown text */
    public static final String TRANSFER_TYPE_TEXT_UNKNOWN = "Unknown";

    /** Key to store navigation statement (cta data disclaimer page) */
    public static final String PREFS_CTA_DATA_DISCLAIMER = "cta_data_disclaimer";

    /** Key to store value that indicates if disclaimer has been verified for GTKI */
    public static final String PREFS_DISCLAIMER_VERIFED = "disclaimer_verified";

    /** Key to store number of XTCloud uploads in app's lifetime */
    public static final String PREFS_NBR_OF_XTCLOUD_UPLOADS = "nbr_of_xtcloud_uploads";

    /** Key to store number of XTCloud downloads in app's lifetime */
    public static final String PREFS_NBR_OF_XTCLOUD_DOWNLOADS = "nbr_of_xtcloud_downloads";

    /** Key to store number of iCloud transfers in app's lifetime */
    public static final String PREFS_NBR_OF_TRANSFERS_ICLOUD = "nbr_of_transfers_icloud";

    /** Key to store number of iOS transfers in app's lifetime */
    public static final String PREFS_NBR_OF_TRANSFERS_IOS = "nbr_of_transfers_ios";

    /** Key to store number of Windows transfers in app's lifetime */
    public static final String PREFS_NBR_OF_TRANSFERS_WINDOWS = "nbr_of_transfers_windows";

    /** Key to store number of Android transfers in app's lifetime */
    public static final String PREFS_NBR_OF_TRANSFERS_ANDROID = "nbr_of_transfers_android";

    /** Key to store user selected sender transfer method */
    public static final String PREFS_USER_SELECTED_SENDER = "user_selected_sender";

    /** Key to store latest receiver transfer status */
    public static final String PREFS_PROVIDER_LATEST_RECEIVER_TRANSFER_STATUS = "latest_receiver_transfer_status";

    /** Key to store latest sender transfer status */
    public static final String PREFS_PROVIDER_LATEST_SENDER_TRANSFER_STATUS = "latest_sender_transfer_status";

    /** Key to store if transfer is completed */
    public static final String PREFS_BACKUP_COMPLETED = "backup_completed";

    /** Key to store default sms application from the user */
    public static final String PREFS_DEFAULT_SMS_APPLICATION_PACKAGE = "default_sms_application_package";

    /** Key boolean to store China on import sim card inserted */
    public static final String PREFS_CHINA_SIM_INSERTED = "china_sim_card_inserted";

    /** Key boolean to store if content imported */
    public static final String PREFS_CONTENT_IMPORTED = "contentImported";

    /** Key to store number of password login attempts. */
    public static final String PREFS_NUMBER_OF_PASSWORD_ATTEMPTS = "number_of_password_attempts";

    /** Initial number of password attempts. */
    public static final int INITIAL_NUMBER_OF_ATTEMPTS = 0;

    /** Key to store initial home data. */
    public static final String INITIAL_DATA_HOME = "home_data";

    /** Constant for empty string */
    public static final String EMPTY_STRING = "";

    // ----------------------------------------------------------------------
    // Transfer related constants
    // ----------------------------------------------------------------------

    /** Number of bytes in a socket read buffer */
    public static final int SOCKET_BUFFER_SIZE = 131072;

    /** Socket port that will be used for transfer */
    public static final int XT_SOCKET_SERVER_PORT = 52342;

    /** Socket setup timeout in millisecond */
    public static final int XT_SOCKET_SETUP_TIMEOUT_MS = 5000;

    /** Progress update iteration duration, in milliseconds, when transfer is not in it's final state */
    public static final long PROGRESS_UPDATE_ITERATION_DURATION_SLOW = 5000;

    /** Progress update iteration duration, in milliseconds, when transfer if finished or cancelled */
    public static final long PROGRESS_UPDATE_ITERATION_DURATION_FAST = 500;

    /** Transfer logging tag */
    public static final String TRANSFER_LOG_TAG = "XTMTransfer";

    /** Wifi logging tag */
    public static final String WIFI_LOG_TAG = "XTMWifi";

    // ----------------------------------------------------------------------
    // Cloud request constants
    // ----------------------------------------------------------------------
    /** Request constant Post Content to cloud */
    public static final int REQUEST_POST_CONTENT = 1;

    /** Request constant Get Content from cloud */
    public static final int REQUEST_GET_CONTENT = 2;

    /** Request constant Delete Content from cloud */
    public static final int REQUEST_DELETE_CONTENT = 3;

    /** Request constant Head Content from cloud */
    public static final int REQUEST_HEAD_CONTENT = 4;

    /** Request constant Post File to cloud */
    public static final int REQUEST_POST_FILE = 5;

    /** Request constant Head File from cloud */
    public static final int REQUEST_HEAD_FILE = 6;

    /** Request constant Get File from cloud */
    public static final int REQUEST_GET_FILE = 7;

    /** Request constant Get ContentList from cloud */
    public static final int REQUEST_GET_CONTENT_LIST = 8;

    /** Request constant Head Email from cloud */
    public static final int REQUEST_HEAD_EMAIL = 9;

    // ----------------------------------------------------------------------
    // Content related constants
    // ----------------------------------------------------------------------
    /** Content entity id for Contacts */
    public static final int CONTENT_ID_CONTACTS = 0;

    /** Content entity id for Conversations */
    public static final int CONTENT_ID_CONVERSATIONS = 1;

    /** Content entity id for Calendar */
    public static final int CONTENT_ID_CALENDAR = 2;

    /** Content entity id for Call log, actually Calls key bundle */
    public static final int CONTENT_ID_CALLLOG = 3;

    /** Content entity id for Notes */
    @Deprecated
    public static final int CONTENT_ID_NOTES = 4;

    /** Content entity id for Bookmarks */
    @Deprecated
    public static final int CONTENT_ID_BOOKMARKS = 5;

    /** Content entity id for Photos */
    public static final int CONTENT_ID_PHOTOS = 6;

    /** Content entity id for Music */
    public static final int CONTENT_ID_MUSIC = 7;

    /** Content entity id for Video */
    public static final int CONTENT_ID_VIDEO = 8;

    /** Content entity id for Contacts and Call logs */
    public static final int CONTENT_ID_CONTACTS_AND_CALL_LOG = 10;

    /** Content entity id for Documents */
    public static final int CONTENT_ID_DOCUMENTS = 11;

    /** Content entity id for Email account */
    public static final int CONTENT_ID_EMAIL_ACCOUNT = 12;

    /** Content entity id for Settings */
    public static final int CONTENT_ID_SETTINGS = 13;

    /** Content entity id for Wifi networks */
    public static final int CONTENT_ID_WIFI_NETWORKS = 14;

    /** Content entity id for Application data */
    public static final int CONTENT_ID_APPLICATION_DATA = 15;

    /** Content entity id for Home screen */
    public static final int CONTENT_ID_HOME = 16;

    /** Content entity id for Alarms */
    public static final int CONTENT_ID_ALARMS = 18;

    /** API level of Android 8.1 */
    public static final int BUILD_VERSION_CODES_O_MR1 = 27;

    // ----------------------------------------------------------------------
    // Resources
    // ----------------------------------------------------------------------
    /** Bundle key for URL to open in the web view */
    public static final String INTENT_EXTRA_WEBVIEW_URL = "INTENT_EXTRA_WEBVIEW_URL";

    // Help sections
    /** Help Generic Description */
    public static final int HELP_GENERIC_DESCRIPTION = 0;

    /** Help Generic Compatibility */
    public static final int HELP_GENERIC_COMPATIBILITY = 1;

    /** Help Android before starting */
    public static final int HELP_ANDROID_BEFORE_STARTING = 2;

    /** Help Android connect by Wi-Fi */
    public static final int HELP_ANDROID_CONNECT_BY_WIFI = 4;

    /** Help Android transfer content */
    public static final int HELP_ANDROID_TRANSFER_CONTENT = 5;

    /** Help iOS before starting */
    public static final int HELP_IOS_BEFORE_STARTING = 6;

    /** Help iOS connect and pair */
    public static final int HELP_IOS_CONNECT_AND_PAIR = 7;

    /** Help iOS connect by Wi-Fi */
    public static final int HELP_IOS_CONNECT_BY_WIFI = 8;

    /** Help iOS collect data. */
    public static final int HELP_IOS_COLLECTING_DATA = 9;

    /** Help iOS transfer content */
    public static final int HELP_IOS_TRANSFER_CONTENT = 10;

    /** Help WP before starting */
    public static final int HELP_WP_BEFORE_STARTING = 11;

    /** Help WP transfer content */
    public static final int HELP_WP_TRANSFER_CONTENT = 13;

    // ----------------------------------------------------------------------
    // XperiaConnect and among other things strings
    // ----------------------------------------------------------------------
    /** Intent extra string to indicate if xperia connect activity has come to foreground or background */
    public static final String INTENT_EXTRA_IS_IN_BACKGROUND = "IS_IN_BACKGROUND";

    /** Intent extra string to display the rate dialog */
    public static final String INTENT_EXTRA_DISPLAY_RATE_DIALOG = "EXTRA_DISPLAY_RATE_DIALOG";

    /** Intent extra string to reset default sms application */
    public static final String INTENT_EXTRA_XC_RESET_DEFAULT_SMS_APP = "resetDefaultSmsApplication";

    /** Intent extra string to set default sms application */
    public static final String INTENT_EXTRA_XC_SET_DEFAULT_SMS_APP = "retDefaultSmsApplication";

    /** Intent extra string to restore content types started xperia transfer */
    public static final String INTENT_EXTRA_XC_CONTENT_TYPES_STR_NAME = "contentTypesStr";

    /** Intent extra string for promo notification */
    public static final String INTENT_EXTRA_PROMO_NOTIFICATION = "promoNotification";

    /** Intent extra string for transfer activity intent */
    public static final String INTENT_EXTRA_TRANSFER_ACTIVITY_INTENT = "transferActivityIntent";

    /** Intent extra string to check if is sender */
    public static final String INTENT_EXTRA_IS_SENDER = "isSender";

    /** Intent extra string to check if started from privacy del */
    public static final String INTENT_EXTRA_STARTED_FROM_PRIVACY = "startedFromPrivacy";

    /** Intent extra string to start, full screen, default sms application notification */
    public static final String INTENT_EXTRA_START_DEFAULT_SMS_APP_NOTIFICATION = "defaultSmsAppNotification";

    /** Intent extra string to check if restore if started from back up found notification */
    public static final String INTENT_EXTRA_STARTED_FROM_BACKUP_FOUND_NOTIFICATION = "startedFromBackupFoundNotification";

    /** Intent extra string to start transfer */
    public static final String INTENT_EXTRA_START_TRANSFER = "EXTRA_START_TRANSFER";

    /** Intent extra string for battery low */
    public static final String INTENT_EXTRA_IS_BATTERY_LOW = "EXTRA_IS_BATTERY_LOW";

    /** Intent extra string for import completed */
    public static final String INTENT_EXTRA_IS_IMPORT_COMPLETED = "EXTRA_IS_IMPORT_COMPLETED";

    /** Intent extra string for extraction completed */
    public static final String INTENT_EXTRA_IS_EXTRACTION_COMPLETED = "EXTRA_IS_EXTRACTION_COMPLETED";

    /** Intent extra string for already uploaded */
    public static final String INTENT_EXTRA_IS_ALREADY_UPLOADED = "isAlreadyUploaded";

    /** Intent extra string for resume transfer */
    public static final String INTENT_EXTRA_RESUME_TRANSFER = "RESUME_TRANSFER";

    /** Intent extra string for transfer cancelled */
    public static final String INTENT_EXTRA_TRANSFER_WAS_CANCELLED = "TRANSFER_WAS_CANCELLED";

    /** Intent extra string for iCloud transfer device id */
    public static final String INTENT_EXTRA_ICLOUD_DEVICE_ID = "EXTRA_DEVICE_ID";

    /** Intent extra string for help anchor */
    public static final String INTENT_EXTRA_HELP_ANCHOR = "HELP_ANCHOR";

    /** Intent extra string for days left message */
    public static final String INTENT_EXTRA_DAYS_LEFT = "daysLeft";

    /** Intent extra string for something went wrong */
    public static final String INTENT_EXTRA_HAS_SOMETHING_WENT_WRONG = "hasSomethingWentWrong";

    /** Destroying activity or task and will not be recreated. */
    public static final String INTENT_ACTION_ON_TASK_REMOVED = "ON_TASK_REMOVED";

    /** Action name for check pin */
    public static final String INTENT_ACTION_CONNECT_PIN = "com.velnenor.xperiatransfermobile.intent.ACTION_CONNECT_PIN";

    /** Extra name for pin value */
    public static final String INTENT_EXTRA_PIN = "com.velnenor.xperiatransfermobile.intent.extra.PIN";

    // ----------------------------------------------------------------------
    // Shared prefs strings
    // ----------------------------------------------------------------------
    /** Shared prefs file name */
    public static final String PREFS_NAME = "XperiaTransferFile";

    /** Key used to store the boolean if the app was used or not */
    public static final String PREFS_APP_WAS_USED = "app_was_used";

    /** Key boolean to store iOS connect unsupported versions for iCloud */
    public static final String PREFS_IOS_UNSUPPORTED_ICLOUD_VERSIONS = "ios_unsupported_icloud_versions";

    /** Key boolean to store iOS connect unsupported versions for Cable */
    public static final String PREFS_IOS_UNSUPPORTED_CABLE_VERSIONS = "ios_unsupported_cable_versions";

    /** Key string to store iOS active UUID */
    public static final String PREFS_IOS_ACTIVE_UUID = "ios_active_uuid";

    /** Key string to store iOS active product version*/
    public static final String PREFS_IOS_ACTIVE_PRODUCT_VERSION = "ios_active_product_version";

    /** Key to store HW configuration */
    public static final String PREFS_HW_CONFIG = "hw_conf";

    /** Notification action for stop */
    public static final String NOTIFICATION_STOP_ACTION = "notificationStopAction";

    /** Notification action for resume */
    public static final String NOTIFICATION_RESUME_ACTION = "notificationResumeAction";

    /** Notification action for pause */
    public static final String NOTIFICATION_PAUSE_ACTION = "notificationPauseAction";

    /** key for the prefs to overwrite if I should save ios backup */
    public static final String PREFS_OVERRIDE_SAVE_IOS_BACKUP  = "override_save_ios_backup";

    /** key for the prefs to overwrite if I should save android backup */
    public static final String PREFS_OVERRIDE_SAVE_ANDROID_BACKUP  = "override_save_android_backup";

    /** key for the prefs to overwrite if I should force xt cloud production */
    public static final String PREFS_OVERRIDE_FORCE_XT_CLOUD_PRODUCTION  = "override_force_xt_cloud_production";

    /** key for the prefs to overwrite if I should set logic in order to be able to log to file */
    public static final String PREFS_OVERRIDE_LOG_TO_FILE  = "override_log_to_file";

    // ----------------------------------------------------------------------
    // Intent related constants
    // ----------------------------------------------------------------------
    /** Action name for check usb permission */
    public static final String INTENT_ACTION_CHECK_USB_PERMISSION = "com.velnenor.xperiatransfermobile.ACTION_CHECK_USB_PERMISSION";

    /** Action name for usb device attached */
    public static final String INTENT_ACTION_USB_DEVICE_ATTACHED = "com.velnenor.xperiatransfermobile.ACTION_USB_DEVICE_ATTACHED";

    /** Constant for xc supported contents permissions from the xc lib */
    public static final String INTENT_ACTION_XC_PERMISSIONS_FINISH = "permissionsActivityCompleted";

    /** Action name for google analytics */
    public static final String INTENT_ACTION_GOOGLE_ANALYTICS = "com.google.android.gms.analytics.ANALYTICS_DISPATCH";

    // ----------------------------------------------------------------------
    // iOS related constants
    // ----------------------------------------------------------------------
    /** Service name for SpringBoard services */
    public static final String SB_SERVICES_SERVICE_NAME = "com.apple.springboardservices";

    /** Whether iOS backup data should be cleared */
    public static final boolean CLEAR_BACKUP_DATA_IOS = true;

    /** Device storage limit as a fraction of the device storage */
    public static final double DEVICE_STORAGE_LIMIT = 0.05;

    /** Number of bytes in a megabyte. */
    public static final int MEGABYTES = 1024 * 1024;

    /** For iOS backup. is music resource */
    public static final int IOS_MEDIA_KIND_MUSIC = 1;

    /** For iOS backup. is audiobook resource */
    public static final int IOS_MEDIA_KIND_AUDIOBOOK = 8;

    /** For iOS backup. is iTunes University resource */
    public static final int IOS_MEDIA_KIND_ITUNES_UNIVERSITY = 2097152;

    /** Directory for iOS backup */
    public static final String DIR_NAME_BACKUP_IOS = "/iosbackup/";

    /** Directory for iOS MediaDb */
    public static final String DIR_NAME_BACKUP_IOS_MEDIADB = "/iosbackup/iosmediadb/";

    /** File names for iOS transfer. */
    public static final String FILE_NAME_BACKUP = "backup";

    /** File names for iOS transfer. */
    public static final String FILE_NAME_RECEIVED = "received";

    /** File names for iOS transfer. */
    public static final String FILE_NAME_RESTORE = "restore";

    // ----------------------------------------------------------------------
    // Xc transfer related constants
    // ----------------------------------------------------------------------
    /** Content type string for messages content type */
    public static final String XC_MESSAGES_CONTENT_TYPE = "messages";

    /** Content type string for calendar content type */
    public static final String XC_CALENDAR_CONTENT_TYPE = "calendar";

    /** Content type string for calls content type */
    public static final String XC_CALLS_CONTENT_TYPE = "calls";

    /** Content type string for contacts content type */
    public static final String XC_CONTACTS_CONTENT_TYPE = "contacts";

    // ----------------------------------------------------------------------
    // Internal market related constants
    // ----------------------------------------------------------------------
    /** Name of internal market package. */
    public static final String INTERNAL_MARKET_PACKAGE_NAME = "com.velnenor.internalmarket";

    /** Url where to download the apk. */
    public static final String INTERNAL_MARKET_APK_URL = SERVER_BASE_URL_TEST + "/internal-market-apk/XperiaTransferMobile.apk";

    // ----------------------------------------------------------------------
    // SD card related constants
    // ----------------------------------------------------------------------
    /** Request code for scoped access to the SD card */
    public static final int SCOPED_ACCESS_SD_CARD_REQUEST_CODE = 2000;

    /** SD card media folder paths for media backup */
    public static final String SD_CARD_PHOTOS_FOLDER_NAME = "Photos";
    /**
     * This is a bare folder name with no slashes, like the photos entry above. The iOS backup
     * directory constants, by contrast, carry leading and trailing slashes. Do not join the two
     * kinds of value without adding the separator.
     */
    public static final String SD_CARD_VIDEOS_FOLDER_NAME = "Videos";
    /**
     * The value is case-sensitive and is stored as a compile-time constant. Changing it changes
     * the folder name that every recompiled caller uses for music on the SD card.
     */
    public static final String SD_CARD_MUSIC_FOLDER_NAME = "Music";

    /** SD card Documents folder paths for file backup */
    public static final String SD_CARD_DOCUMENTS_FOLDER_NAME = "Documents";

    /** For sd card backup. salt encryption */
    public static final String SD_CARD_ENCRYPTION_SALT = "sdCardEncryptionSalt";

    /** For sd card backup. iv encryption */
    public static final String SD_CARD_ENCRYPTION_IV = "sdCardEncryptionIV";

    /** For sd card backup. signature encryption */
    public static final String SD_CARD_ENCRYPTION_SIGNATURE = "sdCardEncryptionSignature";

    /** SD card media backup speed in bytes per second. */
    public static final double SD_CARD_TRANSFER_SPEED_MEDIA_BACKUP = 5 * MEGABYTES;

    /** SD card media restore speed in bytes per second. */
    public static final double SD_CARD_TRANSFER_SPEED_MEDIA_RESTORE = 10 * MEGABYTES;

    /** SD Card other content backup and restore speed. Only estimated, not fixed value.  */
    public static final double SD_CARD_TRANSFER_SPEED_NON_MEDIA = 10 * MEGABYTES;

    /** SD Card other content backup and restore estimated total size. Only estimated, not fixed value.  */
    public static final long ESTIMATED_TOTAL_OTHER_CONTENT_SIZE = 512 * MEGABYTES;

    /** Minimum factor to adjust sd card speed*/
    public static final double SD_CARD_SPEED_FACTOR_MIN = 0.5;

    /** Maximum factor to adjust sd card speed*/
    public static final double SD_CARD_SPEED_FACTOR_MAX = 2.0;

    /** Test file size in bytes*/
    public static final long SD_CARD_SPEED_TEST_FILE_SIZE = 4096;

    /** Number of test file iterations */
    public static final int SD_CARD_SPEED_TEST_ITERATIONS = 768;

    /** Minimum time for speed test*/
    public static final int SD_CARD_SPEED_TEST_TIME_MIN = 5;

    /** Maximum time for speed test*/
    public static final int SD_CARD_SPEED_TEST_TIME_MAX = 25;

    /** Test file name */
    public static final String SD_CARD_SPEED_TEST_TMP_FILE = "speedtestfile";

    // ----------------------------------------------------------------------
    // Restore speed related constants
    // ----------------------------------------------------------------------
    /** Restore speed for contacts (number of contacts per second) */
    public static final double RESTORE_TIME_CONTACTS_PER_SECOND = 10;

    /** Restore speed for sms (number of sms per second) */
    public static final double RESTORE_TIME_SMS_PER_SECOND = 12;

    /** Restore speed for mms (number of mms per second) */
    public static final double RESTORE_TIME_MMS_PER_SECOND = 1.75;

    /** Restore speed for calendar (number of calendar events per second) */
    public static final double RESTORE_TIME_CALENDAR_EVENTS_PER_SECOND = 15;

    /** Restore speed for call log (number of calls per second) */
    public static final double RESTORE_TIME_CALLS_PER_SECOND = 15;

    /** Restore speed for alarms (number of alarms per second) */
    public static final double RESTORE_TIME_ALARMS_PER_SECOND = 35;

    /** Restore speed for apps (MB per second)*/
    public static final double RESTORE_TIME_APPS_MB_PER_SECOND = 4;

    // ----------------------------------------------------------------------
    // Notification related constants
    // ----------------------------------------------------------------------
    /** Xperia Transfer Mobile notification channel ID. **/
    public static final String XTM_NOTIFICATION_CHANNEL = "xtm_channel";

    // ----------------------------------------------------------------------
    // Read/Write test file
    // ----------------------------------------------------------------------
    /** Name of the read/write test file. **/
    public static final String WRITE_TEST_FILE_NAME = "XperiaTransferTempFile";

    /** External storage documents ContentProvider authority. */
    public static final String EXTERNAL_STORAGE_PROVIDER_AUTHORITY = "com.android.externalstorage.documents";

    // ----------------------------------------------------------------------
    // Daily Transfer related constants
    // ----------------------------------------------------------------------
    /** Value of the refresh rate in milliseconds. */
    public static final int REFRESH_RATE = 50;

    /** Number of digits representing the version message length. */
    public static final int VERSION_MSG_LENGTH = 4;

    /** Currently used API version code. */
    public static final int XTM_API_VERSION = 1;

    /** Minimum allowed version code to send a backup from. */
    public static final int MINIMUM_ALLOWED_VERSION_CODE = 4587525;

    /** Minimum allowed version codes per content type. **/
    public static final int MINIMUM_ALLOWED_VERSION_CODE_CONTACTS = 4458496;
    /**
     * Every per-type minimum from here to alarms is 4458496, except application data. The overall
     * MINIMUM_ALLOWED_VERSION_CODE above is 4587525, which is 129029 higher than the shared value
     * and 126944 higher than the application data value. So any version code that meets the
     * overall minimum also meets every per-type minimum in this list. These are compile-time int
     * constants, so their values are copied into the classes that use them; after a change, those
     * classes must be recompiled too.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_CONVERSATIONS = 4458496;
    /**
     * This minimum is the same shared value as contacts. Only application data differs, so a
     * change meant for all types must be made on each line.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_CALENDAR = 4458496;
    /**
     * This is the same shared minimum as the entries above. There is no per-type entry for the
     * deprecated notes (4) and bookmarks (5) content ids.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_CALL_LOG = 4458496;
    /**
     * The combined contacts and call log type has its own minimum, separate from the contacts and
     * call log entries. Raising only one of the three does not affect the other two.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_CONTACTS_AND_CALL_LOG = 4458496;
    /**
     * This name says HOME_SCREEN_LAYOUT, but the matching content id is CONTENT_ID_HOME (16).
     * Search for both spellings when tracing where home screen content is gated.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_HOME_SCREEN_LAYOUT = 4458496;
    /**
     * Music, video and photos each have their own minimum even though they share one value. This
     * lets one media type be raised without affecting the others.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_MUSIC = 4458496;
    /**
     * This is the same shared minimum as music; see the note on music.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_VIDEO = 4458496;
    /**
     * This is the same shared minimum as music and video.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_PHOTOS = 4458496;
    /**
     * Documents use the same shared minimum as the other content types.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_DOCUMENTS = 4458496;
    /**
     * Email accounts use the same shared minimum as the other content types.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_EMAIL_ACCOUNTS = 4458496;
    /**
     * Settings use the same shared minimum as the other content types.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_SETTINGS = 4458496;
    /**
     * Wifi networks use the same shared minimum as the other content types.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_WIFI_NETWORKS = 4458496;
    /**
     * Application data is the only content type with a higher minimum than the shared 4458496, by
     * 2085 (4460581 - 4458496). A sender whose version code falls between the two values passes
     * every other per-type check here but fails this one. Keep this value at least as high as the
     * shared one, or the stricter check for application data is lost.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_APPLICATION_DATA = 4460581;
    /**
     * Alarms (content id 18) use the same shared minimum. This entry closes the per-type list,
     * which covers every non-deprecated content id defined above.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_ALARMS = 4458496;

    /** Flag indicating if using test XTCloud servers. */
    public static final boolean USE_TEST_XTCLOUD = false;

    /** Constant that indicate that we always should preselect contents at start of transfer. */
    public static final boolean PRESELECT_CONTENT = true;

    /** Constant that indicate that we should show a countdown timer instead of a progressbar at import in gtki. */
    public static final boolean ENABLE_IMPORT_COUNTDOWN_TIMER = true;

    // ----------------------------------------------------------------------
    // Progress UX related
    // ----------------------------------------------------------------------
    /** Duration in ms for fake progress*/
    public static final int FAKE_PROGRESS_DURATION = 10000;

    /** Percent breakpoint when to apply progress UX callback delay*/
    public static final int PROGRESS_DELAY_PERCENT_BREAKPOINT = 99;

    /** Time in ms for how long the percentage progress UX should be shown, on 100 pct*/
    public static final long PROGRESS_DELAY_TIME_ON_100_PERCENT = 3000;

    /** Time in ms between percentage progress updates from controller*/
    public static final long PERCENT_PROGRESS_INTERVAL = 200;

    /** Time in ms between percentage delayed callback updates from controller*/
    public static final long PERCENT_PROGRESS_DELAYED_CALLBACK_TIME = 300;

    // ----------------------------------------------------------------------
    // Date time formats
    // ----------------------------------------------------------------------
    /** RFC1123 Datetime pattern. */
    public static final String RFC_1123_DATE_TIME_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

    // ----------------------------------------------------------------------
    // Build versions constants
    // ----------------------------------------------------------------------
    /** API level of Android 8.1. */
    public static final int ANDROID_VERSION_O_MR1 = 27;

    // ----------------------------------------------------------------------
    // Test Build types string constants
    // ----------------------------------------------------------------------
    /** Build type thour */
    public static final String BUILD_TYPE_THOUR = "thour";

    // ----------------------------------------------------------------------
    // Device types constants
    // ----------------------------------------------------------------------
    /** Package name of the social phonebook app. */
    public static final String PACKAGE_NAME_SOCIALPHONEBOOK = "com.sonyericsson.android.socialphonebook";

    /** Package name of the CTA app. */
    public static final String PACKAGE_NAME_CTA = "com.velnenor.cta";

    /** Package name of the Sony email app. */
    public static final String PACKAGE_NAME_SONY_EMAIL = "com.velnenor.email";

    /** Package name of the email app. */
    public static final String PACKAGE_NAME_EMAIL = "com.android.email";

    /** Package name of the messages app. */
    public static final String PACKAGE_NAME_MESSAGES = "com.sonyericsson.conversations";

    /**Used by the Android transfer in order to connect to the correct transfer device. */
    public static final int ANDROID_XPERIA_DEVICE_ID = 1;

    /** Generic Android device id. */
    public static final int ANDROID_GENERIC_DEVICE_ID = 2;

    /** Unknown device id. */
    public static final int UNKNOWN_DEVICE_ID = 0;

    /**No text available. **/
    public static final int NO_TEXT_AVAILABLE = -1;

    /** Transferred flag for photos. */
    public static final int TRANSFERRED_FLAG_PHOTOS = 1;

    /** Transferred flag for contacts. */
    public static final int TRANSFERRED_FLAG_CONTACTS = 2;

    /** Transferred flag for messages. */
    public static final int TRANSFERRED_FLAG_MESSAGES = 4;

    /** Transferred flag for music. */
    public static final int TRANSFERRED_FLAG_MUSIC = 8;

    /** Transferred flag for applications. */
    public static final int TRANSFERRED_FLAG_APPLICATIONS = 16;

    /** Availability flag for call log. */
    public static final int CALL_LOG_AVAILABLE = 2;

    /** Availability flag for social phonebook. */
    public static final int SOCIALPHONEBOOK_AVAILABLE = 1;

    /** Availability flag for messages. */
    public static final int MESSAGES_AVAILABLE = 4;

    /** Id meaning that all contents should be extracted. **/
    public static final int ALL_CONTENT_EXTRACTION_ID = -1;

    // ----------------------------------------------------------------------
    // Package names of other apps
    // ----------------------------------------------------------------------
    /** Package name of the Baidu app.*/
    public static String PACKAGE_BAIDU_STORE_APP = "com.baidu.searchbox";

    /** Package name of the Google Play Store app.*/
    public static String PACKAGE_GOOGLE_PLAY_STORE_APP = "com.android.vending";

    /** Package name of the Settings app.*/
    public static String PACKAGE_SETTINGS_APP = "com.android.settings";
}
