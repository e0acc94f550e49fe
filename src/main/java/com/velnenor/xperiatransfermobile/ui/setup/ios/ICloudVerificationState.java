package com.velnenor.xperiatransfermobile.ui.setup.ios;

/**
 * Four states of the verification step, as the constants name them.
 */
public enum ICloudVerificationState {
    INITIAL,
    SUCCESS,
    WRONG_CODE,
    TRYING_NEW_CODE
}
