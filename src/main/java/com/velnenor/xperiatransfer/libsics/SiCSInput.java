/*
 * Lists which input a session is waiting for, decoded from a native integer code.
 */
package com.velnenor.xperiatransfer.libsics;

public enum SiCSInput {

    None,
    TargetDirectory,
    UserLogin,
    TrustedDeviceID,
    AuthenticationCode,
    TwoFactorAuthorization,
    DataClass,
    BackupDeviceIndex,
    CloudFiles;

    /**
     * Codes 1 to 8 equal the ordinals. Code 0 and anything out of range, such as 9, map to None,
     * meaning no input is required.
     */
    public static SiCSInput fromInt(int value) {

        switch (value) {
        case 1 : return TargetDirectory;
        case 2 : return UserLogin;
        case 3 : return TrustedDeviceID;
        case 4 : return AuthenticationCode;
        case 5 : return TwoFactorAuthorization;
        case 6 : return DataClass;
        case 7 : return BackupDeviceIndex;
        case 8 : return CloudFiles;
        default : return None;
        }
    }
}
