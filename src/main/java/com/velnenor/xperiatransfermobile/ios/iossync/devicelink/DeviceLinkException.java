/*
 * Signals a DeviceLink protocol or transport failure; as an IOException it passes through existing
 * IOException handling.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.devicelink;

import java.io.IOException;

public class DeviceLinkException extends IOException {

    public DeviceLinkException(String message) {
        super(message);
    }

    public DeviceLinkException(String message, Throwable t) {
        super(message, t);
    }
}
