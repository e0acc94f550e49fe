/*
 * Holds one item's transfer selection flag, and leaves saving and loading that selection to
 * subclasses.
 */
package com.velnenor.xperiatransfermobile.content;

public abstract class ContentItemInformation {

    protected boolean mSelectedForTransfer;

    public abstract void saveSelection();

    public abstract void loadSelection();

    public void setSelectedForTransfer(boolean isSelected) {
        mSelectedForTransfer = isSelected;
    }

    public boolean isSelectedForTransfer() {
        return mSelectedForTransfer;
    }

}
