/*
 * Stands for a device reached over the network, found by an identifier string and given an address
 * and port by callers. It counts as closed until setClosed(false) and reports no attachment.
 * Stored data is read from IosSyncManager by deviceId, but storeData keeps nothing.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.mux;

import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.net.InetAddress;

public class WifiDevice implements MuxDevice {
    private String identifier;
    private String deviceId;
    private InetAddress address;
    private int port;
    /**
     * Starts closed; only setClosed(false) marks the device open.
     */
    private boolean closed = true;

    public WifiDevice(String _identifier) {
        identifier = _identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress _address) {
        address = _address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int _port) {
        port = _port;
    }

    @Override
    public void setDeviceId(String id) {
        deviceId = id;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void stop() {
        TransferLogger.info("stop: " + deviceId);
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Discards the data; getStoredData returns only what IosSyncManager already holds under
     * deviceId.
     */
    @Override
    public void storeData(NSObject data) {
    }

    @Override
    public NSObject getStoredData() {
        return IosSyncManager.getInstance().getDeviceKey(deviceId);
    }

    @Override
    public boolean isAttached() {
        return false; //Wifi device does not have attachment
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
