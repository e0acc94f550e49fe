/*
 * Contract for whatever drives a transfer screen. It receives progress snapshots, per-item start,
 * done and failure events, service binding and completion, plus cloud and import events from its
 * parent interfaces, and it can cancel.
 */
package com.velnenor.xperiatransfermobile.content;

import com.velnenor.xperiatransfermobile.content.cloud.CloudStatusListener;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;

public interface TransferController extends CloudStatusListener, ImportListener {
    void showProgress(TransferProgress2 t);

    void onAllItemsTransferred();

    void onItemStarted(ContentItem type);

    void onItemDone(ContentItem type);

    void onItemFailed(ContentItem type);

    void onServiceBound();

    void cancel();
}
