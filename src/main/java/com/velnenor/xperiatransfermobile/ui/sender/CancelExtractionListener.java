/*
 * Handles the confirm button of the cancel-extraction dialog: it disables the cancel button,
 * cancels the extraction (which also finishes the activity) and then cancels the dialog.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.DialogInterface;

/**
 * Cancels the extraction in progress.
 */
class CancelExtractionListener implements DialogInterface.OnClickListener {
    final ExtractionProgressActivity activity;

    CancelExtractionListener(ExtractionProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.setCancelEnabled(false);
        activity.cancelExtraction();
        dialogInterface.cancel();
    }
}
