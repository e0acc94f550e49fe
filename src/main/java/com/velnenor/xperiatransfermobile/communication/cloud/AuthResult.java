/*
 * Outcome codes for sign-in and token requests; a constant can carry an attached value, such as a
 * token.
 */
package com.velnenor.xperiatransfermobile.communication.cloud;

public enum AuthResult {
    NONE,
    OK,
    SIGNING_IN,
    USER_CANCELLED,
    USER_INPUT_NEEDED,
    ACCOUNT_ERROR,
    NETWORK_ERROR,
    GENERIC_ERROR,
    GPS_INVALID_STATE,
    CLIENT_VERSION_NOT_SUPPORTED;

    /**
     * Held on the constant itself, so every use of that constant shares one value.
     */
    private Object value;

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
