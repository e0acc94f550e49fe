/*
 * Declares the device operations Mux and its callers use for USB and Wi-Fi devices alike: id, stop
 * and closed state, stored data and attachment.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.mux;

import com.dd.plist.NSObject;

public interface MuxDevice {
    public void setDeviceId(String id);
    public String getDeviceId();
    public void stop();
    public boolean isClosed();
    public void storeData(NSObject data);
    public NSObject getStoredData();
    public boolean isAttached();
}
