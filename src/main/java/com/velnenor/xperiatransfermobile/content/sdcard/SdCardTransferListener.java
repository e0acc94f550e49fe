package com.velnenor.xperiatransfermobile.content.sdcard;

import com.velnenor.xperiatransfermobile.content.TransferController;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.cloud.CloudStatusListener;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;

/**
 * Joins the cloud status, import and controller callbacks so one object can relay them all. The
 * service implements it and forwards to another listener.
 */
public interface SdCardTransferListener extends CloudStatusListener, ImportListener,
        TransferController {

    /**
     * Called when the transfer status has changed.
     *
     * @param state The state that was changed to.
     * @param data  Additional data
     */
    void onTransferStateChanged(TransferStatus state, Object data);
}
