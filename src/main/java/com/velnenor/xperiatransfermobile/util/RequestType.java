/*
 * Lists the request kinds, each carrying a fixed numeric id from 1 to 9 returned by getId, set
 * explicitly and not taken from the ordinal.
 */
package com.velnenor.xperiatransfermobile.util;

public enum RequestType {
    REQUEST_POST_CONTENT(1),
    REQUEST_GET_CONTENT(2),
    REQUEST_DELETE_CONTENT(3),
    REQUEST_HEAD_CONTENT(4),
    REQUEST_POST_FILE(5),
    REQUEST_HEAD_FILE(6),
    REQUEST_GET_FILE(7),
    REQUEST_GET_CONTENT_LIST(8),
    REQUEST_GET_HEAD_EMAIL(9);

    private int mId;
    RequestType(int requestID) {
        mId = requestID;
    }

    public int getId(){
        return mId;
    }
}
