/*
 * Scan completion callback that only logs the scanned path locally; the content URI it receives is
 * ignored.
 */
package com.velnenor.xperiatransfermobile.util;

import android.media.MediaScannerConnection;
import android.net.Uri;

/* package */ final class MediaScanListener implements MediaScannerConnection
        .OnScanCompletedListener {
    /** {@inheritDoc} */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        TransferLogger.debugLocally("Media scan completed for " + path);
    }
}
