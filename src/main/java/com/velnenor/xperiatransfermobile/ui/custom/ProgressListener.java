/*
 * Receiver for percentage progress updates followed by a completion signal.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

public interface ProgressListener {

    void onProgress(int percent);

    void onComplete();
}
