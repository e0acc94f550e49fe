package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.applications;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.libxtadditionals.apps.ApplicationPreExtractor;
import com.velnenor.libxtadditionals.apps.PreExtractedApplicationInfo;
import com.velnenor.xperiatransfermobile.content.AppsMetaData;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.ContentItemHandler;
import com.velnenor.xperiatransfermobile.content.ContentItemInformation;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for getting and setting data about applications to be extracted
 */
public final class ApplicationHandler extends ContentItemHandler {

    private Context mContext;

    private boolean mIsSender;

    private ApplicationPreExtractor mPreExtractor;

    private List<PreExtractedApplicationInfo> mApplicationInfoList;

    private long mAvailableSpaceOnSender;

    private int mNumberOfAppsWithData;

    private boolean mIsUsageStatsManagerAvailable;

    /**
     * One process-wide handler is shared by pre-extraction, extraction and selection screens.
     * getNewInstance replaces it.
     */
    private static ApplicationHandler sApplicationHandler;

    /**
     * Returns an instance of the {@link ApplicationHandler}
     * if it exists. Otherwise create a new instance and returns it.
     *
     * @param context Context
     * @return the instance of {@link ApplicationHandler}
     */
    public static ApplicationHandler getInstance(Context context) {
        // The context from the first call is kept; contexts passed on later calls are ignored.
        if (sApplicationHandler == null) {
            sApplicationHandler = new ApplicationHandler(context);
        }
        return sApplicationHandler;
    }

    /**
     * Returns a new instance of the {@link ApplicationHandler}.
     *
     * @param context Context
     * @return the instance of {@link ApplicationHandler}
     */
    public static ApplicationHandler getNewInstance(Context context) {
        // Reset runs before the new handler is constructed, so its constructor reads the
        // pre-extractor after the reset.
        ApplicationPreExtractor.resetApplicationPreExtractor();
        // Cleared so getInstance builds a new handler. Sender flag, available space and counts
        // start from defaults.
        sApplicationHandler = null;
        return getInstance(context);
    }

    /**
     * Constructor
     * @param context Context
     */
    private ApplicationHandler(Context context) {
        mContext = context;
        mPreExtractor = ApplicationPreExtractor.getInstance();
        // The platform flag and storage path are applied to the pre-extractor only when the
        // handler is constructed.
        mPreExtractor.setIsXperiaPlatform(DeviceManager.isSonyXperiaPlatform(mContext));
        // This SD card check uses TransferUtils, while other code in these classes checks
        // XTPreferences.
        if (TransferUtils.getTransferType() == TransferUtils.TransferType.SDCARD) {
            mPreExtractor.setStoragePath(StorageUtils.getRemovableStoragePath(mContext));
        }
    }

    /**
     * Returns the ApplicationPreExtractor
     * @return  ApplicationPreExtractor
     */
    public ApplicationPreExtractor getApplicationPreExtractor() {
        return mPreExtractor;
    }

    protected List<ApplicationInfo> getSelectedApplicationInfos() {
        return mPreExtractor.getSelectedApplicationInfos();
    }

    /**
     * Sets the number of selected applications with data
     * @param number number of selected applications with data
     */
    public void setNumberOfSelectedAppsWithData(int number) {
        mNumberOfAppsWithData = number;
    }

    /**
     * Returns the number of selected applications with data
     * @return number of selected applications with data
     */
    public int getNumberOfSelectedAppsWithData() {
        return mNumberOfAppsWithData;
    }

    /**
     * Recalculate the number of selected apps with data
     */
    public void recalculateNumberOfSelectedAppsWithData() {
        // Reset before counting so repeated calls do not accumulate. Only apps that are both
        // selected and have transferable data are counted.
        mNumberOfAppsWithData = 0;
        if (mPreExtractor != null) {
            List<PreExtractedApplicationInfo> list = mPreExtractor.getPreExtractedApplicationInfoList();

            for (PreExtractedApplicationInfo info : list) {
                if (info.isAppDataPossibleToTransfer() && info.isSelectedForTransfer()) {
                    mNumberOfAppsWithData++;
                }
            }
        }
    }

    /**
     * Returns the list of the ContentItemInformation objects
     */
    @Override
    public List<ContentItemInformation> getContentItemList() {
        // Wrappers are built only on the first call. Entries added to the pre-extractor's list
        // afterwards get no wrapper until a new handler is created.
        if (mApplicationInfoList == null) {
            mContentItemList = new ArrayList<ContentItemInformation>();
            mApplicationInfoList = mPreExtractor.getPreExtractedApplicationInfoList();
            for (PreExtractedApplicationInfo applicationInfo: mApplicationInfoList) {
                mContentItemList.add(new ApplicationInformation(applicationInfo));
            }
        }
        return mContentItemList;
    }

    /**
     * Returns the number of selected applications
     * @return number of selected applications
     */
    @Override
    public int getNumberOfSelectedItems() {
        return mPreExtractor.getNumberOfSelectedApps();
    }

    @Override
    public long getSelectedContentItemsSize() {
        return mPreExtractor.getSelectedAppsSize();
    }

