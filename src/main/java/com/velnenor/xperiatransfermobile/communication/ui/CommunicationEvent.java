package com.velnenor.xperiatransfermobile.communication.ui;

/**
 * Notify event type to activities
 * */
public enum CommunicationEvent {

    /**
     * No event constant
     */
    NONE,
    /**
     * The client  would like to display AppVersionNotMatchDialog
     */
    DISPLAY_APP_VERSION_NOT_MATCH_DIALOG
}
