/*
 * Carries a BaseExtractionService instance; the connection casts its received IBinder to this type
 * and calls getService to reach that service directly.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction;

import android.os.Binder;

public class ExtractionServiceBinder extends Binder {

    private BaseExtractionService mExtractionService;

    public ExtractionServiceBinder(BaseExtractionService instance) {
        mExtractionService = instance;
    }

    public BaseExtractionService getService() {
        return mExtractionService;
    }
}
