package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.DialogInterface;

/**
 * Listener that releases the session and closes the extraction screen.
 */
class ExtractionFinishListener implements DialogInterface.OnClickListener {

    final SenderExtractionActivity activity;

    /**
     * @param activity the SenderExtractionActivity.
     */
    ExtractionFinishListener(SenderExtractionActivity activity) {
        this.activity = activity;
    }

    /**
     * Unlike the cancel listener, no temporary files are cleaned; the session is released before
     * the activity closes.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        activity.releaseSession();
        activity.finish();
    }
}
