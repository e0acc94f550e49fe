/*
 * Marker type with no members, used to tag transfer information objects.
 */
package com.velnenor.xperiatransfermobile.communication.transfer;

public interface TransferInformation {
}
