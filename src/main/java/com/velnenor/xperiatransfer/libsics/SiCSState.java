/*
 * Lists the overall session states returned after each step, decoded from a native integer code.
 */
package com.velnenor.xperiatransfer.libsics;

public enum SiCSState {

    Idle,
    InProgress,
    RequireInput,
    Canceled,
    Finished,
    Error;

    /**
     * Codes 0 to 5 equal the ordinals. Unknown codes fall back to Idle rather than Error.
     */
    public static SiCSState fromInt(int value) {

        switch (value) {
        case 0 : return Idle;
        case 1 : return InProgress;
        case 2 : return RequireInput;
        case 3 : return Canceled;
        case 4 : return Finished;
        case 5 : return Error;
        default : return Idle;
        }
    }
}
