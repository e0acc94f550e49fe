package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.Context;
import android.text.format.Formatter;

import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.IContentInformation;
import com.velnenor.xperiatransfermobile.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-content-type state of an iOS restore: selection, counts, sizes, progress and result.
 */
public class IOSContentInformation implements IContentInformation, Comparable<IOSContentInformation> {

    private Content mContentType;

    // whether this kind of data exists on the user's target device (this one) or not.
    private boolean mDataIsOnTargetDevice = false;

    // This flag is used for manually unselecting the content type
    private boolean mSelectedForRestore = true;

    // This flag tells if permissions has been denied for this content-type
    private boolean mPermissionDenied = false;

    // This flag tells if the content has been restored or not, but may be combined with
    // isEnabled() since content that isn't enabled don't have a completed state.
    // When all (enabled) items have a completed state, the doRestore operation has ended.
    private BackupResult mRestoreResult = BackupResult.NOT_STARTED;

    // This flag tells if this content type is too big so that the user can
    // select or not select it, or if it's just too big
    private boolean mRestoreIsTooBig = false;

    // when backup is started, this flag should be set to true, then after download/restore
    // completes this should be set to true. When this is true, there could be an intermediate
    // state where this is true but isRestoreCompleted() is false.
    private boolean mIsRestoreStarted;

    private boolean mEnabled;

    private double mRestoreProgressProcent = 0.0;

    private long mRestoreCount = 0;

    /**
     * Default of 1000; IOSContentTypeList sets 4000 for MUSIC.
     */
    private long bytesToRestore = 1000;

    private long mCount = 0;

    private long mSize = 0;

    private long mSmsCount = 0;

    private long mMmsCount = 0;

    private long mSkippedSize = 0;

    private long mSkippedCount = 0;

    private boolean mIncludeSkipped = false;

    private List<String> mSkippedItems = new ArrayList<String>();

    private boolean mIsVersionMatch = true;

    public IOSContentInformation() {

    }

    /**
     * Stores the caller's list itself, so later changes to that list show here.
     */
    public void setSkippedItems(List<String> skippedItems) {
        mSkippedItems = skippedItems;
    }

    public List<String> getSkippedItems() {
        return mSkippedItems;
    }

    public long getSkippedSize() {
        return mSkippedSize;
    }

    public void setSkippedSize(long skippedSize) {
        mSkippedSize = skippedSize;
    }

    public long getSkippedCount() {
        return mSkippedCount;
    }

    public void setSkippedCount(long skippedCount) {
        mSkippedCount = skippedCount;
    }

    /**
     * While set, getCount and getSize add the skipped count and skipped size.
     */
    public void includeSkippedItems(boolean include) {
        mIncludeSkipped = include;
    }

    @Override
    public Content getContentType() {
        return mContentType;
    }

    public void setContentType(Content contentType) {
        mContentType = contentType;
    }

    /**
     * Call to see if the content is selected for transfer by the user.
     */
    public boolean isSelectedForTransfer() {
        // A disabled item never reads as selected, whatever mSelectedForRestore holds.
        return mSelectedForRestore && mEnabled;
    }

    /**
     * Call to make the content selected for transfer by the user.
     *
     * @param select if the content should be selected or not.
     */
    @Override
    public void setSelectedForTransfer(boolean select) {
        // While disabled this always clears the selection, and a later setEnabled(true) does not
        // restore it. Enable first, then select.
        mSelectedForRestore = select && mEnabled;
    }

    /**
     * Call to see if the restore operation has completed for the content or not.
     *
     * @return {@code true} if the restore result is anything other than NOT_STARTED.
     */
    public boolean isRestoreCompleted() {
        // Any recorded result counts as completed, whatever the outcome.
        return mRestoreResult != BackupResult.NOT_STARTED;
    }

    /**
     * Call to set the result of the restore operation for a content type.
     *
     * @param state the result of the restore operation.
     */
    public void setRestoreCompleted(BackupResult state) {
        mRestoreResult = state;
        // toString dereferences the content type, so it must be set before this is called.
        TransferLog.d(this.toString());
    }

