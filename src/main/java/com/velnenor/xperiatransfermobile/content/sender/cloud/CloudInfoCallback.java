package com.velnenor.xperiatransfermobile.content.sender.cloud;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;
import com.velnenor.xperiatransfermobile.content.cloud.ContentListLoader;

/**
 * Callback for getting the cloud space information asynchronously
 */
class CloudInfoCallback implements AuthCallback {
    final CloudUploadController outer;

    CloudInfoCallback(CloudUploadController outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Object data) {
        String token = ((AccessToken)data).getToken();
        // The token is used to load the current cloud listing, which CloudListCallback copies into
        // remoteItems.
        ContentListLoader.getInstance().loadContentList(
            token, outer.application, true, new CloudListCallback(this));
    }

    @Override
    public void onError(AuthResult result) {
        // A token failure here is reported as a setup failure, unless the service has gone.
        if (outer.listener != null) {
            outer.listener.onUploadSetupFailed();
        }
    }
}
