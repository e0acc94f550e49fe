package com.velnenor.xperiatransfermobile.communication.cloudaccess;

/**
 * Single-method callback that hands an implementer one boolean result.
 */
public interface RequestCompareWithDateOnServerListener {
    public void isDateOnDeviceOkReceived(boolean isOkNox);

}
