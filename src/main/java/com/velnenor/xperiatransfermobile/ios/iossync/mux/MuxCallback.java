/*
 * Receives notices that a device is ready, failed, removed or password protected.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.mux;

interface MuxCallback {
    void onReady(IOSDevice device);

    void onFailure(IOSDeviceUSB device);

    void onRemove(IOSDevice device);

    void onPasswordProtected(IOSDevice device);
}
