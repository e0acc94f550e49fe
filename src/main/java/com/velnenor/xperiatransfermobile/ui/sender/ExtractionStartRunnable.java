package com.velnenor.xperiatransfermobile.ui.sender;

/**
 * start runnable separate class for readability.
 */
class ExtractionStartRunnable implements Runnable {

    final SenderExtractionActivity activity;

    /**
     * pass in the wrapping class.
     *
     * @param activity the SenderExtractionActivity.
     */
    ExtractionStartRunnable(SenderExtractionActivity activity) {
        this.activity = activity;
    }

    /**
     * The connection is read when this runs, not when it is built, so it must be set by then.
     */
    @Override
    public void run() {
        activity.connection.startExtraction();
    }
}
