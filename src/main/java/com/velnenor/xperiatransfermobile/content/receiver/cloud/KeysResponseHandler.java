/*
 * Handles the access-token reply: a token is used to load the cloud content list, whose result
 * continues in ContentListHandler, and an error ends the chain.
 */
package com.velnenor.xperiatransfermobile.content.receiver.cloud;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;
import com.velnenor.xperiatransfermobile.content.cloud.ContentListLoader;

class KeysResponseHandler implements AuthCallback {

    final CloudDownloadManager owner;

    KeysResponseHandler(CloudDownloadManager owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Object response) {
        // The reply is expected to be an AccessToken, whose token string authorizes the list
        // request.
        AccessToken tk = (AccessToken) response;
        ContentListLoader.getInstance().loadContentList(tk.getToken(),
                owner.context, false, new ContentListHandler(this));
    }

    /**
     * Nothing more is started and the failure is reported to the callback.
     */
    @Override
    public void onError(AuthResult code) {
        owner.callback.onItemFailed(null);
    }
}
