package com.velnenor.xperiatransfermobile.content.sender.extraction.xtd;

import android.os.Binder;
import android.support.annotation.NonNull;

/**
 * A Binder to a ExtractionService instance.
 */
public class ExtractionServiceBinder extends Binder {

    private ExtractionService mExtractionService;

    /**
     * Constructs a binder to the given ExtractionService.
     *
     * @param extractionService extraction service to bind to
     */
    public ExtractionServiceBinder(@NonNull ExtractionService extractionService) {
        // Local binder: getService hands back the service object directly, so a client can use it
        // only when it runs in the same process.
        mExtractionService = extractionService;
    }

    /**
     * Get the ExtractionService that this is bound to.
     *
     * @return the ExtractionService instance
     */
    public ExtractionService getService() {
        return mExtractionService;
    }
}
