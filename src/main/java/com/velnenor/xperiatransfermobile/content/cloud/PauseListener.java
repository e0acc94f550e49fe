package com.velnenor.xperiatransfermobile.content.cloud;

/**
 * Listener for the pause state.
 */
public interface PauseListener {

    /**
     * Notified when pause flag is changed.
     *
     * @param isPaused pause state
     */
    void onPauseChanged(boolean isPaused);
}
