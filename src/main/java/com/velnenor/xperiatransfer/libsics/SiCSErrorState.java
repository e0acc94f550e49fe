/*
 * Lists the error states a session reports, decoded from a native integer code.
 */
package com.velnenor.xperiatransfer.libsics;

public enum SiCSErrorState {

    NoError,
    UnknownError,
    NotAuthorized,
    VerificationCodeLimit,
    IncompleteBackup,
    VerificationCodeError,
    AccountDisabled,
    ConnectionError,
    TwoFactorNotSupported,
    TwoFactorAuthorizationError;

    /**
     * Each listed code equals the constant's ordinal. UnknownError is reached only through the
     * default branch, so 1, -1 or 10 all become UnknownError.
     */
    public static SiCSErrorState fromInt(int value) {

        switch (value) {
        case 0:
            return NoError;
        case 2:
            return NotAuthorized;
        case 3:
            return VerificationCodeLimit;
        case 4:
            return IncompleteBackup;
        case 5:
            return VerificationCodeError;
        case 6:
            return AccountDisabled;
        case 7:
            return ConnectionError;
        case 8:
            return TwoFactorNotSupported;
        case 9:
            return TwoFactorAuthorizationError;
        default:
            return UnknownError;
        }
    }
}
