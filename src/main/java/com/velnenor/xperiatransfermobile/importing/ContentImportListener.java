/*
 * Receiving side of ContentImporter's callbacks: each call hands back the ContentInformation
 * stored for the content type whose import finished, failed, was cancelled or made progress.
 */
package com.velnenor.xperiatransfermobile.importing;

import com.velnenor.xperiatransfermobile.content.ContentInformation;

/**
 * Receives results and restore progress of content provider imports.
 */
public interface ContentImportListener {
    void onContentProviderImportCancelled(final ContentInformation information);

    void onContentProviderImportDone(final ContentInformation information);

    void onContentProviderImportFailed(final ContentInformation information);

    void onRestoreProgressChanged(final ContentInformation information);
}
