/*
 * Outcomes a CloudIteration can carry through setResult, from login and trusted device selection
 * to manifest fetch and restore completion.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

public enum CloudIterationResult {
    NONE,
    LOGIN_REQUIRED,
    LOGIN_SUCCESS,
    SELECT_TRUSTED_DEVICE,
    AUTHENTICATION_REQUIRED,
    TWO_FACTOR_AUTH_REQUIRED,
    START_BACKUP,
    MANIFEST_FETCH_COMPLETED,
    RESTORE_COMPLETED,
}
