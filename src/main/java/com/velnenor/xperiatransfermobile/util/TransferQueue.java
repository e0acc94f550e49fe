/*
 * Reorders a caller's LinkedList of content items in place. initAll estimates each item's weight
 * and then sorts with TransferItemComparator; moveToFront and moveToBack move the first item of a
 * given type. Each of these returns this, so calls can be chained, for example
 * initAll(context).moveToFront(type). The constructor keeps the list reference it was given, so
 * every change is also visible through getItems and through the caller's own reference.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.Context;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;

import java.util.Collections;
import java.util.LinkedList;

public class TransferQueue {

    private LinkedList<? extends ContentItem> items;

    public TransferQueue(LinkedList<? extends ContentItem> items) {
        this.items = items;
    }

    public TransferQueue initAll(Context context) {
        for (ContentItem item : items) {
            // Every item's weight is estimated before the sort runs.
            item.estimateWeight(context);
        }
        Collections.sort(items, new TransferItemComparator(this));
        return this;

    }

    /**
     * Move the first item with the specified content type to the front
     *
     * @param contentType
     *            the content type of the item to move
     * @return this queue
     */
    public TransferQueue moveToFront(ContentType2 contentType) {
        ContentItem itemToFront = null;
        for (ContentItem item : items) {
            if (item.getContentType() == contentType) {
                itemToFront = item;
                // Removing inside the for-each is followed at once by break, so the iterator never
                // advances past the change and no ConcurrentModificationException is raised.
                items.remove(item);
                break;
            }
        }
        // When no item has the type, the list is left unchanged.
        if (itemToFront != null) {
            ((LinkedList) items).addFirst(itemToFront);
        }
        return this;
    }

    public TransferQueue moveToBack(ContentType2 contentType) {
        ContentItem itemToBack = null;
        for (ContentItem item : items) {
            if (item.getContentType() == contentType) {
                itemToBack = item;
                items.remove(item);
                break;
            }
        }
        // As in moveToFront, a missing type leaves the list as it was; otherwise the item goes
        // after all others.
        if (itemToBack != null) {
            ((LinkedList) items).addLast(itemToBack);
        }
        return this;
    }

    public LinkedList<? extends ContentItem> getItems() {
        return items;
    }
}
