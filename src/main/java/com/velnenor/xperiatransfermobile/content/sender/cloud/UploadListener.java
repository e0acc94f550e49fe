/*
 * Defines the callbacks a cloud upload reports to. It joins cloud status, import and transfer
 * control callbacks with pause, resume, UI state, setup failure and low-space notifications.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import com.velnenor.xperiatransfermobile.content.TransferController;
import com.velnenor.xperiatransfermobile.content.cloud.CloudStatusListener;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.ui.receiver.TransferState;

public interface UploadListener extends CloudStatusListener, ImportListener, TransferController {

    public void onPausedByUser();

    public void onPaused();

    public void onUiStateChanged(TransferState state);

    public void onResumedByUser();

    public void onUploadSetupFailed();

    public void onNotEnoughSpace();

}
