package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

/**
 * OnClickListener for {@link TransferMethodActivity} to handle when the user pushes ok for a dialog.
 */
class TransferMethodOkListener implements DialogInterface.OnClickListener {

    final TransferMethodActivity activity;

    /**
     * Constructs the TransferMethodOkListener instance.
     * @param activity Reference to {@code TransferMethodActivity}.
     */
    TransferMethodOkListener(TransferMethodActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismisses through the activity, not the dialog argument, so the activity's current
        // dialog is the one that closes.
        activity.dismissCurrentDialog();
    }

}
