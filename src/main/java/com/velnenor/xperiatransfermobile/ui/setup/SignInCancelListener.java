package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

/**
 * OnCancelListener for {@link GoogleSignInActivity} sign in dialog.
 */
class SignInCancelListener implements DialogInterface.OnCancelListener {

    final GoogleSignInActivity activity;

    /**
     * Constructs the SignInCancelListener instance.
     * @param activity Reference to {@code GoogleSignInActivity}.
     */

    SignInCancelListener(GoogleSignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog, for example with back, signs the user out instead of only closing
        // it.
        activity.signOut();
    }
}
