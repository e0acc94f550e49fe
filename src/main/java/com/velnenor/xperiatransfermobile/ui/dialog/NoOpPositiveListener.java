package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

/**
 * Intentionally empty, so OK only dismisses through the shared handler.
 */
class NoOpPositiveListener implements DialogInterface.OnClickListener {
    final GooglePlayErrorDialog dialog;

    NoOpPositiveListener(GooglePlayErrorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // no-op
    }
}
