package com.velnenor.xperiatransfermobile.content.sender.extraction.xtd;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

/**
 * Listener for the {@link ExtractionService}.
 */
public interface ExtractionProgressListener {

    /**
     * This method is called whenever extraction progress has changed.
     *
     * @param packageName Package name of the current extraction.
     * @param progress    Total progress percentage.
     */
    void onExtractionInProgress(@NonNull String packageName,
                                @IntRange(from = 0, to = 100) int progress);

    /**
     * This method is called when the extraction is done.
     */
    void onExtractionDone();

    /**
     * This method is called when the extraction in progress failed.
     */
    void onExtractionFailed();
}
