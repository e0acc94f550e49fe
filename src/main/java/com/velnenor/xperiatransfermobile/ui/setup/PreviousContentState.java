/*
 * Three states for whether earlier content was checked for and found.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

public enum PreviousContentState {
    NOT_CHECKED,
    NO_CONTENT,
    CONTENT_EXISTS
}
