package com.velnenor.xperiatransfermobile.communication.transfer;

import com.velnenor.xperiatransfermobile.communication.event.CommunicationEvent;
import com.velnenor.xperiatransfermobile.content.ContentItem;

import java.util.List;

/**
 * Listener for events that can happen during a transfer.
 */
public interface TransferListener {
    /**
     * When error occurs.
     * Add TransferErrorType when necessary.
     * @param error error type.
     */
    void onTransferError(TransferError error);

    /**
     * When communication event occurs.
     * Add CommunicationEvent when necessary.
     * @param event A specific communication event.
     */
    void onCommunicationEvent(CommunicationEvent event);

    /**
     * When connection is established.
     */
    void onConnected();

    /**
     * When transfer start (meta data transferred).
     */
    void onTransferStarted();

    /**
     * When transfer finish.
     */
    void onTransferFinished();

    /**
     * When item sent.
     * @param item item sent.
     */
    void onItemSent(ContentItem item);

    /**
     * When item received.
     * @param item item received.
     */
    void onItemReceived(ContentItem item);

    /**
     * When items received.
     * @param items items received.
     */
    void onItemsReceived(List<ContentItem> items);

    /**
     * When item failed.
     * @param item item failed.
     */
    void onItemFailed(ContentItem item);

    /**
     * When items cancelled.
     * @param items items cancelled.
     */
    void onItemsCancelled(List<ContentItem> items);

    /**
     * When item cancelled.
     * @param item item cancelled.
     */
    void onItemCancelled(ContentItem item);

    /**
     * When item skipped.
     * @param item item skipped.
     */
    void onItemSkipped(ContentItem item);

    /**
     * When item done.
     * @param item item done.
     */
    void onItemDone(ContentItem item);
}
