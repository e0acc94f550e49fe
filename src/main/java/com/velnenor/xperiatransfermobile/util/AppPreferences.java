package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.xperiatransfermobile.ProviderContract;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;

import java.util.HashSet;
import java.util.Set;

public class AppPreferences {
    /**
     * All getters and setters except the ones that call PreferenceManager use this private file,
     * not the default shared preferences.
     */
    private static final String APP_PREF_FILE_NAME = "XperiaTransferFile";
    private static final String ACCESS_TOKEN_VALUE = "access_token_value";
    private static final String ACCESS_TOKEN_EXPIRATION = "access_token_expiration";
    private static final String ACCESS_TOKEN_SIZE_LIMIT = "access_token_size_limit";
    private static final String ACCOUNT_NAME = "account_name";
    private static final String CONTENT_IMPORTED = "contentImported";
    private static final String XTCLOUD_CONTENT_CHECKSUM = "xtcloud_content_checksum";
    private static final String XTCLOUD_CONTENT_TO_TRANSFER = "xtcloud_content_to_transfer";
    private static final String XTCLOUD_CONTENT_LEFT = "xtcloud_content_left";
    private static final String XTCLOUD_DOWNLOADED_CHUNKS = "xtcloud_downloaded_chunks";
    private static final String XTCLOUD_TOTAL_SIZE = "xtcloud_total_size";
    private static final String XTCLOUD_TOTAL_TRANSFER_SIZE = "xtcloud_total_transfer_size";
    private static final String XTCLOUD_PROCESSED_SIZE = "xtcloud_content_processed_size";
    /**
     * Holds the same key string as XTCLOUD_PROCESSED_SIZE, so the processed-size and
     * content-processed-size accessors read and write one shared entry.
     */
    private static final String XTCLOUD_CONTENT_PROCESSED_SIZE = "xtcloud_content_processed_size";
    private static final String XTCLOUD_POLY_CHUNK_FILE_PATH = "xtcloud_poly_chunk_file_path";
    private static final String LATEST_RECEIVER_TRANSFER_STATUS = "latest_receiver_transfer_status";
    private static final String LATEST_SENDER_TRANSFER_STATUS = "latest_sender_transfer_status";
    private static final String SELECTED_FOR_TRANSFER_STATE = "selectedForTransferState";
    private static final String APP_WAS_USED = "app_was_used";
    private static final String APP_STARTED_FROM = "app_started_from";
    private static final String TOTAL_STEPS_COUNT = "total_steps_count";
    private static final String XTCLOUD_UPLOAD_IN_PROGRESS = "xtcloud_upload_in_progress";
    private static final String XTCLOUD_DOWNLOAD_IN_PROGRESS = "xtcloud_download_in_progress";
    private static final String BACKUP_COMPLETED = "backup_completed";
    private static final String EXP_DATE = "xtcloud_expiration_date";
    private static final String NBR_OF_TRANSFERS_ANDROID = "nbr_of_transfers_android";
    private static final String NBR_OF_TRANSFERS_ICLOUD = "nbr_of_transfers_icloud";
    private static final String NBR_OF_TRANSFERS_IOS = "nbr_of_transfers_ios";
    private static final String NBR_OF_TRANSFERS_WC = "nbr_of_transfers_windows";
    private static final String NBR_OF_XTCLOUD_DOWNLOADS = "nbr_of_xtcloud_downloads";
    private static final String NBR_OF_XTCLOUD_UPLOADS = "nbr_of_xtcloud_uploads";
    private static final String TRANSFER_METHOD = "transferMethod";
    private static final String TRANSFER_TYPE = "transferType";
    private static final String REQUIRES_WIFI_ON = "wifi_required";
    private static final String USER_SELECTED_SENDER = "user_selected_sender";
    private static final String IOS_ACTIVE_UUID = "ios_active_uuid";
    private static final String IOS_ACTIVE_PRODUCT_VERSION = "ios_active_product_version";
    private static final String XTCLOUD_USED_CLOUD_STORAGE = "xtcloud_used_cloud_storage";
    private static final String DISCLAIMER_VERIFIED = "disclaimer_verified";
    private static final String CTA_DATA_DISCLAIMER = "cta_data_disclaimer";
    private static final String CHINA_SIM_CARD_INSERTED = "china_sim_card_inserted";
    private static final String OVERRIDE_FORCE_XT_CLOUD_PRODUCTION =
            "override_force_xt_cloud_production";
    private static final String OVERRIDE_LOG_TO_FILE = "override_log_to_file";
    private static final String OVERRIDE_SAVE_ANDROID_BACKUP = "override_save_android_backup";
    private static final String OVERRIDE_SAVE_IOS_BACKUP = "override_save_ios_backup";
    private static final String IOS_UNSUPPORTED_ICLOUD_VERSIONS = "ios_unsupported_icloud_versions";
    private static final String IOS_UNSUPPORTED_CABLE_VERSIONS = "ios_unsupported_cable_versions";
    private static final String SUPPORTED_CONTENTS = "supported_contents";
    private static final String HW_CONF = "hw_conf";
    private static final String DEFAULT_SMS_APPLICATION_PACKAGE = "default_sms_application_package";
    /**
     * The three SD card encryption keys, TOTAL_STEPS_COUNT and SELECTED_FOR_TRANSFER_STATE live in
     * the default shared preferences, not in APP_PREF_FILE_NAME.
     */
    private static final String ENCRYPT_SD_CARD = "sdCardEncryptionSalt";
    private static final String ENCRYPTION_IV = "sdCardEncryptionIV";
    private static final String ENCRYPTION_SIGNATURE = "sdCardEncryptionSignature";
    private static final String SHOULD_SHOW_BACKUP_NOTIFICATION = "shouldShowBackupNotification";
    private static final String NUMBER_OF_PASSWORD_ATTEMPTS = "number_of_password_attempts";
    private static final String UPDATE_HANDLED = "update_handled";
    private static final String SAMPLING_DISABLED = "sampling_disabled";

