/*
 * Dialog button listener that ends the password activity's whole task with finishAndRemoveTask,
 * not just the activity, whichever attached button is pressed.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.content.DialogInterface;

/** Listens for a button click for finishing the task. */
class FinishTaskOnClickListener implements DialogInterface.OnClickListener {

    final SdCardPasswordActivity activity;

    FinishTaskOnClickListener(SdCardPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishAndRemoveTask();
    }
}
