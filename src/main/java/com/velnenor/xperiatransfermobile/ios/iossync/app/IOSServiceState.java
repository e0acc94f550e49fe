/*
 * Enumerates service lifecycle states, from spawned through restoring to finished or cancelled.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

public enum IOSServiceState {
    STATE_UNKNOWN,
    STATE_SPAWNED,
    STATE_PREPARING_TRANSFER,
    STATE_READY_TO_RESTORE,
    STATE_RESTORING,
    STATE_FINISHED,
    STATE_CANCELLED,
}
