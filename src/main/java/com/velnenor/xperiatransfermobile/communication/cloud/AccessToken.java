/*
 * Holds a server token string with its expiry time and a size limit; a token counts as valid only
 * before expiry and with a positive limit.
 */
package com.velnenor.xperiatransfermobile.communication.cloud;

/**
 * Represents an access token acquired from the server.
 */
public class AccessToken {

    private String token;
    private long expirationTime;
    private long maxSize;

    public AccessToken(String token, long expirationTime, long maxSize) {
        this.token = token;
        this.expirationTime = expirationTime;
        this.maxSize = maxSize;
    }

    public String getToken() {
        return token;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public boolean isValid() {
        // Expiry is compared with System.currentTimeMillis, so it is read as epoch milliseconds.
        return System.currentTimeMillis() < expirationTime && maxSize > 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality looks only at the token string; a token whose string is null equals nothing,
        // not even itself.
        if (obj instanceof AccessToken && token != null) {
            return this.token.equals(((AccessToken) obj).getToken());
        } else {
            return false;
        }
    }
}
