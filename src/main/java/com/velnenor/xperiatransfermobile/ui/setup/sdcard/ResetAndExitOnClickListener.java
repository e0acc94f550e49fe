package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.content.DialogInterface;

/** Listens for a button click for clearing the password and going back. */
class ResetAndExitOnClickListener implements DialogInterface.OnClickListener {
    final SdCardPasswordActivity activity;

    ResetAndExitOnClickListener(SdCardPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The password is cleared before onBackPressed, which may finish the activity.
        activity.clearPassword();
        activity.onBackPressed();
    }
}
