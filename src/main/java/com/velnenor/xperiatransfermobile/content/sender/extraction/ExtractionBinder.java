package com.velnenor.xperiatransfermobile.content.sender.extraction;

import android.os.Binder;

/**
 * Provides an {@link BaseExtractionService} instance to the clients.
 *
 */
public class ExtractionBinder extends Binder {

    /**
     * Holds the service for as long as this binder lives. Only clients in the same process can
     * cast to this class and call getService.
     */
    private BaseExtractionService service;

    /**
     * Construct an instance of the Binder.
     *
     * @param service The instance of the service.
     */
    public ExtractionBinder(BaseExtractionService service) {
        this.service = service;
    }

    /**
     * Returns an {@link BaseExtractionService} instance.
     * @return An instance of {@link BaseExtractionService}.
     */
    public BaseExtractionService getService() {
        return service;
    }
}