    public static void setCtaDataDisclaimer(Context context, boolean allowed) {
        putBooleanPreference(context, CTA_DATA_DISCLAIMER, allowed);
    }

    public static boolean isCtaDataDisclaimer(Context context) {
        return getPreferences(context).getBoolean(CTA_DATA_DISCLAIMER, false);
    }

    public static boolean isChinaSimCardInserted(Context context) {
        return getPreferences(context).getBoolean(CHINA_SIM_CARD_INSERTED, false);
    }

    public static void setChinaSimCardInserted(Context context, boolean inserted) {
        putBooleanPreference(context, CHINA_SIM_CARD_INSERTED, inserted);
    }

    public static void setAppStartedFrom(Context context, int startType) {
        putIntPreference(context, APP_STARTED_FROM, startType);
    }

    public static int getAppStartedFrom(Context context) {
        // Returns 1 when nothing was stored, which isStartedFromAltSource treats as not the
        // alternative source.
        return getPreferences(context).getInt(APP_STARTED_FROM, XTConstants.APP_STARTED_FROM_LAUNCHER);
    }

    public static void markAppWasUsed(Context context) {
        putBooleanPreference(context, APP_WAS_USED, true);
    }

    public static boolean isAppWasUsed(Context context) {
        return getPreferences(context).getBoolean(APP_WAS_USED, false);
    }

    /**
     * Only a stored start type of 2 counts as the alternative source.
     */
    public static boolean isStartedFromAltSource(Context context) {
        return getAppStartedFrom(context) == XTConstants.APP_STARTED_FROM_GTKI;
    }

    public static void markDisclaimerVerified(Context context) {
        putBooleanPreference(context, DISCLAIMER_VERIFIED, true);
    }

    public static boolean isDisclaimerVerified(Context context) {
        return getPreferences(context).getBoolean(DISCLAIMER_VERIFIED, false);
    }

    public static void setShouldShowBackupNotification(Context context, boolean shouldShow) {
        putBooleanPreference(context, SHOULD_SHOW_BACKUP_NOTIFICATION, shouldShow);
    }

    public static boolean isShouldShowBackupNotification(Context context) {
        // Defaults to true, so the notification shows until it is explicitly turned off.
        return getPreferences(context).getBoolean(SHOULD_SHOW_BACKUP_NOTIFICATION, true);
    }

    /**
     * Registers the number of steps that should be performed during the
     * transfer process.
     * @param context to use
     * @param steps to set
     */
    public static void setTotalStepsCount(Context context, int steps) {
        // Writes to the default shared preferences with commit(), so the value is on disk when
        // this returns. It is not visible through getPreferences().
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(TOTAL_STEPS_COUNT, steps).commit();
    }

    /**
     * Get the number of steps that should be performed during the transfer.
     * @param context to use
     * @return the total number of steps
     */
    public static int getTotalStepsCount(Context context) {
        // Reads the default shared preferences and returns 0 if no step count was ever set.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(TOTAL_STEPS_COUNT, 0);
    }

