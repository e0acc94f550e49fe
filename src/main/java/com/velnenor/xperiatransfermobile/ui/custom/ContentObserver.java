package com.velnenor.xperiatransfermobile.ui.custom;

import java.util.Observer;

/**
 * This observer class is meant to be used for Content item consumers during the transfer to update
 * the UI with the current progress.
 */
public interface ContentObserver extends Observer {
    /**
     * Receiving the current total progress for all content.
     *
     * @return the current total progress
     */
    int getCurrentTotalProgress();
}
