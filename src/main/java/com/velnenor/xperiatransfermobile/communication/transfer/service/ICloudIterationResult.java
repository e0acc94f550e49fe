/*
 * Outcomes an iCloud iteration can report, from login steps through manifest fetch and restore
 * completion.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

public enum ICloudIterationResult {
    NONE,
    LOGIN_REQUIRED,
    LOGIN_SUCCESS,
    SELECT_TRUSTED_DEVICE,
    AUTHENTICATION_REQUIRED,
    TWO_FACTOR_AUTH_REQUIRED,
    START_BACKUP,
    MANIFEST_FETCH_COMPLETED,
    RESTORE_COMPLETED
}
