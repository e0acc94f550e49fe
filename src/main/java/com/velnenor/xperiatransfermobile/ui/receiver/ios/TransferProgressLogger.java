/*
 * Progress callback that writes two debug log lines per update, the content type's title resolved
 * through the transfer screen's resources and then the raw byte count, without changing any state.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

class TransferProgressLogger implements TransferProgressCallback {
    final TransferActivity activity;

    TransferProgressLogger(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBytesTransferred(ContentType2 contentType, long bytes) {
        TransferLogger.debug("Progress updated for item: " + activity.getResources().getString(contentType.getTitleRes(false)));
        TransferLogger.debug("amount bytes: " + bytes);
    }
}
