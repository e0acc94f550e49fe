package com.velnenor.xperiatransfermobile.communication.cloudaccess;

import java.io.File;

/**
 * This class represent additional upload information: a file together with its expiration date
 * and the current time on the server.
 * */

public class ExpirationInfo {

    private File mFile;
    private String mExpirationDate;
    private String mServerTime;

    /**
     * Values are stored as given. The date and time strings are neither parsed nor checked, and
     * null is accepted.
     */
    public ExpirationInfo(File path, String expirationDate, String serverTime) {
        mFile = path;
        mExpirationDate = expirationDate;
        mServerTime = serverTime;
    }

    public File getFile() {
        return mFile;
    }

    public String getExpirationDate() {
        return mExpirationDate;
    }

    public String getServerTime() {
        return mServerTime;
    }
}
