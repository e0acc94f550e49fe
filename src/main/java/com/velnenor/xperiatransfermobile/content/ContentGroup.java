/*
 * Abstract group of SelectableItem objects with selection queries. Subclasses supply select-all,
 * sizes and how the selection is applied to a ContentItem, while countSelected and allSelected
 * read the shared items list.
 */
package com.velnenor.xperiatransfermobile.content;

import java.util.List;

public abstract class ContentGroup {
    protected List<SelectableItem> items;

    public abstract void setSelectAll(boolean isSelected);

    public abstract int getSelectedCount();

    public abstract long getSelectedSize();

    public abstract boolean isSelectAll();

    public int countSelected() {
        return items == null ? 0 : countChecked(items);
    }

    public abstract List<SelectableItem> getItems();

    public abstract void applyTo(ContentItem item, boolean verifyFreespace);

    private int countChecked(List<SelectableItem> items) {
        int count = 0;
        for (SelectableItem item : items) {
            if (item.isSelected()) {
                count++;
            }
        }

        return count;
    }

    public boolean allSelected() {
        // With no list the group counts as all selected, while countSelected returns 0 in the same
        // case.
        if (items == null) {
            return true;
        }
        for (SelectableItem selectableItem : items) {
            if (!selectableItem.isSelected()) {
                return false;
            }
        }
        return true;
    }
}
