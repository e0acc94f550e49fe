/*
 * Receives progress values and a completion call from FakedProgressEngine.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

public interface FakedProgressListener {

    void onProgressUpdate(int progress);

    void onCompleted();
}
