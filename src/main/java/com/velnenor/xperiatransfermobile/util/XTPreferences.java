/*
 * Persists the transfer app's state as key/value pairs and exposes it through static getter/setter
 * pairs. Most values go to the private SharedPreferences file "XperiaTransferFile" through the
 * overloaded private setPref helpers, which all write with apply(). A few keys, such as step
 * counts, selection state and SD-card encryption values, live in the default SharedPreferences
 * instead, so the two stores never see each other's keys. Some setters also have side effects
 * beyond storage: analytics events, the library-wide TransferUtils transfer type, a content-change
 * notification on XtmContract.CONTENT_URI, and static flags on TransferApplication. Derived
 * predicates such as isIOSTransfer read the stored transfer type back.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.XtmContract;
import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;

import java.util.HashSet;
import java.util.Set;

/**
 * Handle application preferences.
 */
public class XTPreferences {
    public static void setHasCtaDataDisclaimerBeenAllowed(Context context, boolean hasAllowed) {
        setPref(context, "cta_data_disclaimer", hasAllowed);
    }

    public static boolean getHasCtaDataDisclaimerBeenAllowed(Context context) {
        return getSharedPreferences(context).getBoolean("cta_data_disclaimer", false);
    }

    public static boolean getIsChinaSimCardInserted(Context context) {
        return getSharedPreferences(context).getBoolean("china_sim_card_inserted", false);
    }

    public static void setIsChinaSimCardInserted(Context context, boolean isInserted) {
        setPref(context, "china_sim_card_inserted", isInserted);
    }

    public static void setAppStartedFrom(Context context, int appStartedFrom) {
        setPref(context, "app_started_from", appStartedFrom);
    }

    public static int getAppStartedFrom(Context context) {
        // Without a stored value, the app counts as started from the launcher, so
        // isStartedFromGTKI returns false until setAppStartedFrom has been called with the GTKI
        // constant.
        return getSharedPreferences(context).getInt("app_started_from", XTConstants.APP_STARTED_FROM_LAUNCHER);
    }

    public static void setAppWasUsed(Context context) {
        setPref(context, "app_was_used", true);
    }

    public static boolean wasAppUsed(Context context) {
        return getSharedPreferences(context).getBoolean("app_was_used", false);
    }

    public static boolean isStartedFromGTKI(Context context){
        return getAppStartedFrom(context) == XTConstants.APP_STARTED_FROM_GTKI;
    }

    public static void setDisclaimerVerified(Context context) {
        setPref(context, "disclaimer_verified", true);
    }

    public static boolean isDisclaimerVerified(Context context) {
        return getSharedPreferences(context).getBoolean("disclaimer_verified", false);
    }

    public static void setShouldShowBackupNotificationShown(Context context, boolean shouldShowBackupNotification) {
        setPref(context, "shouldShowBackupNotification", shouldShowBackupNotification);
    }

    /**
     * Defaults to true, so the backup notification is shown until a caller explicitly stores
     * false.
     */
    public static boolean shouldShowBackupNotification(Context context) {
        return getSharedPreferences(context).getBoolean("shouldShowBackupNotification", true);
    }

