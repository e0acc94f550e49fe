/*
 * Lists the data classes a session accepts. toInt turns each one into the integer code 0.
 */
package com.velnenor.xperiatransfer.libsics;

public enum SiCSDataClass {

    CloudBackup;

    public static int toInt(SiCSDataClass dataClass) {

        switch (dataClass) {
        case CloudBackup : return 0;
        default : return 0;
        }
    }
}
