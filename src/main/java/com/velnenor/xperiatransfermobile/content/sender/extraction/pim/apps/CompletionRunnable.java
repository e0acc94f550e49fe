/*
 * Delivers the success status for an application data extractor when run, posted through that
 * extractor's Handler after its result has been written.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps;

import com.velnenor.xperiatransfermobile.content.sender.extraction.Extractor2.ExtractorStatus;

class CompletionRunnable implements Runnable {
    final AppDataExtractor parent;

    CompletionRunnable(AppDataExtractor parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.dispatchStatus(ExtractorStatus.SUCCESS);
    }
}
