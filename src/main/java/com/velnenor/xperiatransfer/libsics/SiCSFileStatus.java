/*
 * Lists the download states of a cloud file, decoded from a native integer code.
 */
package com.velnenor.xperiatransfer.libsics;

public enum SiCSFileStatus {

    Idle,
    WillDownload,
    SuccessfullyDownloaded,
    FailedToDownload,
    FileNotFound;

    /**
     * Codes 0 to 4 equal the ordinals. Any other code, such as 7 or -1, falls back to Idle rather
     * than failing.
     */
    public static SiCSFileStatus fromInt(int value) {

        switch (value) {
        case 0 : return Idle;
        case 1 : return WillDownload;
        case 2 : return SuccessfullyDownloaded;
        case 3 : return FailedToDownload;
        case 4 : return FileNotFound;
        default : return Idle;
        }
    }
}
