/*
 * Handles the resume button of the cancel-extraction dialog: it re-enables the cancel button and
 * cancels the dialog, leaving the extraction running.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.DialogInterface;

/**
 * Keeps the extraction running.
 */
class ResumeExtractionListener implements DialogInterface.OnClickListener {
    final ExtractionProgressActivity activity;

    ResumeExtractionListener(ExtractionProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.setCancelEnabled(true);
        dialogInterface.cancel();
    }
}
