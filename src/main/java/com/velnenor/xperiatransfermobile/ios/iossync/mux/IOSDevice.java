package com.velnenor.xperiatransfermobile.ios.iossync.mux;

import com.dd.plist.NSObject;

/**
 * IOSDevice is the common interface for devices connected via USB or Wi-Fi.
 */
public interface IOSDevice {
    int IOS_4 = 4;

    int IOS_5 = 5;

    int IOS_6 = 6;

    int IOS_7 = 7;

    int IOS_8 = 8;

    int IOS_9 = 9;

    /**
     * USB devices ignore this for getUuid, which returns the connection serial instead.
     */
    void setUuid(final String uuid);

    String getUuid();

    void stop();

    boolean isStopped();

    void setEscrowBag(final NSObject escrowBag);

    NSObject getEscrowBag();

    boolean isReconnecting();
}
