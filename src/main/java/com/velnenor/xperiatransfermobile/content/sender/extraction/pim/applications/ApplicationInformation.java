package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.applications;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velnenor.libxtadditionals.apps.PreExtractedApplicationInfo;
import com.velnenor.xperiatransfermobile.content.ContentItemInformation;

/**
 * Class that stores all application data
 */
public class ApplicationInformation extends ContentItemInformation {

    Drawable mResizedAppIcon;

    private PreExtractedApplicationInfo applicationInfo;

    /**
     * Constructor
     * @param appInfo PreExtractedApplicationInfo
     */
    public ApplicationInformation(PreExtractedApplicationInfo appInfo) {
        applicationInfo = appInfo;
        // The local flag starts from the pre-extracted info. saveSelection and loadSelection copy
        // it in each direction.
        mSelectedForTransfer = applicationInfo.isSelectedForTransfer();
    }

    @Override
    public void saveSelection() {
        applicationInfo.setSelectedForTransfer(mSelectedForTransfer);
    }

    @Override
    public void loadSelection() {
        mSelectedForTransfer = applicationInfo.isSelectedForTransfer();
    }

    /**
     * Returns the icon of this application
     * @param resources Resources
     * @param size Icon size
     * @return application icon as Drawable
     */
    public Drawable getResizedAppIcon(Resources resources, int size) {
        // Cached after the first call. A later call with a different size still returns the first
        // icon.
        if (mResizedAppIcon == null) {
            createResizedAppIcon(resources, size);
        }
        return mResizedAppIcon;
    }

    /**
     * Create the resized application icon
     * @param resources Resources
     * @param size app icon size
     */
    public void createResizedAppIcon(Resources resources, int size) {
        // Overwrites the cached icon. ResizeApplicationIcons calls this from a background thread.
        mResizedAppIcon = applicationInfo.getResizedAppIcon(resources, size);
    }

    /**
     * Returns the name of this application
     * @return application name
     */
    public String getAppName() {
        return applicationInfo.getAppName();
    }

    /**
     * Returns true if application data can be transferred
     * @return true if application data can be transferred
     */
    public boolean isAppDataPossibleToTransfer() {
        return applicationInfo.isAppDataPossibleToTransfer();
    }

    /**
     * Returns the binary size of this application without data size nor cache size.
     * @return binary size of application
     */
    public long getPackageSize() {
        return applicationInfo.getPackageSize();
    }

    /**
     * Returns the last used time of this application stored as a long.
     * @return Last used time
     */
    public long getLastUsedTime() {
        return applicationInfo.getLastUsedTime();
    }
}
