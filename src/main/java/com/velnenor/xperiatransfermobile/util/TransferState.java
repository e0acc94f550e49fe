/*
 * Pairs transfer states with integer codes; fromCode looks a state up by its code.
 */
package com.velnenor.xperiatransfermobile.util;

/**
 * Transfer states with their integer codes
 */
public enum TransferState {
    TRANSFER(0), COMPLETE(1);

    private int code;

    private TransferState(int code) {
        this.code = code;
    }

    public static TransferState fromCode(int code) {
        for (TransferState value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        // Any unknown code falls back here, so fromCode(5) returns TRANSFER.
        return TRANSFER;
    }

}
