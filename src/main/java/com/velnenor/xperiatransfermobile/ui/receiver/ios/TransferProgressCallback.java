/*
 * Callback that receives a byte count for one content type during a transfer.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import com.velnenor.xperiatransfermobile.content.ContentType2;

public interface TransferProgressCallback {
    void onBytesTransferred(ContentType2 contentType, long bytes);
}
