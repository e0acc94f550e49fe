/*
 * Dialog button handler that acts as a back press on GoogleSignInActivity, whichever button was
 * clicked.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

/**
 * Navigates back when clicked.
 */
class SignInBackListener implements DialogInterface.OnClickListener {

    private final GoogleSignInActivity activity;

    SignInBackListener(GoogleSignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.onBackPressed();
    }

}
