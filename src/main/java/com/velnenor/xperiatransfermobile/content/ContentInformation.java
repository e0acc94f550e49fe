/*
 * Tracks the transfer status of one content type: its lifecycle State, file count and size, bytes
 * processed, progress, checksums, chunk results and the flags that decide whether it can be
 * transferred. Extraction updates move the state forward and fill a count or size still at -1.
 * setProgress and updateRestoreProgress raise it to TRANSFER_DONE and IMPORT_DONE, and
 * markContentAsFinished ends it. Each instance owns a RestoreTimeEstimator that supplies restore
 * progress, remaining time and the timeout. Equality, hashing and sort order depend on the content
 * type's priority and on the file count.
 */
package com.velnenor.xperiatransfermobile.content;

import android.content.Context;
import android.support.annotation.NonNull;

import com.velnenor.xperiatransfermobile.communication.transfer.TransferInformation;
import com.velnenor.xperiatransfermobile.content.file.ExtractionInformation;
import com.velnenor.xperiatransfermobile.content.file.FileInformation;
import com.velnenor.xperiatransfermobile.content.file.InitialDataInfo;
import com.velnenor.xperiatransfermobile.content.sender.cloud.ChunkMakerResult;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ContentInformation implements TransferInformation, IContentInformation, Comparable<ContentInformation> {

    protected Content mContentType;

    /**
     * Created per instance in the constructor; updateRestoreProgress feeds it, and
     * markContentAsFinished zeroes its remaining time.
     */
    private RestoreTimeEstimator mEstimator;

    private ExtractionInformation mExtractionInfo;

    /**
     * The declaration order is the lifecycle order, because isStateReached compares ordinals;
     * reordering the constants changes every is...Done check.
     */
    public enum State {
        INITIAL, PRE_EXTRACTION_DONE, EXTRACTION_DONE, TRANSFER_DONE, IMPORT_DONE, FINISHED
    }

    /**
     * -1 means not known yet; the extraction update methods fill it only while it is still -1, so
     * a value given earlier through setFileCount is kept.
     */
    protected int mFileCount = -1;
    /**
     * -1 means not known yet, and it is filled by the extraction updates only while still -1;
     * updateExtractionAttachment can shift it by attachment sizes.
     */
    protected long mTotalFileSize = -1;

    private long mTotalBytesProcessed = 0;

    private int mProgress = 0;

    /**
     * Results only accumulate here, and getChunkResults hands out this same list rather than a
     * copy.
     */
    private List<ChunkMakerResult> mChunkResults = new ArrayList<>();

    /**
     * Returned as a decimal string by getChecksum for every type except photos, music, video and
     * documents.
     */
    private long mChecksum;

    /**
     * 1.0 leaves byte counts unchanged; ContentProgress divides bytes processed by this ratio.
     */
    private double mCompressionRatio = 1.0;

    /**
     * Returned by getChecksum only for photos, music, video and documents, and stays null until
     * setMediaChecksum is called.
     */
    private String mMediaChecksum;

    private String mJSONData;

    private InitialDataInfo mInitialDataInfo;

    private State mState;

    private boolean mSelectedForTransfer = false;

    private boolean mPermissionDenied = false;

    /** This flag also takes into account the total file size of the content.
     * The default value of this flag is true. It can also be set directly with
     * setExtractionPossibleOnSender(boolean)
     */
    private boolean mExtractionPossible = true;

    /**
     * This flag and the three after it default to true, and isTransferable requires all of them.
     */
    private boolean mBackupManagerVersionCompatible = true;

    private boolean mVersionMatch = true;

    private boolean mSupported = true;

    private boolean mFileIntegrityOk = true;

    /**
     * Set only for CONVERSATIONS and APPLICATION_DATA by initMetaData, and null for every other
     * type.
     */
    private ContentMetaData mMetaData;

    private FileInformation mAttachment;

    private int mExtractedContent;

    private int mTotalContent;

    /**
     * Lower bound for the timeout, in seconds.
     */
    private static final int MIN_COUNTDOWN_TIME = 120;

    /**
     * Every instance starts in INITIAL with an empty ExtractionInformation, so contentFound can
     * use it before any extraction update.
     */
    public ContentInformation(Content content) {
        mContentType = content;
        mExtractionInfo = new ExtractionInformation();
        mEstimator = new RestoreTimeEstimator();
        mState = State.INITIAL;
        initMetaData();
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    @Override
    public Content getContentType() {
        return mContentType;
    }

    public InitialDataInfo getInitialDataInfo() {
        return mInitialDataInfo;
    }

    public void setInitialDataInfo(InitialDataInfo initialDataInfo) {
        mInitialDataInfo = initialDataInfo;
    }

    /**
     * The zero is stored, not just returned, so the count stays 0 even if the flags are later set
     * back to true.
     */
    public int getFileCount() {
        //empty application is treated as if there is no content
        boolean isAppsAndEmpty = mMetaData != null && mMetaData.isEmpty();
        if(!mSupported || !mVersionMatch || isAppsAndEmpty) {
            mFileCount = 0;
        }
        return mFileCount;
    }

    public void setFileCount(int fileCount) {
        mFileCount = fileCount;
    }

    public long getTotalFileSize() {
        return mTotalFileSize;
    }

    public void setTotalFileSize(long totalFileSize) {
        mTotalFileSize = totalFileSize;
    }

    /**
     * This method is used when the transferred file's size should be compensated
     * with compression.
     *
     * @param sizeDelta Adds to previously transferred bytes.
     * @param compressionRatio By how much the transferred bytes were compressed.
     *        Eg. if the file was originally 2x larger than its transferred
     *        size, the ratio here should be 2.0.
     */
    public void updateTotalBytesProcessed(long sizeDelta, double compressionRatio) {
        // For example, a sizeDelta of 1000 with a ratio of 2.0 adds 500; the result is truncated
        // by the cast to long.
        updateTotalBytesProcessed((long) (sizeDelta * (1 / compressionRatio)));
    }

    public void updateTotalBytesProcessed(long bytesNow) {
        mTotalBytesProcessed += bytesNow;
    }

    public long getTotalBytesProcessed() {
        return mTotalBytesProcessed;
    }

    public void setTotalBytesProcessed(long bytesProcessed) {
        mTotalBytesProcessed = bytesProcessed;
    }

    public ExtractionInformation getExtractionInfo() {
        return mExtractionInfo;
    }

    public void setExtractionInfo(ExtractionInformation extractionInfo) {
        mExtractionInfo = extractionInfo;
    }

    public void resetTotalBytesProcessed() {
        mTotalBytesProcessed = 0;
    }

    @Override
    public boolean isPermissionDenied() {
        return mPermissionDenied;
    }

    @Override
    public void setPermissionDenied(boolean denied) {
        mPermissionDenied = denied;
    }

    /**
     * Like the three checks after it, this is true for the named state and for every later one.
     */
    public boolean isExtractionDone() {
        return isStateReached(State.EXTRACTION_DONE);
    }

    public boolean isPreExtractionDone() {
        return isStateReached(State.PRE_EXTRACTION_DONE);
    }

    public boolean isTransferDone() {
        return isStateReached(State.TRANSFER_DONE);
    }

    public boolean isImportDone() {
        return isStateReached(State.IMPORT_DONE);
    }

    public boolean isVersionMatch() { return mVersionMatch; }

    public void setVersionMatch(boolean match) { mVersionMatch = match; }

    public boolean isSupported() { return mSupported; }

    public void setSupported(boolean supported) { mSupported = supported; }

    /**
     * Zeroing the estimator makes getRemainingRestoreTime return 0 from now on.
     */
    public void markContentAsFinished() {
        mState = State.FINISHED;
        mEstimator.setRemainingRestoreTime(0);
    }

    public boolean isSelectedForTransfer() {
        return mSelectedForTransfer;
    }

    @Override
    public void setSelectedForTransfer(boolean transfer) {
        TransferLog.d("transfer = " + transfer);
        mSelectedForTransfer = transfer;
    }

    public void setFileIntegrityOk(boolean integrityOk) {
        mFileIntegrityOk = integrityOk;
    }

    public boolean isFileIntegrityOk() {
        return mFileIntegrityOk;
    }

    public void setBackupManagerVersionCompatible(boolean compatible) {
        mBackupManagerVersionCompatible = compatible;
    }

    public boolean isBackupManagerVersionCompatible() {
        return mBackupManagerVersionCompatible;
    }

    /**
     * The state is set to EXTRACTION_DONE whatever it was before, so a later state is replaced.
     */
    public void updateExtractionInfo(ExtractionInformation info) {
        mState = State.EXTRACTION_DONE;
        mExtractionInfo = info;
        if (mFileCount == -1) {
            mFileCount = info.getCount();
        }
        if (mTotalFileSize == -1) {
            mTotalFileSize = info.getFileSize();
        }
    }

    /**
     * Same as updateExtractionInfo, except that the size comes from the argument instead of from
     * info.
     */
    public void updatePreExtractionInfo(ExtractionInformation info, long totalFileSize) {
        mState = State.PRE_EXTRACTION_DONE;
        mExtractionInfo = info;
        if (mFileCount == -1) {
            mFileCount = info.getCount();
        }
        if (mTotalFileSize == -1) {
            mTotalFileSize = totalFileSize;
        }
    }

    public void updateExtractionProgress(int extractionContent, int totalExtractionContent) {
        mExtractedContent = extractionContent;
        mTotalContent = totalExtractionContent;
    }

    /** Replaces the attachment. If isAddSizeToFileSize == true, the total file
     * size is adjusted by the old and new attachment sizes.
     */
    public void updateExtractionAttachment(FileInformation attachmentInformation, boolean isAddSizeToFileSize) {
        // For example, with a total of 10,000, an old attachment of 300 and a new one of 500, the
        // total becomes 9,700 and then 10,200.
        if(mAttachment != null && isAddSizeToFileSize) {
            mTotalFileSize -= mAttachment.getFileSize();
        }
        mAttachment = attachmentInformation;
        if(mAttachment != null && isAddSizeToFileSize) {
            mTotalFileSize += mAttachment.getFileSize();
        }
    }

    public long calculateEstimatedRestoreTime(Context context) {
        return mEstimator.calculateEstimatedRestoreTime(context, this);
    }

    /**
     * Treats the estimate as seconds. For example, an estimate of 30 with a multiplier of 2 gives
     * 60,000 ms, which is raised to the 120,000 ms floor.
     */
    public long getTimeoutTimeInMillis() {
        return Math.max(TimeUnit.SECONDS.toMillis(1) * Math.round(mEstimator.getEstimatedRestoreTime()) * mContentType.getTimeoutEstimationMultiplier(), TimeUnit.SECONDS.toMillis(MIN_COUNTDOWN_TIME));
    }

    public long getSizeNeededForTransfer(boolean uninstalledAppsAlreadyInstalled) {
        final long storageNeededForTransfer;
        // For application content whose apps are not yet installed, the space needed comes from
        // the metadata; the cast needs mMetaData to be AppsMetaData, which initMetaData creates
        // only for APPLICATION_DATA.
        if (mContentType.isApplicationContent() && !uninstalledAppsAlreadyInstalled) {
            storageNeededForTransfer = ((AppsMetaData) mMetaData).getStorageNeededForInstallation();
        } else {
            storageNeededForTransfer = mTotalFileSize;
        }
        return storageNeededForTransfer;
    }

    public FileInformation getAttachmentInfo() {
        return mAttachment;
    }

    public boolean hasAttachment() {
        return (mAttachment != null);
    }

    private boolean isStateReached(State state) {
        return (mState.ordinal() >= state.ordinal());
    }

    public boolean isContentFinished() {
        return (mState == State.FINISHED);
    }

    public boolean isSelectedAndTransferable() {
        return mSelectedForTransfer && isTransferable();
    }

    /**
     * Selection is not considered here; isSelectedAndTransferable adds it.
     */
    public boolean isTransferable() {
        return !mPermissionDenied && mVersionMatch && mSupported && mExtractionPossible && mBackupManagerVersionCompatible;
    }

    public boolean shouldItemBeVisible(boolean permissionNeeded) {
        // A denied permission hides the item only when permissionNeeded is true; unlike
        // isTransferable, backup manager compatibility is not checked.
        boolean showPermission = permissionNeeded ? !mPermissionDenied : true;
        return mSelectedForTransfer && showPermission && mVersionMatch && mSupported && mExtractionPossible;
    }

    public boolean contentFound() {
        // Calling this has side effects: an unsupported or empty type ends with a file count of 0
        // and an extraction size of 0.
        if (!mSupported) {
            mFileCount = 0;
        }
        //a file count of 0 means no content, so the extraction size is cleared too
        if (getFileCount() == 0) {
            mExtractionInfo.setFileSize(0);
        }
        // True only for a supported type whose extraction size is positive.
        return (mExtractionInfo != null && mExtractionInfo.getFileSize() > 0 && mSupported);
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        // Only exactly 100 raises the state to TRANSFER_DONE; a later state is kept and lower
        // values never move it back.
        if (mProgress == 100 && !isTransferDone()) {
            mState = State.TRANSFER_DONE;
        }
    }

    public void setChecksum(long checksum) {
        mChecksum = checksum;
    }

    public void setMediaChecksum(String checksum) {
        mMediaChecksum = checksum;
    }

    public String getChecksum() {
        switch(mContentType) {
            case PHOTOS:
            case MUSIC:
            case VIDEO:
            case DOCUMENTS:
                return mMediaChecksum;
            default:
                return String.valueOf(mChecksum);
        }
    }

    public void addChunkResult(ChunkMakerResult chunkResult) {
        mChunkResults.add(chunkResult);
    }

    public List<ChunkMakerResult> getChunkResults() {
        return mChunkResults;
    }

    public void setJSONData(String jsonData) {
        mJSONData = jsonData;
    }

    public String getJSONData() {
        // A missing value is read back as an empty string, so copyFrom never copies a null.
        return (mJSONData != null) ? mJSONData : "";
    }

    public long getRemainingRestoreTime() {
        // Rounded to the nearest whole unit of the estimator's value.
        return Math.round(mEstimator.getRemainingRestoreTime());
    }

    public boolean isExtractionPossible() {
        return mExtractionPossible;
    }

    public void setExtractionPossibleOnThisDevice() {
        // Overwrites any earlier decision, including one from setExtractionPossibleOnSender, by
        // comparing the total size with the storage reported as free on this device.
        mExtractionPossible = mTotalFileSize <= FileUtil.getAvailableStorageSize();;
    }

    public void setExtractionPossibleOnSdCard(Context context) {
        // Same comparison as above, but against the space StorageUtils reports for the SD card.
        mExtractionPossible = mTotalFileSize <= StorageUtils.getAvailableSpace(context);
    }

    public void setExtractionPossibleOnSender(boolean extractionPossibleFlag) {
        mExtractionPossible = extractionPossibleFlag;
    }

    public void updateIsExtractionPossibleBasedOnSelection(long sizeNeededForSelection) {
        // Possible only when the total file size does not exceed the given size.
        mExtractionPossible = mTotalFileSize <= sizeNeededForSelection;
    }

    public int getTotalContent() {
        return mTotalContent;
    }

    public int getExtractedContent() {
        return mExtractedContent;
    }

    public double getCompressionRatio() {
        return mCompressionRatio;
    }

    public void setCompressionRatio(double compressionRatio) {
        mCompressionRatio = compressionRatio;
    }

    public ContentMetaData getMetaData() {
        return mMetaData;
    }

    public int getRestoreProgress() {
        // Rounded to a whole percentage; IMPORT_DONE is set only when this is exactly 100.
        return Math.round(mEstimator.getRestoreProgress());
    }

    public void updateRestoreProgress(float restoreProgress) {
        mEstimator.updateRestoreProgress(restoreProgress, this);
        mEstimator.updateRemainingRestoreTime(restoreProgress, this);
        // Requires the estimator to be updated first; IMPORT_DONE follows only when both
        // transfer and restore are at 100.
        if (mProgress == 100 && mEstimator.getRestoreProgress() == 100 && !isImportDone()) {
            mState = State.IMPORT_DONE;
        }
    }

    @Override
    public String toString() {
        return "type:" + mContentType + "   X possible: " + mExtractionPossible + "  selected for transfer:" + mSelectedForTransfer + "   Progs:" + mProgress + "   V Match:" + mVersionMatch + "   State: " + mState;
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when their content types have the same priority, whatever their
        // state; hashCode uses the same priority to match.
        return obj instanceof ContentInformation && this.getContentType().getPriority() == ((ContentInformation)obj).getContentType().getPriority();
    }

    @Override
    public int hashCode() {
        return getContentType().getPriority();
    }

    /**
     * setProgress runs after setState, so a copied progress of 100 raises the copied state to
     * TRANSFER_DONE at least. The selection copied is the source's selected-and-transferable value, and the
     * file count is not copied.
     */
    public void copyFrom(ContentInformation ci) {
        // The ExtractionInformation object is shared with the source, not duplicated.
        setExtractionInfo(ci.getExtractionInfo());
        setState(ci.getState());
        setTotalFileSize(ci.getTotalFileSize());
        setProgress(ci.getProgress());
        setTotalBytesProcessed(ci.getTotalBytesProcessed());
        setSelectedForTransfer(ci.isSelectedAndTransferable());
        setJSONData(ci.getJSONData());
        setBackupManagerVersionCompatible(ci.isBackupManagerVersionCompatible());
        setVersionMatch(ci.isVersionMatch());
    }

    // If file count is 0, push down the element in list, if it is higher than 0, prioritize the file count.
    // Push higher priority up
    @Override
    public int compareTo(@NonNull ContentInformation contentInformation) {
        // Equal priorities in the same group compare as 0. Items with files come first, ascending
        // by priority, and empty ones follow. Among empty ones, version-mismatched items sort before
        // matched ones. getFileCount may zero counts here as a side effect.
        int ret = -1;
        // For example, an item with 5 files and priority 3 compared with an item with 0 files
        // returns -1, so the item with files sorts first.
        if(getFileCount() > 0 && contentInformation.getFileCount() > 0) {
            ret = Integer.compare(getContentType().getPriority(), contentInformation.getContentType().getPriority());
        } else if (getFileCount() <= 0 && contentInformation.getFileCount() <= 0) {
            if (isVersionMatch() == contentInformation.isVersionMatch()) {
                ret = Integer.compare(getContentType().getPriority(), contentInformation.getContentType().getPriority());
            } else {
                ret = (isVersionMatch()) ? 1 : -1;
            }
        } else {
            ret = (getFileCount() <= 0) ? 1 : -1;
        }
        return ret;
    }

    private void initMetaData() {
        // Types without a case keep null metadata, so getFileCount skips the empty check and
        // getSizeNeededForTransfer uses the total size.
        switch(mContentType) {
            case CONVERSATIONS:
                mMetaData = new ConversationsMetaData();
                break;
            case APPLICATION_DATA:
                mMetaData = new AppsMetaData();
                break;
            default:
                //NOP
        }
    }
}
