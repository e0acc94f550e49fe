package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;

/**
 * Empty click listener usable with any DialogFragment; the dismiss that ButtonClickListener
 * performs after the call is what closes the dialog.
 */
class NoOpPositiveListener implements DialogInterface.OnClickListener {
    final DialogFragment dialog;

    NoOpPositiveListener(DialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // no-op
    }
}
