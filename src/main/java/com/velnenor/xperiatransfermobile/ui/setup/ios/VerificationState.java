/*
 * States of code verification: initial, success, wrong code, and trying a new code.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

public enum VerificationState {
    INITIAL,
    SUCCESS,
    WRONG_CODE,
    TRYING_NEW_CODE
}
