package com.velnenor.xperiatransfermobile.ui.custom;

/**
 * Simple util which will keep the receiver UI progress state
 *
 */
enum UIProgressState {
    /**
     * The restore was not started yet
     */
    NOT_STARTED,
    /**
     * The restore process started, the UI progress is set to a value less than 100 %
     */
    RESTORING,
    /**
     * Stops further ticks and makes shouldUpdateView return false.
     */
    RESTORE_CANCELLED,
    /**
     * The UI keeps stepping up to 100 before the completion callbacks run.
     */
    RESTORE_COMPLETED,
    /**
     * We keep the flag on for three seconds to give the possibility the UI to reach 100 percent
     */
    RESTORE_DELAYED_ON_100_PERCENT
}