    /**
     * Set the status of xtcloud upload in progress or not.
     * @param context to use
     * @param xtcloudUploadInProgress - status of xtcloud upload
     */
    public static void setXtcloudUploadInProgress(Context context, boolean xtcloudUploadInProgress) {
        putBooleanPreference(context, XTCLOUD_UPLOAD_IN_PROGRESS, xtcloudUploadInProgress);
    }

    /**
     * Check if an xtcloud upload is in progress.
     * @param context to use
     * @return upload state
     */
    public static boolean isXtcloudUploadInProgress(Context context) {
        return getPreferences(context).getBoolean(XTCLOUD_UPLOAD_IN_PROGRESS, false);
    }

    /**
     * Set the status of xtcloud download in progress or not.
     * @param context to use
     * @param xtcloudDownloadInProgress - status of xtcloud download
     */
    public static void setXtcloudDownloadInProgress(Context context,
            boolean xtcloudDownloadInProgress) {
        putBooleanPreference(context, XTCLOUD_DOWNLOAD_IN_PROGRESS, xtcloudDownloadInProgress);
    }

    /**
     * Check if an xtcloud download is in progress.
     * @param context to use
     * @return download state
     */
    public static boolean isXtcloudDownloadInProgress(Context context) {
        return getPreferences(context).getBoolean(XTCLOUD_DOWNLOAD_IN_PROGRESS, false);
    }

    /**
     * Sets whether the user has selected this device as sender.
     * @param context to use
     * @param userSelectedSender true if this device was selected as sender.
     */
    public static void setUserSelectedSender(Context context, boolean userSelectedSender) {
        putBooleanPreference(context, USER_SELECTED_SENDER, userSelectedSender);
    }

    /**
     * Checks whether the current device was selected as sender.
     * @param context to use
     * @param defaultSender the default return value
     * @return the stored value, or defaultSender if none is stored.
     */
    public static boolean isUserSelectedSender(Context context, boolean defaultSender) {
        return getPreferences(context).getBoolean(USER_SELECTED_SENDER, defaultSender);
    }

    /**
     * Stores whether WiFi is required.
     * @param context to use
     * @param wifiRequired true if WiFi is required.
     */
    public static void setWifiRequired(Context context, boolean wifiRequired) {
        // The analytics event is sent only when WiFi becomes required and analytics is available.
        // The preference is written in every case.
        if (wifiRequired && TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().trackEvent(TransferAnalytics.getInstance()
                    .getTransferTypeName(), "wifi is required", "yes");
        }
        putBooleanPreference(context, REQUIRES_WIFI_ON, wifiRequired);
    }

    /**
     * Checks whether WiFi is required.
     * @param context to use
     * @return true if WiFi is required.
     */
    public static boolean isWifiRequired(Context context) {
        return getPreferences(context).getBoolean(REQUIRES_WIFI_ON, false);
    }

    /**
     * Stores the active iOS device.
     * @param context to use
     * @param uuid
     */
    public static void setIosActiveUuid(Context context, String uuid) {
        putStringPreference(context, IOS_ACTIVE_UUID, uuid);
    }

    /**
     * Gets the iOS active device uuid.
     * @param context to use
     * @return uuid for active device of null
     */
    public static String getIosActiveUuid(Context context) {
        return getPreferences(context).getString(IOS_ACTIVE_UUID, null);
    }

    /**
     * Stores the iOS version of the active device.
     * @param context to use
     * @param version
     */
    public static void setIosActiveProductVersion(Context context, String version) {
        putStringPreference(context, IOS_ACTIVE_PRODUCT_VERSION, version);
    }

    /**
     * Gets the iOS version of the active device.
     * @param context to use
     * @return iOS version or null
     */
    public static String getIosActiveProductVersion(Context context) {
        return getPreferences(context).getString(IOS_ACTIVE_PRODUCT_VERSION, null);
    }

    /**
     * Single place that opens the app's private preference file. Callers get the shared instance,
     * so edits from any caller are seen by all.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(APP_PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Marks the backup as completed.
     * @param context to use
     * @param backupCompleted true if backup completed successfully
     */
    public static void setBackupCompleted(Context context, final boolean backupCompleted) {
        putBooleanPreference(context, BACKUP_COMPLETED, backupCompleted);
    }