    public BackupResult getRestoreResult() {
        return mRestoreResult;
    }

    public double getRestoreProgress() {
        return mRestoreProgressProcent;
    }

    public void setRestoreProgress(double percentage) {
        mRestoreProgressProcent = percentage;
    }

    public long getRestoreCount() {
        return mRestoreCount;
    }

    public void setRestoreCount(long count) {
        // Clamped to [0, getCount()]. For example, with getCount() of 10, a count of 12 stores 10
        // and -3 stores 0. getCount depends on the count and on includeSkippedItems, so set those
        // first.
        mRestoreCount = Math.max(0, Math.min(getCount(), count));
    }

    @Override
    public void setPermissionDenied(boolean denied) {
        mPermissionDenied = denied;
    }

    @Override
    public boolean isPermissionDenied() {
        return mPermissionDenied;
    }

    public long getBytesToRestore() {
        return bytesToRestore;
    }

    public void setBytesToRestore(long bytesToRestore) {
        this.bytesToRestore = bytesToRestore;
    }

    public boolean mustRestore() {
        // True only for enabled, selected items that are neither started nor completed.
        // setRestoreStarted cannot be undone, so an item is handed out once.
        return mSelectedForRestore && !mIsRestoreStarted && !isRestoreCompleted() && mEnabled;
    }

    @Override
    public String toString() {
        return String.format("%s, onTarget:%b,selectedForRestore:%b,restoreCompleted:%s",
                mContentType.toString(), mDataIsOnTargetDevice,
                mSelectedForRestore, mRestoreResult.toString());
    }

    public long getCount() {
        // For example, 40 items with 5 skipped gives 45 when skipped items are included, otherwise
        // 40.
        return mIncludeSkipped ? mCount + getSkippedCount() : mCount;

    }

    public boolean isRestoreTooBig() {
        return mRestoreIsTooBig;
    }

    public void setRestoreIsTooBig(boolean tooBig) {
        if (tooBig) {
            // Marking as too big forces deselection. Clearing the flag later does not reselect.
            mSelectedForRestore = false;
        }
        mRestoreIsTooBig = tooBig;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setRestoreStarted() {
        mIsRestoreStarted = true;
    }

    public void setCount(long count) {
        mCount = count;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public long getSize() {
        return mIncludeSkipped ? mSize + getSkippedSize() : mSize;
    }

    public long getMmsCount() {
        return mMmsCount;
    }

    public void setMmsCount(long mmsCount) {
        mMmsCount = mmsCount;
    }

    public long getSmsCount() {
        return mSmsCount;
    }

    public void setSmsCount(long smsCount) {
        mSmsCount = smsCount;
    }

    public void setIsVersionMatch(boolean isVersionMatch) {
        mIsVersionMatch = isVersionMatch;
    }

    public boolean isVersionMatch() {
        return mIsVersionMatch;
    }

    /**
     * @return Size formatted as a readable string, or an empty string if the size is 0.
     */
    public String getReadableFileSize(Context context) {
        // A size of 0 or below yields an empty string.
        return getSize() > 0 ? Formatter.formatFileSize(context, getSize()) : "";
    }

    /**
     * Items with a count above zero are listed before items without one.
     * Within a group, items are ordered by ascending priority value; among items without
     * a count, items whose version does not match are listed before those that match.
     */
    @Override
    public int compareTo(IOSContentInformation another) {
        if (getCount() > 0 && another.getCount() > 0) {
            return Integer.compare(getContentType().getPriority(), another.getContentType().getPriority());
        } else if (getCount() <= 0 && another.getCount() <= 0) {
            if (isVersionMatch() == another.isVersionMatch()) {
                return Integer.compare(getContentType().getPriority(), another.getContentType().getPriority());
            } else {
                return isVersionMatch() ? 1 : -1;
            }
        }

        // Mixed case: the item without a count sorts after the one with a count.
        return getCount() <= 0 ? 1 : -1;
    }
}
