/*
 * Handles the token request made by the prepare-devices cloud screen. A token leads to a metadata
 * fetch for the expiration header, and an error schedules another login attempt.
 */
package com.velnenor.xperiatransfermobile.ui.setup.cloud;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;
import com.velnenor.xperiatransfermobile.content.cloud.CloudFetcher;

/**
 * Listener to handle successful and unsuccessful login
 * 
 */
class CloudLoginResponseListener implements AuthCallback {

    final PrepareDevicesCloudActivity activity;

    /**
     * See {@link CloudLoginResponseListener}.
     * 
     * @param activity the prepare devices activity
     */
    CloudLoginResponseListener(PrepareDevicesCloudActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object object) {
        // The result object is expected to be an AccessToken; any other type would fail this cast.
        AccessToken authToken = (AccessToken)object;
        CloudFetcher.fetchMetaData(authToken.getToken(), activity,
                new CloudExpirationCallback(this), "x-amz-expiration");
    }

    @Override
    public void onError(AuthResult error) {
        // Clearing the flag lets scheduleRetry post a new attempt; the progress dialog opened by
        // startCloudLogin is then closed.
        activity.loginPending = false;
        activity.scheduleRetry();
        activity.dismissCurrentDialog();
    }
}
