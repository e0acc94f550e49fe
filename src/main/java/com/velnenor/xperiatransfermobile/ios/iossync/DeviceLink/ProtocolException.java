/*
 * Signals a malformed or unexpected device-link message, and existing IOException handlers also
 * catch it.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.DeviceLink;

import java.io.IOException;

public class ProtocolException extends IOException {
    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
