package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfermobile.content.ContentItem;

import java.util.List;

/**
 * One progress message of a transfer task, handed from the task thread to the listeners. type
 * tells what it carries: 1 the list of items, 2 progress of an item, 3 an item done, 4 a
 * TransferError, 5 the selected items, 6 an extraction started, 7 extraction progress.
 * payload, content and item name the same object.
 */
class ProgressUpdate {
    final int type;
    final Object payload;
    final Object content;
    final Object item;
    final List<ContentItem> items;

    @SuppressWarnings("unchecked")
    ProgressUpdate(Object payload, int type) {
        this.type = type;
        this.payload = payload;
        this.content = payload;
        this.item = payload;
        this.items = payload instanceof List ? (List<ContentItem>) payload : null;
    }

    ProgressUpdate(List<ContentItem> items) {
        this(items, 1);
    }
}
