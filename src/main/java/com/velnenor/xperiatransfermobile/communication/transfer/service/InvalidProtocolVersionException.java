package com.velnenor.xperiatransfermobile.communication.transfer.service;

/**
 * Declares no constructors, so it can only be created without a message or cause.
 */
public class InvalidProtocolVersionException extends Exception {
    /**
     * Don't need to serialize, UID is required anyway.
     */
    private static final long serialVersionUID = 1L;
}
