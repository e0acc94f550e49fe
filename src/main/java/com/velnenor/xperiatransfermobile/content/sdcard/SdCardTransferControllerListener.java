package com.velnenor.xperiatransfermobile.content.sdcard;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.xperiatransfermobile.content.State;
import com.velnenor.xperiatransfermobile.content.TransferControllerListener;
import com.velnenor.xperiatransfermobile.content.cloud.OnTaskRemovedListener;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;

/**
 * This combines the controller, task-removed and import callbacks, so one object can be handed to
 * the service through setTransferControllerListener.
 */
public interface SdCardTransferControllerListener extends TransferControllerListener, OnTaskRemovedListener, ImportListener{

    /**
     * Called when the state is changed.
     *
     * @param newState The new state.
     * @param object   An additional object, can be null.
     */
    void onStateChanged(@NonNull State newState, @Nullable Object object);

}
