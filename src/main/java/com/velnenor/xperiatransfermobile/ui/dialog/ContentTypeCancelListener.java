package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

/**
 * Listener to use when user clicks on the Cancel button on the "content type mismatch" dialog.
 *
 */
class ContentTypeCancelListener implements DialogInterface.OnClickListener {
    final ContentTypeMismatchDialog dialog;

    ContentTypeCancelListener(ContentTypeMismatchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancels the same way as back, so callers see one outcome for declining the update.
        dialog.cancel();
    }
}
