package com.velnenor.xperiatransfermobile.communication;

/**
 * Use to receive battery warning.
 */

public interface BatteryLevelListener {

    /**
     * Listener to call when battery level become low.
     */
    public void onBatteryLevelLow();

    /**
     * Listener to call when battery usage require to cancel process.
     */
    public void onBatteryLevelAlert();

    /**
     * Listener to call when battery reach ok level.
     */
    public void onBatteryLevelOk();
}
