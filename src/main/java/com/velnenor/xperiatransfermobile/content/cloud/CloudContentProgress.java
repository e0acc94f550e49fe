package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.Context;
import android.support.annotation.NonNull;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.ContentProgressBase;
import com.velnenor.xperiatransfermobile.content.ContentProgressResult;
import com.velnenor.xperiatransfermobile.ui.receiver.CloudTransferState;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * State manager for progress calculation. Used both when sending content to server and when receiving
 * content from server. Contains functionality for pause and resume.
 */
public class CloudContentProgress extends ContentProgressBase {

    /**
     * Active content Type.
     */
    private Content mCurrentContent;

    /**
     * Used for saving updated ContentInformation for pausing and resuming transfer.
     */
    private HashMap<Content, ContentInformation> mContents = new HashMap<>();

    private boolean mIsPaused = false;
    /**
     * -1 means no paused snapshot has been taken. These fields are read only while mIsPaused is
     * true.
     */
    private long mPausedCurrentTransferred = -1;
    private int mPausedTotalProgress = -1;
    private float mPausedContentProgress = -1;

    /**
     * Create a Progress instance class used for calculating current total progress and
     * current content progress.
     *
     * @param context     containing the class.
     * @param mMeasureCop flag passed on to {@link ContentProgressBase}.
     */
    public CloudContentProgress(Context context, boolean mMeasureCop) {
        super(context, mMeasureCop);

        List<ContentInformation> selectedContent = ((TransferApplication) mContext.getApplicationContext()).
                getContentDatabase().getContent(getObserverType());

        List<ContentInformation> contents = new ArrayList<>();
        // A non-empty saved set of content left to transfer means the transfer is resumed. If none
        // of the selected content is in that set, the transfer starts fresh.
        if (XTPreferences.getXTCloudContentLeftToTransfer(mContext).size() != 0) {
            contents = setupContentForResume(selectedContent);
        }

        if (contents.isEmpty()) {
            setupFirstTransfer(selectedContent);
        } else {
            setupResumedTransfer(contents);
        }

    }

    /**
     * Pause progress calculation.
     */
    public synchronized void setupPausedState(boolean cancelDownloadInProgress) {
        mIsPaused = true;
        // Snapshot of the progress at pause time. updateProgressResult reports these frozen values
        // until the state leaves PAUSED.
        mPausedCurrentTransferred = mTotalProcessedSize + mContentProcessedSize;
        mPausedTotalProgress = mTotalProgress;
        mPausedContentProgress = mContentProgress;

        // On the receiver, saveForResume rescales mContentProcessedSize, so the snapshot above
        // must be taken first.
        saveForResume(mContext);

        if (mContents.containsKey(mCurrentContent)) {
            if (cancelDownloadInProgress) {
                mContents.get(mCurrentContent).resetTotalBytesProcessed();
            }
        }
    }

    /**
     * Change state for the current progress.
     *
     * @param state     CloudTransferState current state {@link com.velnenor.xperiatransfermobile.ui.receiver.CloudTransferState}.
     * @param downloadInProgressCancelled whether the download in progress was cancelled.
     */
    public void setState(CloudTransferState state, boolean downloadInProgressCancelled) {
        switch (state) {
            case PAUSED:
                setupPausedState(downloadInProgressCancelled);
                break;
            default:
                // Any state other than PAUSED resumes live reporting. The paused snapshot is kept
                // but no longer read.
                mIsPaused = false;
                break;
        }
    }

    /**
     * Save content processed size into shared preferences to enable resume.
     *
     * @param context to save data in for resume.
     */
    public synchronized void saveForResume(Context context) {
        XTPreferences.setXTCloudProgressTotalProcessedSize(context, mTotalProcessedSize);

        if (!mIsSender) {
            // On the receiver, the processed size is scaled by the compression ratio, and the
            // field itself is overwritten. E.g. 1000 bytes at ratio 2.0 are saved as 2000. A ratio
            // of zero or less leaves it unscaled.
            if (mCurrentContentCompressionRatio > 0) {
                mContentProcessedSize = (long) (mContentProcessedSize * mCurrentContentCompressionRatio);
            }
        }

        XTPreferences.setXTCloudProgressContentProcessedSize(context, mContentProcessedSize);
        XTPreferences.setXTCloudProgressTotalTransferSize(context, mTotalTransferSize);
    }

