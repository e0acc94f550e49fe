package com.velnenor.xperiatransfermobile.ui.setup;

/**
 * State when checking if user has uploaded content.
 */
public enum ContentCheckState {

    /**
     * NOT_CHECKED means no check has finished yet. It is distinct from NO_CONTENT.
     */
    NOT_CHECKED, NO_CONTENT, CONTENT_EXISTS
}
