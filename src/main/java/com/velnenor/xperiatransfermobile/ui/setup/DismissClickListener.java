package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

/**
 * OnClickListener for {@link TransferMethodActivity} to handle when the user pushes ok for a dialog
 * and the dialog should be dismissed.
 */
class DismissClickListener implements DialogInterface.OnClickListener {

    final TransferMethodActivity activity;

    /**
     * Constructs the DismissClickListener instance.
     * @param activity Reference to TransferMethodActivity.
     */
    DismissClickListener(TransferMethodActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Closes only the clicked dialog. The stored activity is never used, unlike
        // TransferMethodOkListener, which goes through the activity.
        dialog.dismiss();
    }

}
