/*
 * Wraps one pre-extracted application's info as a selectable list entry, syncing its selection
 * flag with the info and caching a resized icon.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velnenor.libxtadditionals.apps.PreExtractedApplicationInfo;
import com.velnenor.xperiatransfermobile.content.SelectableItem;

public class ApplicationItem extends SelectableItem {

    public ApplicationItem(PreExtractedApplicationInfo appInfo) {
        info = appInfo;
        this.selected = info.isSelectedForTransfer();
    }

    /**
     * start pushes the local selection into the info and stop pulls it back, so a change made to
     * the info between the two calls becomes the local selection.
     */
    @Override
    public void start() {
        info.setSelectedForTransfer(selected);
    }

    @Override
    public void stop() {
        selected = info.isSelectedForTransfer();
    }

    public Drawable getIcon(Resources resources, int size) {
        // Resizes only on first use; later calls return the cached icon even if a different size
        // is passed, unless resizeIcon is called again.
        if (icon == null) {
            resizeIcon(resources, size);
        }
        return icon;
    }

    public void resizeIcon(Resources resources, int size) {
        icon = info.getResizedAppIcon(resources, size);
    }

    public String getAppName() {
        return info.getAppName();
    }

    public boolean isDataTransferable() {
        return info.isAppDataPossibleToTransfer();
    }

    public long getPackageSize() {
        return info.getPackageSize();
    }

    public long getLastUsedTime() {
        return info.getLastUsedTime();
    }

    Drawable icon;
    private PreExtractedApplicationInfo info;
}
