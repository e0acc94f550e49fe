/*
 * States of a transfer session, running from connection through extraction, transfer, restoring
 * and import to goodbye, with cancelled or failed states for several phases.
 */
package com.velnenor.xperiatransfermobile.content;

public enum TransferStatus {
    NONE,
    CONNECTING,
    CONNECTED,
    CONNECTION_FAILED,
    TRANSFER_SERVICE_READY,
    EXTRACTION_STARTED,
    EXTRACTION_IN_PROGRESS,
    EXTRACTION_DONE,
    EXTRACTION_CANCELED,
    EXTRACTION_FAILED,
    TRANSFER_STARTED,
    TRANSFER_IN_PROGRESS,
    TRANSFER_DONE,
    TRANSFER_CANCELLED,
    TRANSFER_FAILED,
    RESTORING_IN_PROGRESS,
    RESTORING_CANCELLED,
    IMPORT_COMPLETE,
    GOODBYE_COMPLETED,
}