    @Override
    public void updateContentInformationDataOnSelection(ContentInformation contentInformation,
            boolean isSelected) {
        long selectedAppsBinarySize = mPreExtractor.getSelectedAppsSize();
        long selectedAppsDataSize = mPreExtractor.getSelectedAppsDataSize();
        int selectedAppsCount = mPreExtractor.getNumberOfSelectedApps();
        contentInformation.setTotalFileSize(selectedAppsBinarySize);
        contentInformation.setFileCount(selectedAppsCount);
        // The selected binary size doubles as the checksum for this content.
        contentInformation.setChecksum(selectedAppsBinarySize);
        // Selecting marks extraction possible without a space check. Deselecting re-evaluates
        // against the recorded available space on the sender.
        if (isSelected) {
            if (XTPreferences.isSdCardTransfer(mContext)) {
                contentInformation.setExtractionPossibleOnSdCard(mContext);
            } else {
                contentInformation.setExtractionPossibleOnThisDevice();
            }
        } else {
            contentInformation.updateIsExtractionPossibleBasedOnSelection(mAvailableSpaceOnSender);
            // Storage needed is binary size plus data size. For example, 40 MB of binaries and 10
            // MB of data gives 50 MB.
            if (contentInformation.getContentType() == Content.APPLICATION_DATA) {
                ((AppsMetaData) (contentInformation.getMetaData()))
                        .setStorageNeededForInstallation(selectedAppsBinarySize
                                + selectedAppsDataSize);
            }
        }
        // With zero selected apps, or non-transferable content, the content is deselected.
        contentInformation.setSelectedForTransfer(selectedAppsCount > 0
                && contentInformation.isTransferable());
    }

    @Override
    public int getNumberOfContentItems() {
        // -1 is returned on the receiving device, where the full application list is not counted.
        int applicationCount = -1; //represents total application count
        if (mIsSender) {
            applicationCount = mPreExtractor.getPreExtractedApplicationInfoList().size();
        }
        return applicationCount;
    }

    /**
     * Returns the size of the selected applications with data
     * @return the size of the selected applications with data
     */
    public long getSelectedAppsDataSize() {
        return mPreExtractor.getSelectedAppsDataSize();
    }

    public long getAvailableSpaceOnSender() {
        return mAvailableSpaceOnSender;
    }

    /**
     * Sets the available space on the sender device
     * @param availableSpaceOnSender the available space on the sender device
     */
    public void setAvailableSpaceOnSender(long availableSpaceOnSender) {
        mAvailableSpaceOnSender = availableSpaceOnSender;
    }

    /**
     * Sets if this is the sender device
     * @param isSender true if this is the sender device
     */
    @Override
    public void setIsSenderDevice(boolean isSender) {
        mIsSender = isSender;
    }

    /**
     * Returns true if this is the sender device
     * @return true if this is the sender device
     */
    @Override
    public boolean getIsSenderDevice() {
        return mIsSender;
    }

    /**
     * Creates the resized application icons
     * @param resources Resources
     * @param iconSize Icon size
     * @param listener the ResizeIconsListener
     */
    public void resizeApplicationIcons(Resources resources, int iconSize,
            ResizeIconsListener listener) {
        // The serial executor makes resize tasks run one at a time, in submission order.
        new ResizeApplicationIcons(resources, iconSize, listener)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Sets if the UsageStatsManager is available on this device.
     * @param isAvailable true if the UsageStatsManager is available.
     */
    public void setUsageStatsManagerAvailable(boolean isAvailable) {
        mIsUsageStatsManagerAvailable = isAvailable;
    }

    /**
     * Returns true if the UsageStatsManager is available on this device.
     * @return true if the UsageStatsManager is available.
     */
    public boolean isUsageStatsManagerAvailable() {
        // The sender queries the device directly. The receiver uses the value passed to
        // setUsageStatsManagerAvailable.
        if (mIsSender) {
            return DeviceManager.isUsageStatsManagerAvailable();
        } else {
            return mIsUsageStatsManagerAvailable;
        }
    }

    /**
     * Interface for being notified when the application icons have been resized
     */
    public interface ResizeIconsListener {
        /**
         * Called when the resizing of all application icons
         * has been completed.
         */
        void onIconsResized();
    }

    /**
     * Async task for resizing app icons for applications
     */
    class ResizeApplicationIcons extends AsyncTask<Void, Void, Void> {

        ResizeIconsListener mListener;

        Resources mResources;

        int mSize;

        ResizeApplicationIcons(Resources resources, int size, ResizeIconsListener listener) {
            mListener = listener;
            mResources = resources;
            mSize = size;
        }

        @Override
        protected Void doInBackground(Void... params) {
            TransferLog.d("Resizing application icons");
            // Relies on getContentItemList having built mContentItemList. Runs on a background
            // thread.
            for (ContentItemInformation info: mContentItemList) {
                ((ApplicationInformation) info).createResizedAppIcon(mResources, mSize);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after every icon has been resized.
            mListener.onIconsResized();
            TransferLog.d("Application icon resizing completed");
        }
    }
}
