/*
 * Reports the service's progress, then re-posts itself on the service handler 50 ms later, until
 * it is removed.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.xtd;

class ProgressPoster implements Runnable {
    final ExtractionService service;

    ProgressPoster(ExtractionService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.reportProgress();
        service.handler.postDelayed(this, 50);
    }
}