    /**
     * Update the current progress.
     *
     * @param contentProgressResult current progress reported. {@link ContentProgressResult}
     */
    @Override
    @NonNull
    public synchronized void updateProgressResult(@NonNull ContentProgressResult contentProgressResult) {
        if (mContents == null) {
            return;
        }

        // Checks to see that we are not reporting twice for the same content.
        if (mCurrentContent != null) {
            ContentInformation contentInformation = mContents.get(mCurrentContent);
            if (contentInformation == null) {
                return;
            }

            // Check to see if a new Content is being processed.
            if (mCurrentContent != contentProgressResult.getContentInformation().getContentType()) {
                // When a new content type appears, the previous content's full size is added to
                // the total. On the sender it is divided by the ratio, e.g. 800 bytes at ratio 2.0
                // add 400.
                mCurrentContentCompressionRatio = contentProgressResult.getContentInformation().getCompressionRatio();
                if (mIsSender) {
                    mTotalProcessedSize += contentInformation.getTotalFileSize() / contentInformation.getCompressionRatio();
                } else {
                    mTotalProcessedSize += contentInformation.getTotalFileSize();
                }
                mCurrentContent = contentProgressResult.getContentInformation().getContentType();
                mContentProgress = 0;
            } else if (mContentProcessedSize == contentInformation.getTotalBytesProcessed() / contentInformation.getCompressionRatio()) {
                // Same content with an unchanged processed size, so there is nothing new to
                // report.
                return;
            }
        } else {
            mCurrentContent = contentProgressResult.getContentInformation().getContentType();
            mCurrentContentCompressionRatio = contentProgressResult.getContentInformation().getCompressionRatio();
        }

        ContentInformation contentInformation = mContents.get(mCurrentContent);
        if (contentInformation == null) {
            return;
        }
        // Processed bytes divided by the compression ratio, e.g. 600 bytes at ratio 1.5 give 400.
        mContentProcessedSize = Double.valueOf(contentInformation.getTotalBytesProcessed() /
                contentInformation.getCompressionRatio()).longValue();
        long totalUpdatedProgress = mTotalProcessedSize + mContentProcessedSize;
        long contentTotalSize = contentInformation.getTotalFileSize();
        long originalContentSize;
        // On the sender the content size is divided by the ratio, so it is on the same scale as
        // mContentProcessedSize.
        if (mIsSender) {
            originalContentSize = Double.valueOf(contentTotalSize / contentInformation.getCompressionRatio()).longValue();
        } else {
            originalContentSize = contentTotalSize;
        }
        // E.g. 250 of 1000 bytes gives 25.0.
        float newContentProgress = (float) mContentProcessedSize / (float) originalContentSize * 100;
        // Also caps a NaN result from an empty content.
        if (!(newContentProgress <= 100)) {
            newContentProgress = 100;
        }

        if (mIsPaused) {
            mTotalTransferred = mPausedCurrentTransferred;
            mTotalProgress = mPausedTotalProgress;
            mContentProgress = mPausedContentProgress;
        } else {
            // E.g. 300 processed of 1200 total gives 25.
            int updatedTotalProgress = (int) (((float) (mTotalProcessedSize + mContentProcessedSize) / (float) mTotalTransferSize) * 100);
            // While running, total and content progress only ever increase, so a lower report
            // never moves them back. Total progress is also capped at 100.
            mTotalProgress = (updatedTotalProgress > mTotalProgress ? updatedTotalProgress : mTotalProgress);
            if (mTotalProgress > 100) {
                mTotalProgress = 100;
            }
            mTotalTransferred = (totalUpdatedProgress > mTotalTransferred ? totalUpdatedProgress : mTotalTransferred);
            mContentProgress = (newContentProgress > mContentProgress ? newContentProgress : mContentProgress);
        }

        saveProgressResult(contentProgressResult);
    }

    /**
     * Setup class for first transfer and map the contents we might receive progress for.
     *
     * @param contents List<ContentInformation> content to map.
     */
    private synchronized void setupFirstTransfer(List<ContentInformation> contents) {
        // During first time transfer.
        // Store info for transfer selected contents.
        // Skip unselected contents.
        // Create map of current contents for transfer.
        for (ContentInformation mContentInformation : contents) {
            if (mContentInformation.isSelectedAndTransferable()) {
                // Only selected, transferable content counts toward the total size and is mapped.
                // updateProgressResult ignores results for unmapped types.
                mTotalTransferSize += mContentInformation.getTotalFileSize();

                mContents.put(mContentInformation.getContentType(), mContentInformation);
            }
        }
    }

    /**
     * Setup class for resuming transfer and map the contents we might receive progress for.
     *
     * @param contents List<ContentInformation> content to map.
     */
    private synchronized void setupResumedTransfer(List<ContentInformation> contents) {
        // On resume, the total size comes from saved preferences rather than from the remaining
        // contents, so bytes already transferred stay in the total.
        setupForResume();

        for (ContentInformation content : contents) {
            mContents.put(content.getContentType(), content);
        }
    }

    /**
     * Retrieve saved initial values from shared preferences.
     */
    private void setupForResume() {
        mTotalProcessedSize = XTPreferences.getXTCloudProgressTotalProcessedSize(mContext);
        mContentProcessedSize = XTPreferences.getXTCloudProgressContentProcessedSize(mContext);
        mTotalTransferSize = XTPreferences.getXTCloudProgressTotalTransferSize(mContext);
    }

    /**
     * Setup transfer resume function by returning the content still left to transfer.
     *
     * @param contents List<ContentInformation> to filter.
     * @return List<ContentInformation> of filtered content.
     */
    private List<ContentInformation> setupContentForResume(List<ContentInformation> contents) {
        Set<String> contentsLeftToTransfer;
        List<ContentInformation> contentsForResume = new ArrayList<>();

        contentsLeftToTransfer = XTPreferences.getXTCloudContentLeftToTransfer(mContext);

        for (ContentInformation contentInformation : contents) {
            // Saved entries are matched by the enum name of the content type.
            if (contentsLeftToTransfer.contains(contentInformation.getContentType().name())) {
                contentsForResume.add(contentInformation);
            }
        }

        return contentsForResume;
    }

}
