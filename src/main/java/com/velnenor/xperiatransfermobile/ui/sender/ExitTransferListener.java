/*
 * Handles the button of the settings warning dialog that the sender waiting screen shows at
 * creation, dismissing the activity's current dialog without touching the transfer session.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.DialogInterface;

/**
 * Dismisses the current dialog.
 */
class ExitTransferListener implements DialogInterface.OnClickListener {
    final SenderExtractionActivity activity;

    ExitTransferListener(SenderExtractionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.dismissCurrentDialog();
    }
}
