package com.velnenor.xperiatransfer.libxt;

/**
 * Result codes of the native libxt calls.
 */
public enum XTResult {
    Success(0),
    Error(1),
    BadParameters(2),
    FileError(3),
    DecryptionError(4),
    Cancelled(5);

    private final int mCode;

    XTResult(int code) {
        mCode = code;
    }

    /**
     * Unknown codes count as Error.
     */
    public static XTResult fromInt(int code) {
        for (XTResult r : values()) {
            if (r.mCode == code) {
                return r;
            }
        }
        return Error;
    }
}
