/*
 * Lists the states a restore can be in, from not started to completed.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

enum RestoreState {
    NOT_STARTED,
    RESTORING,
    RESTORE_CANCELLED,
    RESTORE_COMPLETED,
    RESTORE_DELAYED_ON_100_PERCENT
}
