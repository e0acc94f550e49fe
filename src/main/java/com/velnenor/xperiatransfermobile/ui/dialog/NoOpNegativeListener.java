package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

/**
 * Click listener that does nothing; the dialog still closes because ButtonClickListener dismisses
 * it after calling this.
 */
class NoOpNegativeListener implements DialogInterface.OnClickListener {
    final GooglePlayErrorDialog dialog;

    NoOpNegativeListener(GooglePlayErrorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // no-op
    }
}
