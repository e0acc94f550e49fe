package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.DialogInterface;

/**
 * listener for exit confirmation in confirmation dialog.
 */
class ExtractionExitListener implements DialogInterface.OnClickListener {

    final SenderExtractionActivity activity;

    /**
     * @param activity the SenderExtractionActivity.
     */
    ExtractionExitListener(SenderExtractionActivity activity) {
        this.activity = activity;
    }

    /**
     * Closes the screen without releasing the session or cleaning temporary files, unlike the
     * cancel and finish listeners.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        activity.finish();
    }
}
