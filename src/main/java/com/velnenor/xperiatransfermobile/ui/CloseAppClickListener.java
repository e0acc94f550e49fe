package com.velnenor.xperiatransfermobile.ui;

import android.content.DialogInterface;

/**
 * Closes the compatibility checker when the dialog button is clicked.
 */
class CloseAppClickListener implements DialogInterface.OnClickListener {

    final CompatibilityCheckerActivity activity;

    CloseAppClickListener(CompatibilityCheckerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
