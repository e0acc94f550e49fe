/*
 * Copies an opaque native request object into plain Java fields when it is constructed. Field
 * index 0 gives the URL, 1 the method, 2 the headers and 3 the body. The session's HTTP bridge
 * builds one request per call and then sends it.
 */
package com.velnenor.xperiatransfer.libsics;

import java.util.Map;
import java.util.TreeMap;

public class SiCSRequest {

    public String url;
    public String method;
    public Map<String, String> headers;
    public byte[] data;

    private Object mRequestObject;

    public SiCSRequest(Object requestObject) {

        mRequestObject = requestObject;

        // get url and method
        url = sicsGetString(mRequestObject, 0);
        method = sicsGetString(mRequestObject, 1);

        // get headers
        headers = new TreeMap<String, String>();

        int count = sicsGetHeaderCount(mRequestObject);
        for (int i = 0; i < count; i++) {
            String key = sicsGetHeader(mRequestObject, 2, i, 0);
            String value = sicsGetHeader(mRequestObject, 2, i, 1);
            // A pair is dropped when either its key or its value is null, so the map never holds
            // nulls.
            if (key != null && value != null) {
                headers.put(key, value);
            }
        }

        // get data
        data = sicsGetData(mRequestObject, 3);
    }

    private static native String sicsGetString(Object request, int field);

    private static native int sicsGetHeaderCount(Object request);

    private static native String sicsGetHeader(Object request,
                                               int field,
                                               int index,
                                               int subfield);

    private static native byte[] sicsGetData(Object request, int field);
}
