/*
 * Hands the ExtractionService instance to clients bound in the same process, which cast this
 * binder and call getService.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.xtd;

import android.os.Binder;

public class ExtractionBinder extends Binder {

    private ExtractionService service;

    public ExtractionBinder(ExtractionService service) {
        this.service = service;
    }

    public ExtractionService getService() {
        return this.service;
    }
}
