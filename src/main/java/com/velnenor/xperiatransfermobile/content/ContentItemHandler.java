/*
 * Base for handlers of individually selectable items inside one content type: subclasses fill
 * mContentItemList and implement counting, sizing and selection updates, while the two shared
 * methods scan that list's selection flags.
 */
package com.velnenor.xperiatransfermobile.content;

import java.util.List;

public abstract class ContentItemHandler {

    /**
     * Filled by subclasses; the shared methods treat null as an empty list.
     */
    protected List<ContentItemInformation> mContentItemList;

    public abstract void updateContentInformationDataOnSelection(ContentInformation contentInfo, boolean isItemSelected);

    public abstract int getNumberOfContentItems();

    public abstract int getNumberOfSelectedItems();

    public abstract long getSelectedContentItemsSize();

    public abstract List<ContentItemInformation> getContentItemList();

    public abstract void setIsSenderDevice(boolean isSenderDevice);

    public abstract boolean getIsSenderDevice();

    public int getNumberOfMarkedItemsInList() {
        int selectedItems = 0;
        // Returns 0 when there is no list.
        if (mContentItemList == null) {
            return 0;
        }
        for (ContentItemInformation contentItemInformation : mContentItemList) {
            selectedItems += contentItemInformation.isSelectedForTransfer() ? 1 : 0;
        }
        return selectedItems;
    }

    public boolean isEveryItemMarkedInList() {
        // A null or empty list counts as every item marked, so this returns true.
        if (mContentItemList != null) {
            for (ContentItemInformation contentItemInformation : mContentItemList) {
                if (!contentItemInformation.isSelectedForTransfer()) {
                    return false;
                }
            }
        }
        return true;
    }
}