    /**
     * Increments the transfer counter.
     * @param context to use
     * @param optionName
     */
    public static void incrementTransferCounter(Context context, final String optionName) {
        // With analytics unavailable nothing is counted at all, so the stored counter stays
        // unchanged.
        if (TransferAnalytics.isAvailable()) {
            SharedPreferences sharedPreferences = getPreferences(context);
            // The counter key is the caller's option name. A stored 3 becomes 4, and 4 is both
            // saved and reported.
            int counter = sharedPreferences.getInt(optionName, 0);

            counter++;

            sharedPreferences.edit().putInt(optionName, counter).apply();

            // Only the six known counter keys send an event. Any other key is counted without
            // being reported.
            if (optionName.equals(NBR_OF_TRANSFERS_ANDROID)) {
                TransferAnalytics.getInstance().trackEvent("Android: transfer",
                        "counter", "number of transfers", counter);
            } else if (optionName.equals(NBR_OF_XTCLOUD_UPLOADS)) {
                TransferAnalytics.getInstance().trackEvent("XT Cloud: upload",
                        "counter", "number of transfers", counter);
            } else if (optionName.equals(NBR_OF_XTCLOUD_DOWNLOADS)) {
                TransferAnalytics.getInstance().trackEvent("XT Cloud: download",
                        "counter", "number of transfers", counter);
            } else if (optionName.equals(NBR_OF_TRANSFERS_IOS)) {
                TransferAnalytics.getInstance().trackEvent("iOS: transfer",
                        "counter", "number of transfers", counter);
            } else if (optionName.equals(NBR_OF_TRANSFERS_ICLOUD)) {
                TransferAnalytics.getInstance().trackEvent("iCloud: transfer",
                        "counter", "number of transfers", counter);
            } else if (optionName.equals(NBR_OF_TRANSFERS_WC)) {
                TransferAnalytics.getInstance().trackEvent("Windows Cloud: transfer",
                        "counter", "number of transfers", counter);
            }
        }
    }

    /**
     * Sets the transfer type.
     * @param context to use
     * @param transferType value to set
     */
    public static void setTransferType(Context context, int transferType) {
        // Maps stored types onto the library's transfer type: 1 and 4 are IPHONE, 2, 5 and 6 are
        // ANDROID, 3 is WINDOWS_PHONE, and 8, 9 and 10 are SDCARD. isTransferTypeIphone and
        // isTransferTypeSdCard rely on the same grouping.
        switch (transferType) {
            case XTConstants.TRANSFER_TYPE_IOS:
                TransferUtils.setTransferType(TransferUtils.TransferType.IPHONE);
                break;
            case XTConstants.TRANSFER_TYPE_ANDROID:
                TransferUtils.setTransferType(TransferUtils.TransferType.ANDROID);
                break;
            case XTConstants.TRANSFER_TYPE_WINDOWS:
                TransferUtils.setTransferType(TransferUtils.TransferType.WINDOWS_PHONE);
                break;
            case XTConstants.TRANSFER_TYPE_ICLOUD:
                TransferUtils.setTransferType(TransferUtils.TransferType.IPHONE);
                break;
            case XTConstants.TRANSFER_TYPE_XTCLOUD_UPLOAD:
                TransferUtils.setTransferType(TransferUtils.TransferType.ANDROID);
                break;
            case XTConstants.TRANSFER_TYPE_XTCLOUD_DOWNLOAD:
                TransferUtils.setTransferType(TransferUtils.TransferType.ANDROID);
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD:
                TransferUtils.setTransferType(TransferUtils.TransferType.SDCARD);
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD_BACKUP:
                TransferUtils.setTransferType(TransferUtils.TransferType.SDCARD);
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD_RESTORE:
                TransferUtils.setTransferType(TransferUtils.TransferType.SDCARD);
                break;
            // Unlisted values such as 7 leave the library's transfer type as it was.
            default:
                break;
        }
        // The raw value is stored even when it had no mapping above.
        putIntPreference(context, TRANSFER_TYPE, transferType);
    }

    /**
     * Gets the transfer type that was set.
     * @param context to use
     * @return the transfer type, or 2 if not set
     */
    public static int getTransferType(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // The default of 2 falls into the ANDROID group of setTransferType.
        return preferences.getInt(TRANSFER_TYPE, XTConstants.TRANSFER_TYPE_ANDROID);
    }

    /**
     * Sets the transfer method that was used.
     * @param context to use
     * @param transferMethod value to set
     */
    public static void setTransferMethod(Context context, int transferMethod) {
        putIntPreference(context, TRANSFER_METHOD, transferMethod);
    }

    /**
     * Gets the transfer method that was set.
     * @param context to use
     * @return the transfer method, or 1 if not set
     */
    public static int getTransferMethod(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getInt(TRANSFER_METHOD, 1);
    }

