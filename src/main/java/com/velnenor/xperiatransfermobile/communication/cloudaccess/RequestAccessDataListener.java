package com.velnenor.xperiatransfermobile.communication.cloudaccess;

/**
 * Interface for getting Google tokens.
 */
public interface RequestAccessDataListener {

    /**
     * From GoogleTokenFetcher, this receives the OK attachment, which is the server auth code.
     */
    public void onAccessDataReceived(Object object);

    void onFailed(CloudAccessState localCloudState);

}
