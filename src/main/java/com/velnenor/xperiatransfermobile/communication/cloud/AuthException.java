/*
 * Checked exception with an optional message; both constructors pass straight to Exception.
 */
package com.velnenor.xperiatransfermobile.communication.cloud;

public class AuthException extends Exception {
    public AuthException() {
        super();
    }
    public AuthException(String message) {
        super(message);
    }
}