    /**
     * Saves the access token to preferences.
     * @param context to use
     * @param accessToken to save
     */
    public static void saveAccessToken(Context context, AccessToken accessToken) {
        // accessToken must not be null. It is stored as three separate entries that
        // loadAccessToken reads back together.
        putStringPreference(context, ACCESS_TOKEN_VALUE, accessToken.getToken());
        putLongPreference(context, ACCESS_TOKEN_EXPIRATION, accessToken.getExpirationTime());
        putLongPreference(context, ACCESS_TOKEN_SIZE_LIMIT, accessToken.getMaxSize());
    }

    /**
     * Loads access from preferences.
     * @param context to use
     * @return accessToken if saved or in syntactically invalid state if none saved
     */
    public static AccessToken loadAccessToken(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // With nothing saved this builds a token with a null value, zero expiration and zero size
        // limit.
        String token = preferences.getString(ACCESS_TOKEN_VALUE, null);
        long exp = preferences.getLong(ACCESS_TOKEN_EXPIRATION, 0);
        long maxSize = preferences.getLong(ACCESS_TOKEN_SIZE_LIMIT, 0);

        return new AccessToken(token, exp, maxSize);
    }

    /**
     * Sets the accountName to put in preferences to given value.
     * @param context to use
     * @param accountName to store
     */
    public static void setAccountName(Context context, String accountName) {
        putStringPreference(context, ACCOUNT_NAME, accountName);
    }

    /**
     * Gets the accountName from preferences.
     * @param context to use
     * @return The stored account name
     */
    public static String getAccountName(Context context) {
        // Returns an empty string, not null, when no account was stored.
        return getPreferences(context).getString(ACCOUNT_NAME, "");
    }

    /**
     * Sets the contentImported value to the given value.
     * @param context to use
     * @param contentImported flag
     */
    public static void setContentImported(Context context, boolean contentImported) {
        putBooleanPreference(context, CONTENT_IMPORTED, contentImported);
    }

    /**
     * Gets the boolean flag which tells if the content has been imported.
     * @param context to use
     * @return true if content was imported
     */
    public static boolean isContentImported(Context context) {
        return getPreferences(context).getBoolean(CONTENT_IMPORTED, false);
    }

    /**
     * Store the checksum of the current transfer.
     * @param context to use
     * @param checksum value
     */
    public static void setXtcloudContentChecksum(Context context, String checksum) {
        putStringPreference(context, XTCLOUD_CONTENT_CHECKSUM, checksum);
    }

    /**
     * Getter for the checksum of the current transfer.
     * @param context to use
     * @return the stored checksum or null
     */
    public static String getXtcloudContentChecksum(Context context) {
        return getPreferences(context).getString(XTCLOUD_CONTENT_CHECKSUM, null);
    }

    public static void setXtcloudContentToTransfer(Context context, Set<String> toUpload) {
        putStringSetPreference(context, XTCLOUD_CONTENT_TO_TRANSFER, toUpload);
    }

    public static Set<String> getXtcloudContentToTransfer(Context context) {
        // Returns a copy because the set handed out by SharedPreferences must not be modified.
        // Callers may change the copy freely.
        return new HashSet<String>(getPreferences(context)
                .getStringSet(XTCLOUD_CONTENT_TO_TRANSFER, new HashSet<String>()));
    }

    public static void setXtcloudContentLeft(Context context, Set<String> left) {
        putStringSetPreference(context, XTCLOUD_CONTENT_LEFT, left);
    }

    /**
     * Getter for already downloaded chunks.
     * @param context to use
     * @return chunks already downloaded
     */
    public static Set<String> getXtcloudDownloadedChunks(Context context) {
        // Copied for the same reason as the content-to-transfer set. An empty set means no chunk
        // has been recorded yet.
        return new HashSet<String>(getPreferences(context)
                .getStringSet(XTCLOUD_DOWNLOADED_CHUNKS, new HashSet<String>()));
    }

    /**
     * Use this method to set/reset downloaded chunks.
     * @param context to use
     * @param chunkHashes that has been downloaded so far
     */
    public static void setXtcloudDownloadedChunks(
            Context context, Set<String> chunkHashes) {

        // Passing the full set replaces the stored one, so an empty set resets progress.
        putStringSetPreference(context, XTCLOUD_DOWNLOADED_CHUNKS, chunkHashes);
    }

    public static Set<String> getXtcloudContentLeft(Context context) {
        return new HashSet<String>(getPreferences(context)
                .getStringSet(XTCLOUD_CONTENT_LEFT, new HashSet<String>()));
    }

