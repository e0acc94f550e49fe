package com.velnenor.xperiatransfermobile.communication.pairing;

/**
 * How two phones pair over Wi-Fi Direct: not chosen yet, by a typed PIN, or by an NFC touch.
 */
public enum PairingMethod {
    NOT_SELECTED,
    PIN,
    NFC
}
