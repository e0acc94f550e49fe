package com.velnenor.xperiatransfermobile.content;

/**
 * Enumeration indicating the result of an operation in Backup backup location.
 */
public enum BackupLocationOperationResult {
    /**
     * Operation has been successful.
     */
    SUCCESS,
    /**
     * Operation has failed.
     */
    FAILED_GENERIC,
    /**
     * There is not enough space to perform the operation.
     */
    FAILED_NOT_ENOUGH_SPACE,
    /**
     * Content too large.
     */
    FAILED_CONTENT_TOO_LARGE,
    /**
     * The source (local) content does not contain enough data to perform the operation.
     */
    FAILED_NOT_DATA,
    /**
     * Invalid access token
     */
    INVALID_ACCESS_TOKEN;
}
