/*
 * Enumerates the communication events that the transfer controller forwards to its services.
 */
package com.velnenor.xperiatransfermobile.communication.event;

public enum CommunicationEvent {
    NONE,
    DISPLAY_APP_VERSION_NOT_MATCH_DIALOG
}
