package com.velnenor.xperiatransfermobile.communication.cloudaccess;

/**
 * An exception thrown when a authentication token is invalid.
 */
public class InvalidAccessTokenException extends Exception {

    public InvalidAccessTokenException() {

    }

    /**
     * The reason becomes the exception message.
     */
    public InvalidAccessTokenException(String reason) {
        super(reason);
    }
}
