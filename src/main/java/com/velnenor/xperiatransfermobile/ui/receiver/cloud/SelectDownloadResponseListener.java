/*
 * Handles the result of an access token request. On success, the token string becomes the key for
 * loading the cloud content list, which then leads to the prepare callback. On failure, a warning
 * dialog is shown.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;
import com.velnenor.xperiatransfermobile.content.cloud.ContentListLoader;

class SelectDownloadResponseListener implements AuthCallback {

    final SelectDownloadActivity activity;

    SelectDownloadResponseListener(SelectDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        // The result must be an AccessToken, or the cast throws ClassCastException.
        String key = ((AccessToken) result).getToken();
        ContentListLoader.getInstance().loadContentList(key, activity, true,
                new SelectDownloadPrepareCallback(this, key));
    }

    /**
     * A failed token request shows the connection warning, whose retry asks for a token again.
     */
    @Override
    public void onError(AuthResult error) {
        activity.showWarningDialog(activity.clickListener,
                activity.getTransferErrorListener(activity.connectionListener));
    }

}
