package com.velnenor.xperiatransfermobile.content.sdcard;

import android.os.Binder;
import android.support.annotation.NonNull;

/**
 * Used in the implementation for connecting a service to an Activity
 */
public class SdCardTransferServiceBinder extends Binder {
    /**
     * This is a direct service reference. The cast in onServiceConnected works only when the
     * service runs in the same process.
     */
    private SdCardTransferService mService;

    /**
     * Public constructor to create the binder.
     *
     * @param service The service used
     */
    public SdCardTransferServiceBinder(@NonNull SdCardTransferService service) {
        mService = service;
    }

    /**
     * Basic getter to allow the service to be gotten through the binder.
     *
     * @return The service that is binded.
     */
    @NonNull
    public SdCardTransferService getService() {
        return mService;
    }
}
