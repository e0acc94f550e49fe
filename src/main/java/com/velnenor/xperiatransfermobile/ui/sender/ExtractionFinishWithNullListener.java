/*
 * Dialog button handler that closes the dialog and then asks SenderExtractionActivity to finish
 * with a null argument.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.DialogInterface;

/**
 * Listener for continue confirmations in confirmation dialog.
 */
class ExtractionFinishWithNullListener implements DialogInterface.OnClickListener {

    final SenderExtractionActivity activity;

    /**
     * @param activity the SenderExtractionActivity.
     */
    ExtractionFinishWithNullListener(SenderExtractionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        // The dialog is cancelled first, so it is already closing when onFinish runs with null.
        activity.onFinish(null);
    }
}
