/*
 * Lifecycle phases of a transfer, listed from INITIAL through FINISHED.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

public enum TransferState {
    INITIAL, EXTRACTING, UPLOADING, DOWNLOADING, RESTORING, PAUSED, STOPPED, FINISHED
}
