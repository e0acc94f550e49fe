package com.velnenor.libxtadditionals.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.LibLog;

/**
 * This class keeps all the extracted parameters of an application and the necessary methods for
 * obtaining/modifying them.
 */
public class PreExtractedApplicationInfo implements Comparable<PreExtractedApplicationInfo> {

    /**
     * null for entries built with the label-and-size constructor.
     */
    private ApplicationInfo mApplicationInfo;

    private String mAppLabel;

    /**
     * New entries are selected for transfer unless the second constructor says otherwise.
     */
    private boolean mIsSelected = true;

    private long mAppSize = 0;

    private long mDataSize = 0;

    private Drawable mAppIcon;

    private int mAppDataIncluded;

    private long mLastUsedTime;

    private PackageStats mPackageStats;

    public PreExtractedApplicationInfo(Context context, ApplicationInfo applicationInfo,
            String appLabel, Drawable appDrawable, int appDataIncludedFlag, long usageStatsTime) {
        mApplicationInfo = applicationInfo;
        mAppLabel = appLabel;
        mAppDataIncluded = appDataIncludedFlag;
        mLastUsedTime = usageStatsTime;
        // Adaptive icons are only supported on Android O and forward.
        // Every adaptive icon is of type AdaptiveIconDrawable
        if (DeviceUtil.isAndroidVersionOrLater(Build.VERSION_CODES.O) && appDrawable
                instanceof AdaptiveIconDrawable) {
            mAppIcon = getBitmapFromAdaptiveIcon(context, (AdaptiveIconDrawable) appDrawable);
        } else if (appDrawable instanceof BitmapDrawable) {
            mAppIcon = appDrawable;
        }
    }

    /**
     * Constructs this class with the specified parameters.
     *
     * @param context used to get context related objects, for instance resource. Ex getResources
     * @param appName The name of the application.
     * @param appSize The size of the application.
     * @param appDataFlag The allowsBackupData flag of the application.
     * @param isSelectedForTransfer Boolean that decides if this app should be selected by default
     * @param appIcon drawable containing the icon for the application
     * @param usageStatsTime The time when the application was last used.
     */
    public PreExtractedApplicationInfo(Context context, String appName, long appSize, int appDataFlag,
            boolean isSelectedForTransfer, Drawable appIcon, long usageStatsTime) {
        mAppLabel = appName;
        mAppSize = appSize;
        mAppDataIncluded = appDataFlag;
        mIsSelected = isSelectedForTransfer;
        mLastUsedTime = usageStatsTime;
        // Adaptive icons are only supported on Android O and forward.
        // Every adaptive icon is of type AdaptiveIconDrawable
        if (DeviceUtil.isAndroidVersionOrLater(Build.VERSION_CODES.O) && appIcon instanceof AdaptiveIconDrawable) {
            mAppIcon = getBitmapFromAdaptiveIcon(context, (AdaptiveIconDrawable) appIcon);
        } else if (appIcon instanceof BitmapDrawable) {
            mAppIcon = appIcon;
        }
    }

    public void setPackageStats( PackageStats stats){
        mPackageStats = stats;
        LibLog.d( toString() );
    }

    public void setDataSize(long dataSize) {
        mDataSize = dataSize;
    }

    /**
     * Method used to get the size of the application.
     *
     * @return The size of the application.
     */
    public long getPackageSize() {
        // With stats and the data flag set, the size is code, data and every external size. With
        // the flag at 0, it is only the code sizes. Without stats, it is the size given to the
        // constructor, which is 0 for the first one. Example: code 10 MB, data 5 MB and other
        // sizes 0 give 15 MB or 10 MB.
        return mPackageStats != null
                       ? mAppDataIncluded != 0
                                 ? (mPackageStats.dataSize + mPackageStats.codeSize
                                            + mPackageStats.externalCodeSize
                                            + mPackageStats.externalDataSize
                                            + mPackageStats.externalMediaSize
                                            + mPackageStats.externalObbSize)
                                 : mPackageStats.codeSize + mPackageStats.externalCodeSize
                       : mAppSize;
    }

