package com.velnenor.xperiatransfermobile.util;

import com.velnenor.xperiatransfermobile.content.ContentItem;

/**
 * Receives a CryptoFileTask's content item through RefreshRunnable.
 */
public interface ContentCallback {
    /**
     * Called using the message loop associated with the {@link CryptoFileTask}'s worker handler.
     */
    void onItemProcessed(ContentItem contentItem);
}
