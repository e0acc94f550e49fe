package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;
import com.velnenor.xperiatransfermobile.content.cloud.CloudFetcher;

/**
 * The class for Cloud login Callback.
 * <p>
 * A successful login will lead to a metadata fetch.
 * </p>
 */
class CloudLoginCallback implements AuthCallback {

    final CloudDeviceModeActivity activity;

    /**
     * Constructor to set used variables
     * 
     * @param cloudDeviceModeActivity The {@link CloudDeviceModeActivity}.
     */
    CloudLoginCallback(CloudDeviceModeActivity cloudDeviceModeActivity) {
        activity = cloudDeviceModeActivity;
    }

    @Override
    public void onSuccess(Object object) {
        // The token arrives as Object; a result of any other type throws ClassCastException here.
        AccessToken token = (AccessToken)object;
        // Only the expiration key is requested. CloudStatusCallback reads the same string, so both
        // must change together.
        CloudFetcher.fetchMetaData(token.getToken(), activity, new CloudStatusCallback(this),
                "x-amz-expiration");
    }

    @Override
    public void onError(AuthResult result) {
        // A failed login only closes the dialog and nothing retries.
        activity.dismissCurrentDialog();
    }
}
