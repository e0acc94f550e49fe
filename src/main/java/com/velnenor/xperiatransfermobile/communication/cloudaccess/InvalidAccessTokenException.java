package com.velnenor.xperiatransfermobile.communication.cloudaccess;

import com.velnenor.xperiatransfermobile.communication.cloud.AuthException;

/**
 * An exception thrown when a authentication token is invalid.
 */
public class InvalidAccessTokenException extends AuthException {

    public InvalidAccessTokenException() {

    }

    /**
     * The reason becomes the exception message.
     */
    public InvalidAccessTokenException(String reason) {
        super(reason);
    }
}