    /**
     * Use this method to put a value to "XTCLOUD_TOTAL_SIZE" key for the preference.
     * @param context to use
     * @param totalSize of the content
     */
    public static void setXtcloudTotalSize (Context context, long totalSize) {
        putLongPreference(context, XTCLOUD_TOTAL_SIZE, totalSize);
    }

    /**
     * Get the total size from preferences.
     * @param context to use
     * @return total size of the content
     */
    public static long getXtcloudTotalSize(Context context) {
        return getPreferences(context).getLong(XTCLOUD_TOTAL_SIZE, 0);
    }

    public static void setXtcloudContentProcessedSize(Context context, long processed) {
        putLongPreference(context, XTCLOUD_CONTENT_PROCESSED_SIZE, processed);
    }

    /**
     * Shares its entry with getXtcloudProcessedSize, as both key constants have the same string.
     */
    public static long getXtcloudContentProcessedSize(Context context) {
        return getPreferences(context).getLong(XTCLOUD_CONTENT_PROCESSED_SIZE, 0);
    }

    public static void setXtcloudTotalTransferSize(Context context, long transferSize) {
        putLongPreference(context, XTCLOUD_TOTAL_TRANSFER_SIZE, transferSize);
    }
    public static long getXtcloudTotalTransferSize(Context context) {
        return getPreferences(context).getLong(XTCLOUD_TOTAL_TRANSFER_SIZE, 0);
    }

    public static void setXtcloudPolyChunkFilePath(Context context, String path) {
        putStringPreference(context, XTCLOUD_POLY_CHUNK_FILE_PATH, path);
    }

    public static String getXtcloudPolyChunkFilePath(Context context) {
        return getPreferences(context).getString(XTCLOUD_POLY_CHUNK_FILE_PATH, null);
    }

    /**
     * Set xtcloud processed size.
     * @param context to use
     * @param processed  size
     */
    public static void setXtcloudProcessedSize(Context context, long processed) {
        putLongPreference(context, XTCLOUD_PROCESSED_SIZE, processed);
    }

    /**
     * Get xtcloud processed size.
     * @param context to use
     * @return xtcloud processed size
     */
    public static long getXtcloudProcessedSize(Context context) {
        // Returns 0 when no progress was stored.
        return getPreferences(context).getLong(XTCLOUD_PROCESSED_SIZE, 0);
    }

    /**
     * Sets the expiration date until the content is stored in the cloud.
     * @param context to use
     * @param date is the expiration date
     */
    public static void setXtcloudExpirationDate(Context context, String date) {
        putStringPreference(context, EXP_DATE, date);
    }

    /**
     * Gets the expiration date until the content is stored in the cloud.
     * @param context to use
     * @return the date until the content is stored in the cloud.
     */
    public static String getXtcloudExpirationDate(Context context) {
        return getPreferences(context).getString(EXP_DATE, null);
    }

    /**
     * Set the last transfer status for a receiver device.
     * @param context to use
     * @param status  of the transfer
     */
    public static void setLatestReceiverTransferStatus(Context context, int status) {
        // Writes and notifies only when the status actually changes, so provider observers are not
        // woken for repeated values.
        if (getLatestReceiverTransferStatus(context) != status) {
            putIntPreference(context, LATEST_RECEIVER_TRANSFER_STATUS, status);
            // Observers of the provider URI learn of the new status through this notification.
            context.getContentResolver().notifyChange(ProviderContract.PROVIDER_URI, null);
        }
    }

    /**
     * Get the stored transfer status for a receiver device.
     * @param context to use
     * @return the status of transfer
     */
    public static int getLatestReceiverTransferStatus(Context context) {
        // 0 means no status has been stored yet.
        return getPreferences(context).getInt(LATEST_RECEIVER_TRANSFER_STATUS, 0);
    }

    /**
     * Set the last transfer status for a sender device.
     * @param context to use
     * @param status  of the transfer
     */
    public static void setLatestSenderTransferStatus(Context context, int status) {
        // Same change-only write and notify rule as for the receiver status.
        if (getLatestSenderTransferStatus(context) != status) {
            putIntPreference(context, LATEST_SENDER_TRANSFER_STATUS, status);
            context.getContentResolver().notifyChange(ProviderContract.PROVIDER_URI, null);
        }
    }

    /**
     * Get the stored transfer status for a sender device.
     * @param context to use
     * @return the status of transfer
     */
    public static int getLatestSenderTransferStatus(Context context) {
        return getPreferences(context).getInt(LATEST_SENDER_TRANSFER_STATUS, 0);
    }

