/*
 * Callback telling whether a selection change left every item selected.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

public interface SelectionListener {
    void onSelectionChanged(boolean allSelected);
}
