package com.velnenor.xperiatransfermobile.content;

/**
 * Connection, extraction, transfer and restore phases appear in order, with failure and cancel
 * states after each phase. Reordering constants changes their ordinal values.
 */
public enum State {
    NONE,                       // initial state
    CONNECTING,                 // connection is being established
    CONNECTED,                  // connection is established
    CONNECTION_FAILED,          // connection failed
    TRANSFER_SERVICE_READY,     // transfer service is established
    EXTRACTION_STARTED,         // extraction has started
    EXTRACTION_IN_PROGRESS,     // extraction is in progress
    EXTRACTION_DONE,            // extraction finished
    EXTRACTION_CANCELED,        // extraction was canceled
    EXTRACTION_FAILED,          // extraction failed
    TRANSFER_STARTED,           // transfer has started
    TRANSFER_IN_PROGRESS,       // transfer is in progress
    TRANSFER_DONE,              // transfer finished
    TRANSFER_CANCELLED,         // transfer was canceled
    TRANSFER_FAILED,            // transfer failed
    RESTORING_IN_PROGRESS,      // content is being restored
    RESTORING_CANCELLED,        // restore operation is canceled
    IMPORT_COMPLETE,            // import is complete
    GOODBYE_COMPLETED           // session is finished
}
