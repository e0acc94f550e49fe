package com.velnenor.xperiatransfermobile.communication.cloud;

/**
 * Represents a callback for the authorization request.
 */
public interface AuthCallback {
    void onSuccess(Object data);
    void onError(AuthResult error);
}
