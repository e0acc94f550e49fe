/*
 * Computes the combined transfer progress across all selected content types, given one result at a
 * time. The constructor totals the sizes of the selected, transferable items; updateProgressResult
 * then turns each result into content and total progress that never go backward. When the content
 * type changes, the previous type's full size is added to the finished total. The base class
 * clamps the figures and writes them into the result.
 */
package com.velnenor.xperiatransfermobile.content;

import android.content.Context;
import android.support.annotation.NonNull;

import com.velnenor.xperiatransfermobile.TransferApplication;

import java.util.List;

/**
 * Used by the content list to store information related to the progress bar.
 */
public class ContentProgress extends ContentProgressBase {

    private ContentInformation mCurrentContentInformation;

    public ContentProgress(Context context, boolean isSender) {
        super(context, isSender);
        // Runs after the base constructor because it needs mContext and the observer type set
        // there.
        setupFirstTransfer();
    }

    @Override
    @NonNull
    public synchronized void updateProgressResult(@NonNull ContentProgressResult result) {
        ContentInformation contentInformation = result.getContentInformation();
        if (contentInformation == null) {
            return;
        }

        // The first result only sets the current content; no size is added to the finished total.
        if (mCurrentContentInformation == null) {
            mCurrentContentInformation = contentInformation;
            mCurrentContentCompressionRatio = contentInformation.getCompressionRatio();
        }
        if (mCurrentContentInformation.getContentType() != contentInformation.getContentType()) {
            // The earlier content counts as fully done by its whole file size, whatever bytes were
            // actually reported for it.
            mTotalProcessedSize += mCurrentContentInformation.getTotalFileSize();
            mCurrentContentInformation = contentInformation;
            mCurrentContentCompressionRatio = mCurrentContentInformation.getCompressionRatio();
            mContentProgress= 0f;
        }

        // Bytes processed are divided by the compression ratio; for example, 1000 bytes at a ratio
        // of 2.0 count as 500.
        mContentProcessedSize = Double.valueOf(contentInformation.getTotalBytesProcessed() / contentInformation.getCompressionRatio()).longValue();
        float contentProgress;
        if (mCurrentContentInformation.getTotalFileSize() == 0) {
            // An item of size zero counts as complete at once.
            contentProgress = 100.0f;
        } else {
            contentProgress = (mContentProcessedSize / (float) mCurrentContentInformation.getTotalFileSize()) * 100;
        }

        contentProgress = contentProgress > 100.0f ? 100.0f : contentProgress;
        // The content percentage is capped at 100 and only ever rises within one content type.
        mContentProgress = contentProgress > mContentProgress
                ? contentProgress
                : mContentProgress;

        long transferred = mTotalProcessedSize + mContentProcessedSize;
        mTotalTransferred = transferred > mTotalTransferred
                ? transferred
                : mTotalTransferred;

        // For example, 25 MB transferred out of 100 MB gives 25; the stored total progress never
        // drops.
        int progress = (int) (((float) (mTotalTransferred) / mTotalTransferSize) * 100f);
        mTotalProgress = progress > mTotalProgress ? progress : mTotalProgress;

        saveProgressResult(result);
    }

    private synchronized void setupFirstTransfer() {
        ContentDatabase contentDatabase = ((TransferApplication) mContext.getApplicationContext()).getContentDatabase();
        List<ContentInformation> contentInformationList = contentDatabase.getContent(getObserverType());
        for(ContentInformation information : contentInformationList) {
            if(information.isSelectedAndTransferable()) {
                // Only selected and transferable items count toward the total, so the total
                // progress can reach 100.
                mTotalTransferSize += information.getTotalFileSize();
            }
        }
    }

    public void setInitialTransferSpeed(long initialTransferSpeed) {
        mTransferSpeed = initialTransferSpeed;
    }
}
