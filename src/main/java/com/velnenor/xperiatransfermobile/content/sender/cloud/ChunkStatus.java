/*
 * Outcomes a chunk source reports for each chunk the upload loop requests.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

public enum ChunkStatus {
    OK, NO_MORE_DATA, ERROR_GENERIC, INITIALIZING
}
