/*
 * Dialog button handler that only cancels the dialog it is attached to. onClick never reads the
 * stored SenderExtractionActivity.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.DialogInterface;

/**
 * Listener to dismiss a dialog.
 */
class DialogDismissListener implements DialogInterface.OnClickListener {

    final SenderExtractionActivity activity;

    /**
     * @param activity the SenderExtractionActivity.
     */
    DialogDismissListener(SenderExtractionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel() also fires the dialog's cancel listener, if one is set, before dismissing it.
        dialog.cancel();
    }
}
