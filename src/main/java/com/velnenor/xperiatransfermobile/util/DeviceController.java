package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.os.Build;

import com.velnenor.xperiatransfermobile.receivers.BatteryLevelMonitor;

/**
 * This class checks the hardware status: whether we have enough battery
 * and the SD card is properly installed and mounted
 */
public class DeviceController {

    /**
     * STATUS_OK means no check failed. Each of the other values names the first check that did
     * fail.
     */
    public enum DeviceControllerErrorCode {
        NO_SD_CARD,
        SD_CARD_ENCRYPTED_KITKAT,
        USB_CONNECTED,
        LOW_BATTERY,
        STATUS_OK
    }

    /**
     * Check the current hardware conditions.
     *
     * @param context app context
     * @return the Error Code
     */
    public static DeviceControllerErrorCode isExtractionPossible(Context context) {
        DeviceControllerErrorCode result = DeviceControllerErrorCode.STATUS_OK;

        // The checks run in order and the first failure wins. Missing storage, for example, is
        // reported even when the battery is also low.
        if (!StorageUtils.isExternalStorageMounted()) {
            result = DeviceControllerErrorCode.NO_SD_CARD;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && StorageUtils.isStorageEncrypted(context)) {
            result = DeviceControllerErrorCode.SD_CARD_ENCRYPTED_KITKAT;
        } else if (DeviceManager.isBatteryBelowAlertLevel(context)
                && !DeviceManager.isBatteryCharging(context) || DeviceManager.isBatteryBelowLevel(context, BatteryLevelMonitor.lowThreshold)) {
            result = DeviceControllerErrorCode.LOW_BATTERY;
        }

        return result;
    }

}
