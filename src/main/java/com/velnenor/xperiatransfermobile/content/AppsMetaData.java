package com.velnenor.xperiatransfermobile.content;

import org.json.JSONArray;

/**
 * Meta data for application content.
 */
public class AppsMetaData implements ContentMetaData {
    /**
     * Starts at 0 until set; no range check is made, so any value, negative included, is stored as
     * given.
     */
    private long mStorageNeededForInstallation = 0;
    private JSONArray mAppDetailsJsonArray;

    /**
     * Gets the storage needed for installation.
     *
     * @return the storage needed for installation.
     */
    public long getStorageNeededForInstallation() {
        return mStorageNeededForInstallation;
    }

    /**
     * Sets the storage needed for installation.
     *
     * @param storageNeededForInstallation
     *            the storage needed for installation.
     */
    public void setStorageNeededForInstallation(long storageNeededForInstallation) {
        mStorageNeededForInstallation = storageNeededForInstallation;
    }

    /**
     * Gets the app details as a JSONArray.
     *
     * @return AppDetailsJsonArray
     */
    public JSONArray getAppDetailsJsonArray() {
        return mAppDetailsJsonArray;
    }

    /**
     * Sets the app details as a JSONArray.
     *
     * @param appDetailsJsonArray
     *            AppDetailsJsonArray
     */
    public void setAppDetailsJsonArray(JSONArray appDetailsJsonArray) {
        mAppDetailsJsonArray = appDetailsJsonArray;
    }

    /**
     * Always reports non-empty, even with no app details array set and a storage need of 0.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }
}