    /**
     * Writes to the default SharedPreferences, not to "XperiaTransferFile", and uses commit(),
     * which writes to disk synchronously on the calling thread. Readers must use
     * getTotalStepsCount rather than getSharedPreferences to see this value.
     */
    public static void setTotalStepsCount(Context context, int totalStepsCount) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt("total_steps_count", totalStepsCount)
                .commit();
    }

    public static int getTotalStepsCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("total_steps_count", 0);
    }

    public static void setXTCloudUploadInProgress(Context context, boolean isInProgress) {
        setPref(context, "xtcloud_upload_in_progress", isInProgress);
    }

    public static boolean getXTCloudUploadInProgress(Context context) {
        return getSharedPreferences(context).getBoolean("xtcloud_upload_in_progress", false);
    }

    public static void setXTCloudDownloadInProgress(Context context, boolean isInProgress) {
        setPref(context, "xtcloud_download_in_progress", isInProgress);
    }

    public static boolean getXTCloudDownloadInProgress(Context context) {
        return getSharedPreferences(context).getBoolean("xtcloud_download_in_progress", false);
    }

    public static void setUserSelectedSender(Context context, boolean userSelectedSender) {
        setPref(context, "user_selected_sender", userSelectedSender);
    }

    /**
     * The caller supplies the fallback, so the result for a never-set flag depends on the call
     * site rather than on this class.
     */
    public static boolean isUserSelectedSender(Context context, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean("user_selected_sender", defaultValue);
    }

    public static void setWifiRequired(Context context, boolean isWifiRequired) {
        // The analytics event is sent only when Wi-Fi becomes required and analytics is enabled.
        // Storing false is silent, but the value is persisted in both cases.
        if (isWifiRequired && Analytics.isEnabled()) {
            String WIFI_REQUIRED_ACTION = "wifi is required";
            String WIFI_REQUIRED_LABEL = "yes";
            Analytics.getInstance().sendEvent(Analytics.getInstance().getTransferCategory(),
                    WIFI_REQUIRED_ACTION, WIFI_REQUIRED_LABEL);
        }
        setPref(context, "wifi_required", isWifiRequired);
    }

    public static boolean getWifiRequired(Context context) {
        return getSharedPreferences(context).getBoolean("wifi_required", false);
    }

    public static void setActiveIosDeviceUuid(Context context, String uuid) {
        setPref(context, "ios_active_uuid", uuid);
    }

    public static String getActiveIosDeviceUuid(Context context) {
        // Returns null when no device has been stored, so callers must handle a missing UUID.
        return getSharedPreferences(context).getString("ios_active_uuid", null);
    }

    public static void setActiveIosProductVersion(Context context, String productVersion) {
        setPref(context, "ios_active_product_version", productVersion);
    }

    public static String getActiveIosProductVersion(Context context) {
        return getSharedPreferences(context).getString("ios_active_product_version", null);
    }

    /**
     * Every setPref overload and most getters open this same private-mode file by name. Keys
     * written here are invisible to the PreferenceManager default-preference accessors further
     * down.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("XperiaTransferFile", Context.MODE_PRIVATE);
    }

    public static boolean isBackupCompleted(Context context) {
        return getSharedPreferences(context).getBoolean("backup_completed", false);
    }

    public static void setBackupCompleted(Context context, boolean infoShown) {
        setPref(context, "backup_completed", infoShown);
    }

    /**
     * Both the counter update and the event depend on analytics being enabled. When analytics is
     * off, the stored count is not incremented at all.
     */
    public static void increaseNbrOfTransfers(Context context, String key) {
        if (Analytics.isEnabled()) {
            SharedPreferences prefs = getSharedPreferences(context);
            // A missing key starts at 0. The pre-increment means the first call stores and reports
            // 1; a stored 4 becomes 5, and 5 is both written and sent as the event value.
            int nbrOfTransfers = prefs.getInt(key, 0);
            prefs.edit().putInt(key, ++nbrOfTransfers).apply();

            // Only six keys map to an event category. Any other key is still incremented and
            // stored, but no event is sent.
            if (key.equals("nbr_of_transfers_android")) {
                Analytics.getInstance().sendEvent(
                        "Android: transfer",
                        "counter",
                        "number of transfers",
                        nbrOfTransfers);
            } else if (key.equals("nbr_of_xtcloud_uploads")) {
                Analytics.getInstance().sendEvent(
                        "XT Cloud: upload",
                        "counter",
                        "number of transfers",
                        nbrOfTransfers);
            } else if (key.equals("nbr_of_xtcloud_downloads")) {
                Analytics.getInstance().sendEvent(
                        "XT Cloud: download",
                        "counter",
                        "number of transfers",
                        nbrOfTransfers);
            } else if (key.equals("nbr_of_transfers_ios")) {
                Analytics.getInstance().sendEvent(
                        "iOS: transfer",
                        "counter",
                        "number of transfers",
                        nbrOfTransfers);
            } else if (key.equals("nbr_of_transfers_icloud")) {
                Analytics.getInstance().sendEvent(
                        "iCloud: transfer",
                        "counter",
                        "number of transfers",
                        nbrOfTransfers);
            } else if (key.equals("nbr_of_transfers_windows")) {
                Analytics.getInstance().sendEvent(
                        "Windows Cloud: transfer",
                        "counter",
                        "number of transfers",
                        nbrOfTransfers);
            }
        }
    }

    /**
     * Translates the app's transfer-type constant into a readable name for crash reporting and
     * into the library-wide TransferUtils type. Several app types share one library type: iOS and
     * iCloud both map to IPHONE; Android and both XT Cloud directions map to ANDROID; the three SD
     * card variants map to SDCARD.
     */
    public static void setTransferType(Context context, int transferType) {
        String typeName = "Unknown";
        switch (transferType) {
            case XTConstants.TRANSFER_TYPE_IOS:
                typeName = "iOS";
                TransferUtils.setTransferType(TransferUtils.TransferType.IPHONE);
                break;
            case XTConstants.TRANSFER_TYPE_ANDROID:
                typeName = "Android";
                TransferUtils.setTransferType(TransferUtils.TransferType.ANDROID);
                break;
            case XTConstants.TRANSFER_TYPE_WINDOWS:
                typeName = "Windows";
                TransferUtils.setTransferType(TransferUtils.TransferType.WINDOWS_PHONE);
                break;
            case XTConstants.TRANSFER_TYPE_ICLOUD:
                typeName = "iCloud";
                TransferUtils.setTransferType(TransferUtils.TransferType.IPHONE);
                break;
            case XTConstants.TRANSFER_TYPE_XTCLOUD_UPLOAD:
                typeName = "XTCloud Upload";
                TransferUtils.setTransferType(TransferUtils.TransferType.ANDROID);
                break;
            case XTConstants.TRANSFER_TYPE_XTCLOUD_DOWNLOAD:
                typeName = "XTCloud Download";
                TransferUtils.setTransferType(TransferUtils.TransferType.ANDROID);
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD:
                typeName = "Sd card";
                TransferUtils.setTransferType(TransferUtils.TransferType.SDCARD);
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD_BACKUP:
                typeName = "Sd card backup";
                TransferUtils.setTransferType(TransferUtils.TransferType.SDCARD);
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD_RESTORE:
                typeName = "Sd card restore";
                TransferUtils.setTransferType(TransferUtils.TransferType.SDCARD);
                break;
        }
        Analytics.sendCustomKey("Transfer_Type", typeName);

        setPref(context, "transferType", transferType);
    }

    public static int getTransferType(Context context) {
        // Falls back to the Android type when nothing has been stored, so isSdCardTransfer,
        // isWindowsPhoneTransfer and isIOSTransfer all return false on a fresh install.
        return getSharedPreferences(context).getInt("transferType", XTConstants.TRANSFER_TYPE_ANDROID);
    }

    public static void setTransferMethod(Context context, int transferMethod) {
        setPref(context, "transferMethod", transferMethod);
    }

    public static int getTransferMethod(Context context) {
        return getSharedPreferences(context).getInt("transferMethod", 1);
    }

    /**
     * Stores the three token fields under separate keys with three separate apply() calls. The
     * token argument must be non-null, because its getters are called directly.
     */
    public static void setAccessToken(Context context, AccessToken token) {
        setPref(context, "access_token_value", token.getToken());
        setPref(context, "access_token_expiration", token.getExpirationTime());
        setPref(context, "access_token_size_limit", token.getMaxSize());
    }

    /**
     * Rebuilds the token from the three keys written by setAccessToken. When nothing was stored,
     * the result is a token with a null value and 0 for both expiration and size limit, never a
     * null reference.
     */
    public static AccessToken getAccessToken(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        String tokenValue = prefs.getString("access_token_value", null);
        long tokenExpiration = prefs.getLong("access_token_expiration", 0);
        long tokenSizeLimit = prefs.getLong("access_token_size_limit", 0);
        return new AccessToken(tokenValue, tokenExpiration, tokenSizeLimit);
    }

    public static void setAccountName(Context context, String name) {
        setPref(context, "account_name", name);
    }

    public static String getAccountName(Context context) {
        // Returns an empty string rather than null when no account name has been stored.
        return getSharedPreferences(context).getString("account_name", "");
    }

    public static void setContentImported(Context context, boolean isImported) {
        setPref(context, "contentImported", isImported);
    }

    public static boolean isContentImported(Context context) {
        return getSharedPreferences(context).getBoolean("contentImported", false);
    }

    public static void setXTCloudLastContentChecksum(Context context, String checksum) {
        setPref(context, "xtcloud_content_checksum", checksum);
    }

    public static String getXTCloudLastContentChecksum(Context context) {
        return getSharedPreferences(context).getString("xtcloud_content_checksum", null);
    }

    public static void setXTCloudContentToTransfer(Context context, Set<String> contentIds) {
        setPref(context, "xtcloud_content_to_transfer", contentIds);
    }

    public static Set<String> getXTCloudContentToTransfer(Context context) {
        // Copies the stored set into a new HashSet, so callers may modify the result without
        // touching the instance SharedPreferences holds internally. A missing key yields an empty,
        // modifiable set.
        return new HashSet<String>(getSharedPreferences(context).getStringSet("xtcloud_content_to_transfer", new HashSet<String>()));
    }

    public static void setXTCloudContentLeftToTransfer(Context context, Set<String> contentIds) {
        setPref(context, "xtcloud_content_left", contentIds);
    }

    public static Set<String> getXTCloudDownloadedChunks(Context context) {
        return new HashSet<>(getSharedPreferences(context).getStringSet("xtcloud_downloaded_chunks",
                new HashSet<String>()));
    }

    public static void setXTCloudDownloadedChunks(Context context, Set<String> downloadedChunks) {
        setPref(context, "xtcloud_downloaded_chunks", downloadedChunks);
    }

    public static Set<String> getXTCloudContentLeftToTransfer(Context context) {
        return new HashSet<String>(getSharedPreferences(context).getStringSet("xtcloud_content_left", new HashSet<String>()));
    }

    public static void setXTCloudProgressTotalProcessedSize(Context context, long totalSize) {
        setPref(context, "xtcloud_total_size", totalSize);
    }

    public static long getXTCloudProgressTotalProcessedSize(Context context) {
        return getSharedPreferences(context).getLong("xtcloud_total_size", 0);
    }

    /**
     * Shares the key "xtcloud_content_processed_size" with setXTCloudProcessedContentSize, so both
     * setter/getter pairs read and write one value.
     */
    public static void setXTCloudProgressContentProcessedSize(Context context, long contentProcessedSize) {
        setPref(context, "xtcloud_content_processed_size", contentProcessedSize);
    }

    public static long getXTCloudProgressContentProcessedSize(Context context) {
        return getSharedPreferences(context).getLong("xtcloud_content_processed_size", 0);
    }

    public static void setXTCloudProgressTotalTransferSize(Context context, long totalTransferSize) {
        setPref(context, "xtcloud_total_transfer_size", totalTransferSize);
    }

    public static long getXTCloudProgressTotalTransferSize(Context context) {
        return getSharedPreferences(context).getLong("xtcloud_total_transfer_size", 0);
    }

    public static void setPolyChunkCurrentPath(Context context, String path) {
        setPref(context, "xtcloud_poly_chunk_file_path", path);
    }

    public static String getPolyChunkCurrentPath(Context context) {
        return getSharedPreferences(context).getString("xtcloud_poly_chunk_file_path", null);
    }

    /**
     * Same key as the progress content processed size above; a write through either setter is
     * returned by both getters.
     */
    public static void setXTCloudProcessedContentSize(Context context, long size) {
        setPref(context, "xtcloud_content_processed_size", size);
    }

    public static long getXTCloudProcessedContentSize(Context context) {
        return getSharedPreferences(context).getLong("xtcloud_content_processed_size", 0);
    }

    public static void setXTCloudFormattedExpirationDate(Context context, String expirationDate) {
        setPref(context, "xtcloud_expiration_date", expirationDate);
    }

    public static String getXTCloudFormattedExpirationDate(Context context) {
        return getSharedPreferences(context).getString("xtcloud_expiration_date", null);
    }

    public static void setLatestReceiverTransferStatus(Context context, int status) {
        // Writes and notifies only on a real change. Because an absent value reads as 0, storing 0
        // on a fresh install neither persists anything nor notifies observers.
        if (getLatestReceiverTransferStatus(context) != status) {
            setPref(context, "latest_receiver_transfer_status", status);

            //Notify the UI about the change
            context.getContentResolver().notifyChange(XtmContract.CONTENT_URI, null);
        }
    }

    public static int getLatestReceiverTransferStatus(Context context) {
        return getSharedPreferences(context).getInt("latest_receiver_transfer_status", 0);
    }

    public static void setLatestSenderTransferStatus(Context context, int status) {
        if (getLatestSenderTransferStatus(context) != status) {
            // Same change-only rule as the receiver status; both statuses notify the same content
            // URI, so one observer sees changes to either.
            setPref(context, "latest_sender_transfer_status", status);
            //Notify the UI about the change
            context.getContentResolver().notifyChange(XtmContract.CONTENT_URI, null);
        }
    }

    public static int getLatestSenderTransferStatus(Context context) {
        return getSharedPreferences(context).getInt("latest_sender_transfer_status", 0);
    }

    /**
     * Like the step count, this lives in the default SharedPreferences and is written
     * synchronously with commit().
     */
    public static void setSelectedForTransferState(Context context, int selectedForTransferState) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt("selectedForTransferState", selectedForTransferState)
                .commit();
    }

    public static int getSelectedForTransferState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("selectedForTransferState", 0);
    }

    public static void setXTCloudUsedStorage(Context context, long size) {
        setPref(context, "xtcloud_used_cloud_storage", size);
    }

    public static long getXTCloudUsedStorage(Context context) {
        return getSharedPreferences(context).getLong("xtcloud_used_cloud_storage", 0);
    }

    public static void setOverrideForceXtCloudProduction(Context context, boolean overrideForceXtCloudProduction) {
        // Besides persisting the value, this assigns it to a static TransferApplication field so
        // the running process sees it at once; the stored value only feeds that field again if
        // other code reads it back.
        TransferApplication.isDeviceSupported = overrideForceXtCloudProduction;
        setPref(context, "override_force_xt_cloud_production", overrideForceXtCloudProduction);
    }

    public static boolean getOverrideForceXtCloudProduction(Context context) {
        return getSharedPreferences(context).getBoolean("override_force_xt_cloud_production", false);
    }

    public static void setOverrideLogToFile(Context context, boolean overrideLogToFile) {
        // Also mirrors the value into a static TransferApplication field before storing it. The
        // other override setters below follow the same pattern.
        TransferApplication.isSmsRoleAvailable = overrideLogToFile;
        setPref(context, "override_log_to_file", overrideLogToFile);
    }

    public static boolean getOverrideLogToFile(Context context) {
        return getSharedPreferences(context).getBoolean("override_log_to_file", false);
    }


    public static void setOverrideSaveAndroidBackup(Context context, boolean overrideSaveAndroidBackup) {
        TransferApplication.isIosBackupEnabled = overrideSaveAndroidBackup;
        setPref(context, "override_save_android_backup", overrideSaveAndroidBackup);
    }

    public static boolean getOverrideSaveAndroidBackup(Context context) {
        return getSharedPreferences(context).getBoolean("override_save_android_backup", false);
    }

    public static void setOverrideSaveIosBackup(Context context, boolean overrideSaveIosBackup) {
        TransferApplication.isMediaSyncEnabled = overrideSaveIosBackup;
        setPref(context, "override_save_ios_backup", overrideSaveIosBackup);
    }

    public static boolean getOverrideSaveIosBackup(Context context) {
        return getSharedPreferences(context).getBoolean("override_save_ios_backup", false);
    }

    /**
     * Unlike the XT Cloud set getters, this returns the set held by SharedPreferences without
     * copying it. Android requires that such a set not be modified, so callers must copy it before
     * changing it.
     */
    public static Set<String> getIOSUnsupportedICloudVersions(Context context) {
        return getSharedPreferences(context).getStringSet("ios_unsupported_icloud_versions", new HashSet<String>());
    }

    public static void setIOSUnsupportedICloudVersions(Context context, Set<String> unsupportedIcloudVersions) {
        setPref(context, "ios_unsupported_icloud_versions", unsupportedIcloudVersions);
    }

    /**
     * Also returns the SharedPreferences instance directly; treat the result as read-only.
     */
    public static Set<String> getIOSUnsupportedCableVersions(Context context) {
        return getSharedPreferences(context).getStringSet("ios_unsupported_cable_versions", new HashSet<String>());
    }

    public static void setIOSUnsupportedCableVersions(Context context, Set<String> unsupportedCableVersions) {
        setPref(context, "ios_unsupported_cable_versions", unsupportedCableVersions);
    }

    /**
     * Serialises the ids as one comma-separated string. For example, {3, 7, 12} is stored as
     * "3,7,12", with no trailing comma because the separator is appended only before the last
     * index.
     */
    public static void setSupportedContentIds(@NonNull Context context, @Nullable int[] contents) {
        String supportedContent = null;
        if (contents != null && contents.length > 0) {
            StringBuilder contentIds = new StringBuilder();
            for (int i = 0; i < contents.length; i++) {
                contentIds.append(String.valueOf(contents[i]));
                if (i < contents.length - 1) {
                    contentIds.append(",");
                }
            }
            supportedContent = contentIds.toString();
        }

        // A null or empty array leaves supportedContent null, and putString with null removes the
        // key, so getSupportedContentIds then returns null.
        setPref(context, "supported_contents", supportedContent);
    }

    @Nullable
    public static int[] getSupportedContentIds(@NonNull Context context) {
        String supportedContent = getSharedPreferences(context).getString("supported_contents", null);
        // Both a missing key and an empty string return null, so callers cannot tell "never set"
        // from "cleared". The stored "3,7,12" splits into three parts and parses back to {3, 7,
        // 12}.
        if (!TextUtils.isEmpty(supportedContent)) {
            String[] supportedItems = supportedContent.split(",");
            int[] intContent = new int[supportedItems.length];
            for (int i = 0; i < supportedItems.length; i++) {
                // Any part that is not a valid integer makes parseInt throw NumberFormatException,
                // which propagates to the caller.
                intContent[i] = Integer.parseInt(supportedItems[i]);
            }

            return intContent;
        }

        return null;
    }

    public static void setHwConf(Context context, String hwConfValue) {
        setPref(context, "hw_conf", hwConfValue);
    }

    public static String getHwConf(Context context) {
        return getSharedPreferences(context).getString("hw_conf", "");
    }

    /**
     * Each setPref overload opens its own editor and commits it with apply(), so the write is
     * queued to disk asynchronously while the in-memory value changes at once. Separate calls are
     * not grouped into one atomic edit.
     */
    private static void setPref(Context context, String prefName, boolean boolValue) {
        SharedPreferences sharedPrefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(prefName, boolValue);
        editor.apply();
    }

    /**
     * Passing a null string removes the key instead of storing null, and getters then return their
     * own default.
     */
    private static void setPref(Context context, String prefName, String stringValue) {
        SharedPreferences sharedPrefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(prefName, stringValue);
        editor.apply();
    }

    private static void setPref(Context context, String prefName, long longValue) {
        SharedPreferences sharedPrefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(prefName, longValue);
        editor.apply();
    }

    private static void setPref(Context context, String prefName, int intValue) {
        SharedPreferences sharedPrefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(prefName, intValue);
        editor.apply();
    }

    /**
     * Stores the given set instance; the copying getters above protect callers on the read side.
     */
    private static void setPref(Context context, String prefName, Set<String> stringSetValue) {
        SharedPreferences sharedPrefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putStringSet(prefName, stringSetValue);
        editor.apply();
    }

    /**
     * Stores the default SMS package found on the source device.
     *
     * @param context
     * @param smsPackage
     */
    public static void saveDefaultSmsApplication(Context context, String smsPackage) {
        setPref(context, "default_sms_application_package", smsPackage);
    }

    /**
     * Retrieves the default SMS package found on the source device.
     *
     * @param context
     */
    public static String getDefaultSmsApplication(Context context) {
        // Returns an empty string, not null, when no package has been saved.
        return getSharedPreferences(context).getString("default_sms_application_package", "");
    }

    /**
     * Derived entirely from the stored transfer type; any of the three SD card constants counts as
     * an SD card transfer.
     */
    public static boolean isSdCardTransfer(Context context) {
        int transferType = XTPreferences.getTransferType(context);
        return transferType == XTConstants.TRANSFER_TYPE_SD_CARD_RESTORE
                || transferType == XTConstants.TRANSFER_TYPE_SD_CARD_BACKUP
                || transferType == XTConstants.TRANSFER_TYPE_SD_CARD;
    }

    public static boolean isWindowsPhoneTransfer(Context context) {
        int transferType = XTPreferences.getTransferType(context);
        return transferType == XTConstants.TRANSFER_TYPE_WINDOWS;
    }

    /**
     * Both the cable iOS type and the iCloud type count as iOS here, matching their shared IPHONE
     * mapping in setTransferType.
     */
    public static boolean isIOSTransfer(Context context) {
        int transferType = XTPreferences.getTransferType(context);
        return transferType == XTConstants.TRANSFER_TYPE_IOS
                || transferType == XTConstants.TRANSFER_TYPE_ICLOUD;
    }

    /**
     * The salt, IV and signature live in the default SharedPreferences, not in
     * "XperiaTransferFile", but unlike the step and selection values they are written with
     * apply().
     */
    public static void putEncryptionSalt(Context context, String salt) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("sdCardEncryptionSalt", salt)
                .apply();
    }

    public static String getEncryptionSalt(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("sdCardEncryptionSalt", "");
    }

    public static void putIV(Context context, String iv) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("sdCardEncryptionIV", iv)
                .apply();
    }

    /**
     * Defaults to null, whereas the salt and signature getters default to an empty string, so
     * callers must check each value in its own way.
     */
    public static String getIV(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("sdCardEncryptionIV", null);
    }

    public static void putEncryptionSignature(Context context, String signature) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("sdCardEncryptionSignature", signature)
                .apply();
    }

    public static String getEncryptionSignature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("sdCardEncryptionSignature", "");
    }

    /**
     * Stored in "XperiaTransferFile"; nothing here limits or validates the count, and an absent
     * value reads as 0.
     */
    public static void putNumberOfPasswordAttemptsUsed(Context context, int numberOfUsedAttempts) {
        setPref(context, "number_of_password_attempts", numberOfUsedAttempts);
    }

    public static int getNumberOfPasswordAttemptsUsed(Context context) {
        return getSharedPreferences(context).getInt("number_of_password_attempts", 0);
    }
}
