package com.velnenor.xperiatransfermobile.communication.transfer;

/**
 * Describes events that can happen during a transfer and that a potential client of the transfer
 * service should react to.
 */
public interface TransferEvent {
}
