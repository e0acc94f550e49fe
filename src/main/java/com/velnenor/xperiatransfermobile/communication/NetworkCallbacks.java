/*
 * Lifecycle callback contract with start, stop and release notifications for implementers.
 */
package com.velnenor.xperiatransfermobile.communication;

public interface NetworkCallbacks {

    void onStart();

    void onStop();

    void onRelease();
}
