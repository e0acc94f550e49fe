/*
 * Orders selectable items for the item list activity by size, last-used time or name. The key
 * comes from the activity's current sortOption, read at each comparison, so a change of sortOption
 * applies to the next sort.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import java.util.Comparator;

import com.velnenor.xperiatransfermobile.content.SelectableItem;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.ApplicationItem;

/* package */ class ContentItemComparator implements Comparator {

    final ContentItemListActivity activity;

    /* package */ ContentItemComparator(ContentItemListActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(Object left, Object right) {
        // This is a raw Comparator, so both arguments are cast to SelectableItem here and then to
        // ApplicationItem in compareItems.
        return compareItems((SelectableItem) left, (SelectableItem) right);
    }

    public int compareItems(SelectableItem x, SelectableItem y) {
        switch (activity.sortOption) {
            // Sort on application size
            case 1:
                // Explicit comparisons put larger packages first: sizes 10 and 20 give 1, so the
                // item of size 20 sorts ahead.
                return ((ApplicationItem) x).getPackageSize()
                        > ((ApplicationItem) y).getPackageSize() ? -1
                        : ((ApplicationItem) x).getPackageSize()
                        < ((ApplicationItem) y).getPackageSize() ? 1 : 0;
            // Sort on last used , to bring recently used applications to the top
            case 2:
                // Larger last-used times come first, using the same three-way pattern as size.
                return ((ApplicationItem) x).getLastUsedTime()
                        > ((ApplicationItem) y).getLastUsedTime() ? -1
                        : ((ApplicationItem) x).getLastUsedTime()
                        < ((ApplicationItem) y).getLastUsedTime() ? 1 : 0;
            // Sort Alphabetically by application labels
            default:
                // Any other sortOption value, including 0, sorts by String.compareTo on the names,
                // which is case-sensitive.
                return ((ApplicationItem) x).getAppName()
                        .compareTo(((ApplicationItem) y).getAppName());
        }
    }
}
