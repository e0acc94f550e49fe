/*
 * Writes an HTTP result back into an opaque native response object. Field 0 holds the status code,
 * field 1 the headers and field 2 the body.
 */
package com.velnenor.xperiatransfer.libsics;

public class SiCSResponse {

    private Object mResponseObject;

    public SiCSResponse(Object responseObject) {

        mResponseObject = responseObject;
    }

    public void setResultCode(int code) {

        sicsSetInteger(mResponseObject, 0, code);
    }

    public void setHeader(String key, String value) {

        sicsSetHeader(mResponseObject, 1, key, value);
    }

    public void setData(byte[] data) {

        sicsSetData(mResponseObject, 2, data);
    }

    /**
     * Called once for each chunk that is read. length says how many leading bytes of data belong
     * to that chunk, so the caller can reuse one buffer.
     */
    public void addData(byte[] data, int length) {

        sicsAddData(mResponseObject, 2, data, length);
    }

    private static native void sicsSetInteger(Object response, int field, int value);

    private static native void sicsSetHeader(Object response, int field, String key, String value);

    private static native void sicsSetData(Object response, int field, byte[] data);

    private static native void sicsAddData(Object response, int field, byte[] data, int length);
}
