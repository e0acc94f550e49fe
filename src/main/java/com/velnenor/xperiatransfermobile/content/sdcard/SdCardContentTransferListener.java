package com.velnenor.xperiatransfermobile.content.sdcard;

import android.support.annotation.NonNull;

import com.velnenor.xperiatransfermobile.content.ContentInformation;

/**
 * Interface used to propagate the state of the content handling.
 */
public interface SdCardContentTransferListener {

    /**
     * Reports the progress of transfer handling.
     *
     * @param contentInformation The content information object that currently is being processed.
     */
    void onContentTransferHandled(@NonNull ContentInformation contentInformation);

}
