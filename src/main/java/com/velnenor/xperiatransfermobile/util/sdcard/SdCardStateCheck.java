package com.velnenor.xperiatransfermobile.util.sdcard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.velnenor.xperiatransfermobile.content.sdcard.CleanUpManager;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.JSONUtil;
import com.velnenor.xperiatransfermobile.util.StorageUtils;

import java.io.File;

/**
 * Checks and returns the state of the SD card
 */
public class SdCardStateCheck {

    private static final String PRIMARY_DIR_NAME = "primary";
    private static final String EXTERNAL_DIR_NAME = "externalstorage";

    public enum SdCardState {
        NO_SD_CARD,
        SD_CARD_ENCRYPTED,
        SECURE_START_UP_ACTIVATED,
        SD_CARD_CORRUPT,
        BACKUP_PRESENT_ON_SD_CARD,
        BACKUP_INTEGRITY_CHECK_FAILED,
        STATUS_OK,
        BATTERY_LEVEL_LOW,
        BATTERY_LEVEL_OK
    }

    /**
     * Checks and returns the status of the SD card
     *
     * @param context   context of Activity
     * @return SD card status
     */
    public static SdCardState checkSdCardState(Context context) {
        // Battery is checked first, so a low battery that is not charging is reported even when no
        // card is inserted. Charging lifts the low-battery block.
        if (DeviceManager.isBatteryBelowAlertLevel(context) && !DeviceManager.isBatteryCharging(context)) {
            return SdCardState.BATTERY_LEVEL_LOW;
        }
        if (!StorageUtils.isExternalStorageUsable(context)) {
            return SdCardState.NO_SD_CARD;
        }
        if (StorageUtils.isLegacyDevice(context)) {
            return SdCardState.SD_CARD_ENCRYPTED;
        }
        if (StorageUtils.isStorageEncrypted(context)) {
            return SdCardState.SECURE_START_UP_ACTIVATED;
        }
        if (!FileUtil.isSdCardWritable(context)) {
            return SdCardState.SD_CARD_CORRUPT;
        }
        // While cleanup runs, an existing backup is ignored and STATUS_OK is returned. An
        // integrity failure is reported only when a backup exists.
        if (!CleanUpManager.getInstance().isSdCardCleanupRunning() && FileUtil.sdCardBackupExists(context)) {
            if (JSONUtil.isJsonFilesIntegrityOK(context)) {
                return SdCardState.BACKUP_PRESENT_ON_SD_CARD;
            } else {
                return SdCardState.BACKUP_INTEGRITY_CHECK_FAILED;
            }
        }
        return SdCardState.STATUS_OK;
    }

    /**
     * Verifies if SD Card was chosen or not.
     *
     * @param path  external SD Card path
     * @return return true if SD Card was selected
     */
    public static boolean isExternalPermissionGranted(String path) {
        // False below Android 10 and for a null path. The path must name externalstorage and not
        // the primary volume.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P && path != null
                           && path.contains(EXTERNAL_DIR_NAME) && !path.contains(PRIMARY_DIR_NAME);
    }

    /**
     * Gets volume UUID
    *
     * @param activity activity
     * @return uuid
     */
    public static String getVolumeUuid(Activity activity) {
        String uuid = "";
        File[] fileDirs = activity.getExternalFilesDirs(null);
        // Null entries stand for unavailable volumes and are skipped. With several non-emulated
        // volumes the last one wins, and none leaves "".
        for (File file : fileDirs) {
            if (file != null) {
                String[] path = file.getAbsolutePath().split("/");
                // Paths look like /storage/<volume>/..., so index 2 is the volume name
                if (!path[2].matches("emulated")) {
                    // matches needs the whole segment to equal "emulated".
                    uuid = path[2];
                }
            }
        }
        return uuid;
  }
}
