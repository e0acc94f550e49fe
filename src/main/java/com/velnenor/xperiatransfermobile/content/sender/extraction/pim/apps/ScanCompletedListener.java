/*
 * Continues an application data extractor's file chain: each completed media scan makes it process
 * its next output file, or write the result when none remain.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps;

import android.media.MediaScannerConnection;
import android.net.Uri;

class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    final AppDataExtractor parent;

    ScanCompletedListener(AppDataExtractor parent) {
        this.parent = parent;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        parent.processNextOutput();
    }
}
