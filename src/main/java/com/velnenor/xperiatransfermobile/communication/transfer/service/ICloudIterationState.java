package com.velnenor.xperiatransfermobile.communication.transfer.service;

/**
 * Iteration states.
 */
public enum ICloudIterationState {

    /**
     * Initial state
     */
    INITIAL,

    /**
     * State for login
     */
    LOGIN,

    /**
     * State for showing iOS devices which use iCloud and
     * in this state user should choose an iOS device
     */
    SELECT_TRUSTED_DEVICE,

    /**
     * State for getting verification code posted to the chosen device
     */
    ENTER_AUTENTICATION_CODE,

    /**
     * State for selecting desired data on iCloud to download on device
     */
    SELECT_TARGET_DIRECTORY,

    /**
     * State for selecting device on which transferring started
     */
    SELECT_DEVICE,

    /**
     * State for downloading manifest files from iCloud
     */
    DOWNLOAD_MANIFEST_FILES,

    /**
     * State for manifest files have been downloaded
     */
    MANIFEST_FILES_DOWNLOADED,

    /**
     * State for downloading additional files from iCloud
     */
    DOWNLOAD_ADDITIONAL_FILES,

    /**
     * State for additional files have been downloaded.
     */
    ADDITIONAL_FILES_DOWNLOADED,

    /**
     * State for cancel
     */
    CANCELLED,

    /**
     * State for error
     */
    ERROR
}
