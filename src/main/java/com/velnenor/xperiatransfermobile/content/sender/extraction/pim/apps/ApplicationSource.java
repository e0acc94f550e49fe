/*
 * Keeps a process-wide group of applications backed by the library's pre-extractor singleton,
 * which holds the app list, the selection and the sizes. Most queries delegate to that
 * pre-extractor, while this class adds its own select-all, default-selection and data-size state.
 * Items wrapping each app are built once by getItems and reused by the background icon resizing
 * task, so getItems must run before resizeIcons. applyTo copies the current selection totals onto
 * a content item.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.libxtadditionals.apps.ApplicationPreExtractor;
import com.velnenor.libxtadditionals.apps.PreExtractedApplicationInfo;
import com.velnenor.xperiatransfermobile.content.ContentGroup;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.JsonPayload;
import com.velnenor.xperiatransfermobile.content.SelectableItem;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.List;

public final class ApplicationSource extends ContentGroup {
    private static ApplicationSource instance;

    public static ApplicationSource getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationSource(context);
        }
        return instance;
    }

    /**
     * Resets the library's pre-extractor as well as this singleton, so the new instance starts
     * from a fresh app list and selection.
     */
    public static ApplicationSource resetInstance(Context context) {
        ApplicationPreExtractor.resetApplicationPreExtractor();
        instance = null;
        return getInstance(context);
    }

    private ApplicationSource(Context context) {
        mContext = context;

        mPreExtractor = ApplicationPreExtractor.getInstance();
        mPreExtractor.setIsXperiaPlatform(DeviceManager.isSonyXperiaPlatform(context));
        // The removable storage path is set on the pre-extractor only here, when the instance is
        // created for an SD card transfer.
        if (TransferUtils.getTransferType() == TransferUtils.TransferType.SDCARD) {
            mPreExtractor.setStoragePath(StorageUtils.getRemovableStoragePath(mContext));
        }
    }

    public ApplicationPreExtractor getPreExtractor() {
        return mPreExtractor;
    }

    protected List<ApplicationInfo> getSelectedAppInfos() {
        return mPreExtractor.getSelectedApplicationInfos();
    }

    public void setTransferableCount(int preExtractedAppCount) {
        mTransferableCount = preExtractedAppCount;
    }

    public int getTransferableCount() {
        return mTransferableCount;
    }

    public void recountTransferable() {
        // Counts from zero each time, including only apps that are both selected and able to have
        // their data transferred; with no pre-extractor the count stays 0.
        mTransferableCount = 0;

        if (mPreExtractor != null) {
            for (PreExtractedApplicationInfo info : mPreExtractor
                    .getPreExtractedApplicationInfoList()) {
                if (info.isAppDataPossibleToTransfer() && info.isSelectedForTransfer()) {
                    ++mTransferableCount;
                }
            }
        }
    }

    @Override
    public List<SelectableItem> getItems() {
        // The item list is built once, one ApplicationItem per info, and returned as is on every
        // later call.
        if (preExtractedInfos == null) {
            items = new ArrayList<>();
            preExtractedInfos = mPreExtractor.getPreExtractedApplicationInfoList();
            for (PreExtractedApplicationInfo info : preExtractedInfos) {
                items.add(new ApplicationItem(info));
            }
        }
        return items;
    }

    @Override
    public int getSelectedCount() {
        return mPreExtractor.getNumberOfSelectedApps();
    }

    @Override
    public long getSelectedSize() {
        return mPreExtractor.getSelectedAppsSize();
    }

    /**
     * @param item The ContentItem to update
     * @param verifyFreespace true to update whether the content fits in the free space
     */
    @Override
    public void applyTo(ContentItem item, boolean verifyFreespace) {
        long size = mPreExtractor.getSelectedAppsSize();
        long dataSize = mPreExtractor.getSelectedAppsDataSize();
        int appCount = mPreExtractor.getNumberOfSelectedApps();

        item.setSizeTotal(size);
        item.setProgressTotal(appCount);
        // The total size string doubles as the item checksum, so a change in selected size changes
        // the checksum.
        item.setChecksum(String.valueOf(size));
        // With verification the item rechecks free space; without it, the item gets this group's
        // stored data size and, for application data, a payload offset of app size plus selected
        // data size, e.g. 100 MB of apps and 40 MB of data give 140 MB.
        if (verifyFreespace) {
            if (AppPreferences.isTransferTypeSdCard(mContext)) {
                item.updateFitsSpace(mContext);
            } else {
                item.updateFitsSpace();
            }
        } else {
            item.setRawValue(this.dataSize);
            if (item.getContentType() == ContentType2.APPLICATION_DATA) {
                ((JsonPayload) item.getExtra()).setOffset(size + dataSize);
            }
        }
        // Enabled only when at least one app is selected and the item reports it is ready.
        item.setEnabled(appCount > 0 && item.isReadyToTransfer());
    }

    public long getSelectedDataSize() {
        return mPreExtractor.getSelectedAppsDataSize();
    }

    public long getDataSize() {
        return dataSize;
    }

    public void setDataSize(long size) {
        dataSize = size;
    }

    @Override
    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    @Override
    public boolean isSelectAll() {
        return this.selectAll;
    }

    public void resizeIcons(Resources resources, int iconSize, IconResizeCallback callback) {
        // The serial executor runs resize tasks one after another, so overlapping calls do not
        // resize the same items at the same time.
        new IconResizeTask(resources, iconSize, callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    class IconResizeTask extends AsyncTask<Void, Void, Void> {
        IconResizeTask(Resources resources, int iconSize, IconResizeCallback callback) {
            this.callback = callback;
            this.resources = resources;
            this.iconSize = iconSize;
        }
        @Override
        protected Void doInBackground(Void... params) {
            return resizeAll();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after every icon has been resized, then notifies the
            // callback.
            notifyCompleted();
        }

        protected Void resizeAll() {
            TransferLogger.debug("Resizing application icons");
            // Iterates the list built by getItems; each item's icon is replaced with one at the
            // requested size.
            for (SelectableItem item : items) {
                ((ApplicationItem) item).resizeIcon(resources, iconSize);
            }
            return null;
        }

        protected void notifyCompleted() {
            callback.onIconsResized();
            TransferLogger.debug("Application icon resizing completed");
        }

        IconResizeCallback callback;
        Resources resources;
        int iconSize;
    }

    public boolean isDefaultSelected(){
        // With select-all on, the default depends on whether the usage stats manager is available;
        // otherwise the stored flag is returned.
        if (selectAll) {
            return DeviceManager.isUsageStatsManagerAvailable();
        } else {
            return defaultSelected;
        }
    }

    public void setDefaultSelected(boolean defaultSelected) {
        this.defaultSelected = defaultSelected;
    }

    public interface IconResizeCallback {
        void onIconsResized();
    }

    private List<PreExtractedApplicationInfo> preExtractedInfos;

    private boolean selectAll = false;
    private int mTransferableCount;
    private long dataSize;
    private Context mContext;
    private ApplicationPreExtractor mPreExtractor;
    private boolean defaultSelected;
}
