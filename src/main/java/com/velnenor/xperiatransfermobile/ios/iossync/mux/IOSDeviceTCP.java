/*
 * Holds the service name, address, port and stop flag of an iOS device reached over Wi-Fi, behind
 * the shared IOSDevice interface. The device starts out stopped, and only setStopped can clear
 * that flag. stop only logs and sets the flag. Escrow bags are read from CommandCenter under this
 * device's UUID, so getEscrowBag finds nothing useful until setUuid has been called.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.mux;

import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.net.InetAddress;

/**
 * Class representing an IOS device connected through Wi-Fi.
 */
public class IOSDeviceTCP implements IOSDevice {
    @SuppressWarnings("unused")
    private static final String KEY = "wifi";

    /**
     * Starts true, so a new device reports stopped until setStopped(false) is called.
     */
    private boolean mStopped = true;

    private String mUuid;

    private int mPort;

    private String mBonjourFullServiceName;

    private InetAddress mIpAddress;

    public IOSDeviceTCP(final String bonjourFullServiceName) {
        this.mBonjourFullServiceName = bonjourFullServiceName;
    }

    public String getBonjourFullServiceName() {
        return this.mBonjourFullServiceName;
    }

    public InetAddress getIpAddress() {
        return this.mIpAddress;
    }

    public void setIpAddress(final InetAddress ipAddress) {
        this.mIpAddress = ipAddress;
    }

    public int getPort() {
        return this.mPort;
    }

    public void setPort(final int port) {
        this.mPort = port;
    }

    @Override
    public void setUuid(final String uuid) {
        this.mUuid = uuid;
    }

    @Override
    public String getUuid() {
        return this.mUuid;
    }

    @Override
    public void stop() {
        TransferLog.i("stop: " + this.mUuid);
        mStopped = true;
    }

    @Override
    public boolean isStopped() {
        return mStopped;
    }

    /**
     * Left empty on purpose, so a bag passed here is dropped and never reaches CommandCenter.
     */
    @Override
    public void setEscrowBag(final NSObject escrowBag) {
        // we use the same escrow bag as for USB
    }

    @Override
    public NSObject getEscrowBag() {
        // The bag is looked up on each call, not cached, using whatever UUID setUuid last stored.
        return CommandCenter.getInstance().getEscrowBag(mUuid);
    }

    public void setStopped(final boolean stopped) {
        this.mStopped = stopped;
    }

    @Override
    public boolean isReconnecting() {
        // A network device never reports a reconnect in progress.
        return false;
    }
}
