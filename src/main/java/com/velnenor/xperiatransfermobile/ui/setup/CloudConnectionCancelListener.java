/*
 * Ends CloudConnectionActivity when its dialog is cancelled, for example by the back key, instead
 * of leaving the screen open behind a dismissed dialog.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

/**
 * Finishes the activity when the dialog is cancelled.
 */
class CloudConnectionCancelListener implements DialogInterface.OnCancelListener {

    private final CloudConnectionActivity activity;

    CloudConnectionCancelListener(CloudConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
