/*
 * Handles the outcome of an authentication request. On success it fetches the x-amz-expiration
 * metadata with the returned token and hands the result to an ExpirationCallback bound to this
 * listener. On error it only closes the activity's current dialog.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;
import com.velnenor.xperiatransfermobile.content.cloud.CloudFetcher;

/**
 * Auth callback for cloud expiration.
 */
class CloudExpirationListener implements AuthCallback {

    final GoogleSignInActivity activity;

    /**
     * Constructs the CloudExpirationListener instance.
     * @param activity Reference to {@code GoogleSignInActivity}.
     */
    CloudExpirationListener(GoogleSignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object object) {
        // Expects the success object to be an AccessToken; anything else throws
        // ClassCastException.
        AccessToken token = (AccessToken) object;
        CloudFetcher.fetchMetaData(token.getToken(), activity, new ExpirationCallback(this),
                "x-amz-expiration");
    }

    @Override
    public void onError(AuthResult result) {
        activity.dismissCurrentDialog();
    }
}