    public void calculateDataSize(){
        // Without stats, or with the data flag at 0, mDataSize keeps its previous value.
        if (mPackageStats != null && mAppDataIncluded != 0) {
            long dataSize = 0;
            dataSize += mPackageStats.dataSize;
            dataSize += mPackageStats.externalDataSize;
            dataSize += mPackageStats.externalMediaSize;
            mDataSize = dataSize;
        }
    }

    public long getDataSize() {
        return mDataSize;
    }

    /**
     * Method used to get the included package name value.
     *
     * @return The package name.
     */
    private String getPackageName() {
        return mApplicationInfo != null ? mApplicationInfo.packageName : null;
    }

    /**
     * Method used to get the application name.
     *
     * @return The application name.
     */
    public String getAppName() {
        return mAppLabel;
    }

    public long getLastUsedTime() {
        return mLastUsedTime;
    }

    @Override
    public String toString() {
        return "getAppName() = [" + getAppName() + "], getPackageName() = [" + getPackageName() +
                       "], getPackageSize() = [" + getPackageSize() +
                       "],isSelectedForTransfer() = [" + mIsSelected + "], appDataIncluded = [" +
                       mAppDataIncluded + "]";
    }

    /**
     * Method used to know if we are transfering the application.
     *
     * @return <code>true</code> if we are transfering the application. <code>false</code>.
     */
    public boolean isSelectedForTransfer() {
        return mIsSelected;
    }

    /**
     * Method used to set the status of if we want to transfer the application.
     *
     * @param selectedForTransfer Boolean that decides if this app should be selected
     */
    public void setSelectedForTransfer(boolean selectedForTransfer) {
        mIsSelected = selectedForTransfer;
    }

    /**
     * Method used to get the resized icon image.
     *
     * @param res          used to get the application icon resources.
     * @param thumbnailDim the zie of the icon.
     * @return The resized icon.
     */
    public Drawable getResizedAppIcon(Resources res, int thumbnailDim) {
        // A dimension of 0 or less returns the stored icon unscaled.
        if (thumbnailDim > 0 && mAppIcon != null) {
            Bitmap icon = getResizedIcon(thumbnailDim);
            return icon == null? null : new BitmapDrawable(res, icon);
        } else {
            return mAppIcon;
        }
    }

    public Drawable getAppIcon() {
        return mAppIcon;
    }

    /**
     * Resizing casts the icon to BitmapDrawable, so other drawable types must not be passed here.
     */
    public void setAppIcon(Drawable drawable) {
        mAppIcon = drawable;
    }

    public ApplicationInfo getApplicationInfo() {
        return mApplicationInfo;
    }

    /**
     * Checks if app data is possible to transfer. This is done using the information when application info was extracted
     *
     * @return true if possible to transfer app data, otherwise false.
     */
    public boolean isAppDataPossibleToTransfer() {
        return mAppDataIncluded != 0;
    }

    /**
     * Returns the value of the allow backup data flag.
     *
     * @return the value of the allow backup data flag
     */
    public int getAppDataIncludedValue() {
        return mAppDataIncluded;
    }

    @Override
    public int compareTo( PreExtractedApplicationInfo another ) {
        // String.compareTo is case-sensitive, so labels starting with an upper-case letter sort
        // before lower-case ones. A null label throws NullPointerException.
        return getAppName().compareTo( another.getAppName() );
    }

    private BitmapDrawable getBitmapFromAdaptiveIcon(Context context, AdaptiveIconDrawable icon) {
        // Drawn at the icon's intrinsic size. ARGB_8888 keeps the transparent areas outside the
        // icon mask. Bitmap.createBitmap throws if either dimension is 0 or less.
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
                icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Bitmap getResizedIcon(int newDim) {
        if (mAppIcon == null) {
            return null;
        }
        Bitmap icon = ((BitmapDrawable) mAppIcon).getBitmap();
        // Output is always square, newDim by newDim, and scaled without filtering.
        return Bitmap.createScaledBitmap(icon, newDim, newDim, false);
    }

}
