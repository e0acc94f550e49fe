/*
 * Lists the outcomes a transfer can report: not started, success, or one of several error kinds.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.session;

/**
 * List of results
 */
public enum TransferResult {
    NOT_STARTED,
    SUCCESS, ERROR_NETWORK, ERROR_NOT_ALL_FILES_TRANSFERRED, ERROR_STORAGE_REMOVED, ERROR_NOT_ENOUGH_DISK_SPACE, ERROR_DATABASE_CORRUPT, ERROR_OTHER;
}
