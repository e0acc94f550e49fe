package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;

/**
 * Listener that cleans up temporary files and finishes the extraction.
 */
class ExtractionCancelListener implements DialogInterface.OnClickListener {

    final SenderExtractionActivity activity;

    /**
     * @param activity the SenderExtractionActivity.
     */
    ExtractionCancelListener(SenderExtractionActivity activity) {
        this.activity = activity;
    }

    /**
     * Temporary files are removed through the application context, which outlives this activity,
     * before the session is released and the screen closes.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        TempDirCleaner.getInstance().cleanup(activity.getApplicationContext());
        activity.releaseSession();
        activity.finish();
    }
}
