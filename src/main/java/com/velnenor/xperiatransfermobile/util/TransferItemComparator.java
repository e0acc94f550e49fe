/*
 * Sorts ContentItems by rounded progress, highest first, then by total size, largest first; items
 * equal in both compare as 0.
 */
package com.velnenor.xperiatransfermobile.util;

import com.velnenor.xperiatransfermobile.content.ContentItem;

import java.util.Comparator;

class TransferItemComparator implements Comparator {

    final private TransferQueue owner;

    TransferItemComparator(TransferQueue owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Object left, Object right) {
        return compareItems((ContentItem) left, (ContentItem) right);
    }

    public int compareItems(ContentItem left, ContentItem right) {
        // For example, progress 50 against 30 gives -1, so left comes first; with equal progress,
        // sizes 10 against 20 give 1, so the larger item comes first.
        if (left.getProgressRounded() == right.getProgressRounded()) {
            if (left.getSizeTotal() > right.getSizeTotal()) {
                return -1;
            } else if (left.getSizeTotal() == right.getSizeTotal()) {
                return 0;
            } else {
                return 1;
            }
        } else if (left.getProgressRounded() > right.getProgressRounded()) {
            return -1;
        } else {
            return 1;
        }

    }
}
