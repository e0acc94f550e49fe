/*
 * Lists the stages and outcomes of getting cloud access; each constant can carry one attachment,
 * which AccessTokenManager uses to return the fetched AccessToken with OK.
 */
package com.velnenor.xperiatransfermobile.communication.cloudaccess;

/**
 * State of cloud access.
 *
 */
public enum CloudAccessState {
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

    private Object mAttachment;

    public void setAttachment(Object attachment) {
        mAttachment = attachment;
    }

    public Object getAttachment() {
        return mAttachment;
    }
}
