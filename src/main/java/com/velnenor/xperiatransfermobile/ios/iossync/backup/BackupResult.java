/*
 * Enumerates eight result values: NOT_STARTED, SUCCESS and six ERROR_ kinds.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.backup;

public enum BackupResult {
    NOT_STARTED,
    SUCCESS,
    ERROR_NETWORK,
    ERROR_NOT_ALL_FILES_TRANSFERRED,
    ERROR_STORAGE_REMOVED,
    ERROR_NOT_ENOUGH_DISK_SPACE,
    ERROR_DATABASE_CORRUPT,
    ERROR_OTHER
}
