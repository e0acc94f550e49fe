package com.velnenor.xperiatransfermobile.content.sender.extraction.xtd;

/**
 * A callback interface for changes in the ExtractionService.
 */
public interface ExtractionCallback {
    /**
     * A callback method that informs that the extraction has been successful.
     */
    void onExtractionSuccess();

    /**
     * A callback method that reports the extraction progress.
     * @param contentType  The title of the content being processed, or empty
     * @param progress the current progress of the extraction
     */
    void onProgressUpdate(String contentType, int progress);

    /**
     * A callback method that informs that the extraction has failed.
     */
    void onExtractionFailure();
}