    /**
     * Set the state when the user has chosen content to transfer.
     * @param context to use
     * @param value s the preference that has been set
     */
    public static void setSelectedForTransferState(Context context, int value) {
        // Stored in the default shared preferences with a synchronous commit().
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                        .putInt(SELECTED_FOR_TRANSFER_STATE, value).commit();
    }

    /**
     * Get the state of selected for transfer state.
     * @param context to use
     * @return the stored state, or 0 if not set
     */
    public static int getSelectedForTransferState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(SELECTED_FOR_TRANSFER_STATE, 0);
    }

    /**
     * Set the amount of storage used.
     * @param context to use
     * @param cloudStorageSize is the amount of storage used
     */
    public static void setXtcloudUsedCloudStorage(Context context, long cloudStorageSize) {
        putLongPreference(context, XTCLOUD_USED_CLOUD_STORAGE, cloudStorageSize);
    }

    /**
     * Get the amount of storage used.
     * @param context to use
     * @return amount of storage used
     */
    public static long getXtcloudUsedCloudStorage(Context context) {
        return getPreferences(context).getLong(XTCLOUD_USED_CLOUD_STORAGE, 0);
    }

    /**
     * Enable/disable forcing xt cloud production.
     * @param context to use
     * @param value enable or disable
     */
    public static void setOverrideForceXtCloudProduction(Context context, boolean value) {
        // Reset caches
        TransferApplication.isDeviceSupported = value;
        putBooleanPreference(context, OVERRIDE_FORCE_XT_CLOUD_PRODUCTION, value);
    }

    /**
     * Check if xt cloud production is forced.
     * @param context to use
     * @return value
     */
    public static boolean isOverrideForceXtCloudProduction(Context context) {
        return getPreferences(context).getBoolean(OVERRIDE_FORCE_XT_CLOUD_PRODUCTION, false);
    }

    /**
     * Enable/disable override log to file.
     * @param context to use
     * @param value enable or disable
     */
    public static void setOverrideLogToFile(Context context, boolean value) {
        // Reset caches
        TransferApplication.isSmsRoleAvailable = value;
        putBooleanPreference(context, OVERRIDE_LOG_TO_FILE, value);
    }

    /**
     * Check if log to file should be enabled or not.
     * @param context to use
     * @return state of flag
     */
    public static boolean isOverrideLogToFile(Context context) {
        return getPreferences(context).getBoolean(OVERRIDE_LOG_TO_FILE, false);
    }

    public static void setOverrideSaveAndroidBackup(Context context, boolean value) {
        // Reset caches
        TransferApplication.isIosBackupEnabled = value;
        putBooleanPreference(context, OVERRIDE_SAVE_ANDROID_BACKUP, value);
    }

    public static boolean isOverrideSaveAndroidBackup(Context context) {
        return getPreferences(context).getBoolean(OVERRIDE_SAVE_ANDROID_BACKUP, false);
    }

    public static void setOverrideSaveIosBackup(Context context, boolean value) {
        // Reset caches
        TransferApplication.isMediaSyncEnabled = value;
        putBooleanPreference(context, OVERRIDE_SAVE_IOS_BACKUP, value);
    }

    public static boolean isOverrideSaveIosBackup(Context context) {
        return getPreferences(context).getBoolean(OVERRIDE_SAVE_IOS_BACKUP, false);
    }

    public static void setUpdateHandled(Context context, boolean value) {
        putBooleanPreference(context, UPDATE_HANDLED, value);
    }

    public static boolean isUpdateHandled(Context context) {
        return getPreferences(context).getBoolean(UPDATE_HANDLED, false);
    }

    public static boolean isSamplingDisabled(Context context) {
        return getPreferences(context).getBoolean(SAMPLING_DISABLED, false);
    }

    /**
     * Fetches the iOS versions unsupported for iCloud transfer.
     * @param context to use
     * @return set of versions
     */
    public static Set<String> getIosUnsupportedIcloudVersions(Context context) {
        // Returned without a copy, so callers must not modify this set.
        return getPreferences(context).getStringSet(IOS_UNSUPPORTED_ICLOUD_VERSIONS,
                new HashSet<String>());
    }

    /**
     * Stores the iOS versions unsupported for iCloud transfer.
     * @param context to use
     * @param stringSet of versions
     */
    public static void setIosUnsupportedIcloudVersions(
           Context context, Set<String> stringSet) {
        putStringSetPreference(context, IOS_UNSUPPORTED_ICLOUD_VERSIONS, stringSet);
    }

    /**
     * Fetches the iOS versions unsupported for cable transfer.
     * @param context to use
     * @return set of versions
     */
    public static Set<String> getIosUnsupportedCableVersions(Context context) {
        // Returned without a copy, so callers must not modify this set.
        return getPreferences(context).getStringSet(IOS_UNSUPPORTED_CABLE_VERSIONS,
                new HashSet<String>());
    }

    /**
     * Stores the iOS versions unsupported for cable transfer.
     * @param context to use
     * @param stringSet of versions
     */
    public static void setIosUnsupportedCableVersions(
            Context context, Set<String> stringSet) {
        putStringSetPreference(context, IOS_UNSUPPORTED_CABLE_VERSIONS, stringSet);
    }

    /**
     * Stores content types as a comma-separated string, for example {1, 3, 7} becomes "1,3,7".
     */
    public static void setSupportedContents(Context context, int[] contentTypes) {
        String val = null;
        // A null or empty array stores null, which putString treats as removing the key.
        if (contentTypes != null && contentTypes.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < contentTypes.length; i++) {
                builder.append(String.valueOf(contentTypes[i]));
                // The comma goes only between values, so there is no trailing separator.
                if (i < (contentTypes.length - 1)) {
                    builder.append(",");
                }
            }
            val = builder.toString();
        }
        putStringPreference(context, SUPPORTED_CONTENTS, val);
    }

    public static void setHwConf(Context context, String hwConf) {
        putStringPreference(context, HW_CONF, hwConf);
    }

    public static String getHwConf(Context context) {
        // Returns an empty string, not null, when nothing was stored.
        return getPreferences(context).getString(HW_CONF, "");
    }

    /**
     * The put helpers below all use apply(). The in-memory value changes at once and the disk
     * write happens in the background.
     */
    private static void putBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private static void putStringPreference(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static void putLongPreference(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private static void putIntPreference(Context context, String key, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private static void putStringSetPreference(Context context, String key, Set<String> value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    public static void setDefaultSmsApplicationPackage(Context context, String packageName) {
        putStringPreference(context, DEFAULT_SMS_APPLICATION_PACKAGE, packageName);
    }

    public static String getDefaultSmsApplicationPackage(Context context) {
        // Returns an empty string, not null, when no package was stored.
        return getPreferences(context).getString(DEFAULT_SMS_APPLICATION_PACKAGE, "");
    }

    /**
     * Must match the SDCARD cases in setTransferType.
     */
    public static boolean isTransferTypeSdCard(Context context) {
        int transferType = getTransferType(context);
        return transferType == XTConstants.TRANSFER_TYPE_SD_CARD
                || transferType == XTConstants.TRANSFER_TYPE_SD_CARD_BACKUP
                || transferType == XTConstants.TRANSFER_TYPE_SD_CARD_RESTORE;
    }

    public static boolean isTransferTypeWindowsPhone(Context context) {
        return getTransferType(context) == XTConstants.TRANSFER_TYPE_WINDOWS;
    }

    /**
     * Must match the IPHONE cases in setTransferType.
     */
    public static boolean isTransferTypeIphone(Context context) {
        int transferType = getTransferType(context);
        return transferType == XTConstants.TRANSFER_TYPE_IOS
                || transferType == XTConstants.TRANSFER_TYPE_ICLOUD;
    }

    public static void setSdCardEncryptionSalt(Context context, String salt) {
        // Stored in the default shared preferences, unlike most keys in this class.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                ENCRYPT_SD_CARD, salt).apply();
    }

    public static String getSdCardEncryptionSalt(Context context) {
        // The salt and the signature default to an empty string, but the IV defaults to null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                ENCRYPT_SD_CARD, "");
    }

    public static void setSdCardEncryptionIv(Context context, String iv) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                ENCRYPTION_IV, iv).apply();
    }

    public static String getSdCardEncryptionIv(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                ENCRYPTION_IV, null);
    }

    public static void setSdCardEncryptionSignature(Context context, String signature) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                ENCRYPTION_SIGNATURE, signature).apply();
    }

    public static String getSdCardEncryptionSignature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                ENCRYPTION_SIGNATURE, "");
    }

    public static void setNumberOfPasswordAttempts(Context context, int numberOfPasswordAttempts) {
        putIntPreference(context, NUMBER_OF_PASSWORD_ATTEMPTS, numberOfPasswordAttempts);
    }

    public static int getNumberOfPasswordAttempts(Context context) {
        // Returns 0 when no attempt count was stored.
        return getPreferences(context).getInt(NUMBER_OF_PASSWORD_ATTEMPTS, 0);
    }

}
