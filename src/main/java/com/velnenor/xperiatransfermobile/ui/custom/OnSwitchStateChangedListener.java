package com.velnenor.xperiatransfermobile.ui.custom;

/**
 * Interface for views to get notified when the status of a check box has been changed.
 */
public interface OnSwitchStateChangedListener {
    /**
     * Will be called to notify a listener of the new changes done by a check box.
     *
     * @param isExpanded
     *            will determine if the check box has been changed to expanded or not, so that
     *            the view can adapt to the new settings.
     */
    void onSelectionChanged(boolean isExpanded);
}
