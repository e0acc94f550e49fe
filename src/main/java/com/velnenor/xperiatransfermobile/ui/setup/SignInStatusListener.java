/*
 * Receives a boolean flag result and branches on it. True starts the sign-in flow with the intent
 * given at construction. False shows the activity's success dialog instead.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.Intent;

import com.velnenor.xperiatransfermobile.communication.cloud.FlagCallback;

/**
 * Continues with the given intent on success, otherwise shows a dialog.
 */
class SignInStatusListener implements FlagCallback {

    private final GoogleSignInActivity activity;
    private final Intent intent;

    SignInStatusListener(GoogleSignInActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onResult(boolean isSignedIn) {
        if (isSignedIn) {
            activity.startSignIn(intent);
        } else {
            activity.showSuccessDialog();
        }
    }
}
