/*
 * Ordered stages of a transfer, from unknown through finished or cancelled.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

public enum TransferState {
    STATE_UNKNOWN,
    STATE_SPAWNED,
    STATE_PREPARING_TRANSFER,
    STATE_READY_TO_RESTORE,
    STATE_RESTORING,
    STATE_FINISHED,
    STATE_CANCELLED
}
