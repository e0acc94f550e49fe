package com.velnenor.xperiatransfermobile.util;

import com.velnenor.xperiatransfermobile.content.ContentInformation;

/**
 * This is the interface to be implemented so that FileCopierWithProgress can
 * update the progress of file copying and transfering status
 */
public interface FileProgressListener {
    /**
     * Called when progress of a copy or transfer action goes forward.
     *
     * @param contentInformation - ContentInformation object whose progress was updated.
     */
    void onFileProgressUpdate(ContentInformation contentInformation);
}
