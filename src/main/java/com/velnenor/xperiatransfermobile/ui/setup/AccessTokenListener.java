/*
 * Receives the outcome of the cloud access-token request and steers GoogleSignInActivity from it.
 * A token closes the open dialog and moves on past sign-in. An error is first stored in the
 * activity's signInState and then handled.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Handles the result of requesting the cloud access token.
 */
class AccessTokenListener implements AuthCallback {
    private final GoogleSignInActivity activity;

    AccessTokenListener(GoogleSignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object accessToken) {
        TransferLogger.info("Received Cloud AccessToken");
        activity.dismissCurrentDialog();
        activity.navigateAfterSignIn();
    }

    @Override
    public void onError(AuthResult error) {
        activity.signInState = error;
        // A user cancellation only closes the dialog. Every other AuthResult is passed to
        // handleSignInState, the same value just stored in signInState.
        switch (error) {
            case USER_CANCELLED:
                activity.dismissCurrentDialog();
                break;
            default:
                activity.handleSignInState(error);
                break;

        }
    }
}
