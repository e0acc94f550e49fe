package com.velnenor.xperiatransfermobile.content.sdcard;

import android.os.Binder;

/**
 * Binder implementation to allow controlling the transfer
 * services.
 */
public class SdCardBinder extends Binder {

    /**
     * A direct reference to the service object, so the binder is only usable from within the same
     * process.
     */
    private SdCardTransferService service;

    /**
     * Constructor to create a new Binder instance.
     *
     * @param service A instance of {@link SdCardTransferService}.
     */
    public SdCardBinder(final SdCardTransferService service) {
        this.service = service;
    }

    /**
     * Get the services instance.
     *
     * @return It's associated sd card transfer service.
     */
    public SdCardTransferService getService() {
        return service;
    }
}
