/*
 * Per-content-type record of one transfer, holding selection and eligibility flags, counts and
 * sizes, progress and an ItemState lifecycle. Sizes and file counts are filled by
 * markPreExtractionDone and markExtractionDone unless they were set before. Progress arrives
 * through setProgressPercent and updateProgress, the latter delegating to a TransferEstimator, and
 * both can raise the state to TRANSFER_DONE. Equality and ordering rest on the content type's
 * index. Eligibility is judged by isReadyToTransfer, isSelectedAndMatching and isTransferable,
 * which combine the flags differently.
 */
package com.velnenor.xperiatransfermobile.content;

import android.content.Context;

import com.velnenor.xperiatransfermobile.communication.transfer.TransferEvent;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.extraction.EncryptedFile;
import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadChunk;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

 public class ContentItem
    implements TransferEvent, TransferView, Comparable {

    private CountedFileSet stats;
    private EncryptedFile contentPayload;
    private boolean cancelled;
    private long transferredBytes;
    private ItemState state;
    private int progressPercent;
    private long rawValue;
    private String stringValue;
    private String title;
    private List<UploadChunk> cloudTasks = new ArrayList<>();
    /**
     * -1 marks a total as not yet known; the mark-done methods fill it only while it is still -1.
     */
    protected int progressTotal = -1;
    protected long sizeTotal = -1;
    private boolean selectedForTransfer;
    private boolean fitsSpace;
    /**
     * Extra eligibility flag that isReadyToTransfer requires but isTransferable ignores.
     */
    private boolean notesFlag = true;
    private boolean matching = true;
    private boolean available;
    private boolean enabled;
    protected ContentType2 type;
    private FileSet source;
    private TransferEstimator progressInfo;
    private Validatable extra;
    /**
     * Ratio between transferred bytes and real bytes; addScaledBytes and TransferProgress divide
     * by it.
     */
    private double scale = 1.0;
    private int totalCount;
    private int selectedCount;
    private boolean cloudSupported = true;
    private String layoutJson;
    private String checksum;

    /**
     * isStateAtLeast compares ordinals, so the declaration order is the lifecycle order, and
     * reordering these values changes every done check.
     */
    public enum ItemState {
        INITIAL, PRE_EXTRACTION_DONE, EXTRACTION_DONE, TRANSFER_DONE, IMPORT_DONE, FINISHED;
    }

    public ContentItem(ContentType2 type) {
        selectedForTransfer = false;
        progressPercent = 0;
        transferredBytes = 0;
        cancelled = false;
        fitsSpace = true;
        available = true;
        this.type = type;
        stats = new CountedFileSet();
        progressInfo = new TransferEstimator();
        state = ItemState.INITIAL;
        enabled = true;
        setupByType();
    }

    public ItemState getState() {
        return state;
    }

    public void setState(ItemState state) {
        this.state = state;
    }

    @Override
    public ContentType2 getContentType() {
        return type;
    }

    public EncryptedFile getPayload() {
        return contentPayload;
    }

    public void setPayload(EncryptedFile payload) {
        contentPayload = payload;
    }

    public int getProgressCount() {
        // Side effect: for an unavailable or mismatched item, or one whose extra reports valid,
        // progressTotal is set to 0, and later calls keep returning 0.
        boolean extraValid = extra != null && extra.isValid();
        if (!available || !matching || extraValid) {
            progressTotal = 0;
        }
        return progressTotal;
    }

    public void setProgressTotal(int progressTotal) {
        this.progressTotal = progressTotal;
    }

    public long getSizeTotal() {
        return sizeTotal;
    }

    public void setSizeTotal(long sizeTotal) {
        this.sizeTotal = sizeTotal;
    }

    public void addScaledBytes(long scaledBytes, double scale) {
        // Example: 500 scaled bytes with scale 2.0 add 250 real bytes; the result is truncated
        // toward zero.
        long currentBytes = (long) (scaledBytes * (1.0 / scale));
        addTransferredBytes(currentBytes);
    }

    public void addTransferredBytes(long bytes) {
        transferredBytes += bytes;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public void setTransferredBytes(long currentItemBytes) {
        transferredBytes = currentItemBytes;
    }

    public CountedFileSet getStats() {
        return stats;
    }

    public void setStats(CountedFileSet stats) {
        this.stats = stats;
    }

    public void resetTransferredBytes() {
        transferredBytes = 0;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Sets the cancelled flag that isReadyToTransfer and isTransferable read.
        cancelled = isLoading;
    }

    private boolean isStateAtLeast(ItemState state) {
        return this.state.ordinal() >= state.ordinal();
    }

    public boolean isExtractionDone() {
        return isStateAtLeast(ItemState.EXTRACTION_DONE);
    }

    public boolean isTransferDone() {
        return isStateAtLeast(ItemState.TRANSFER_DONE);
    }

    public boolean isImportDone() {
        return isStateAtLeast(ItemState.IMPORT_DONE);
    }

    public boolean isMatching() {
        return matching;
    }

    public boolean isAvailable() {
        return available;
    }

    public void markFinished() {
        state = ItemState.FINISHED;
        progressInfo.setWeight(0.);
    }

    public boolean isFinished() {
        return state == ItemState.FINISHED;
    }

    public boolean isSelectedAndMatching() {
        return selectedForTransfer && isReadyToTransfer();
    }

    public boolean isReadyToTransfer() {
        return !cancelled && matching && available && fitsSpace && notesFlag;
    }

    public boolean isTransferable(boolean isInTransfer) {
        // Unlike isReadyToTransfer, cancellation only disqualifies while isInTransfer is true, and
        // notesFlag is not checked. Example: a selected, cancelled item passes with false but
        // fails with true.
        return selectedForTransfer && (!isInTransfer || !cancelled) && matching && available && fitsSpace;
    }

    public boolean hasPendingSize() {
        if (!available) {
            progressTotal = 0;
        }
        // Clears the stored total size whenever the count is 0, so an unavailable or mismatched
        // item keeps reporting no pending size.
        if (getProgressCount() == 0) {
            stats.setTotalSize(0);
        }
        return stats != null && stats.getTotalSize() > 0 && available;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;

        // Exactly 100 raises the state to TRANSFER_DONE; a later state such as IMPORT_DONE or
        // FINISHED is kept.
        if (this.progressPercent == 100 && !isStateAtLeast(ItemState.TRANSFER_DONE)) {
            state = ItemState.TRANSFER_DONE;
        }
    }

    public void setRawValue(long bytes) {
        rawValue = bytes;
    }

    public void setStringValue(String value) {
        stringValue = value;
    }

    public String getDisplayValue() {
        // Media types show the formatted string from setStringValue; every other type shows the
        // raw number.
        switch (type) {
        case PHOTOS:
        case MUSIC:
        case VIDEO:
        case DOCUMENTS:
            return stringValue;

        default:
            return String.valueOf(rawValue);
        }
    }

    public void addCloudTask(UploadChunk task) {
        cloudTasks.add(task);
    }

    public List<UploadChunk> getCloudTasks() {
        return cloudTasks;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        if (title != null) {
            return title;
        }

        // Never returns null, so copyFrom and other callers always get a string.
        return "";
    }

    public long getProgressRounded() {
        return Math.round(progressInfo.getWeight());
    }

    public boolean isFitsSpace() {
        return fitsSpace;
    }

    public void updateFitsSpace() {
        // The three overloads compare sizeTotal against different free-space sources: external
        // storage, the context's available space, or a value the caller passes. A sizeTotal still
        // at -1 fits whenever the space is zero or more.
        fitsSpace = sizeTotal <= StorageFileUtils.getExternalFreeSpace();
    }

    public void updateFitsSpace(Context context) {
        fitsSpace = sizeTotal <= StorageUtils.getAvailableSpace(context);
    }

    public void setFitsSpace(boolean fitsSpace) {
        this.fitsSpace = fitsSpace;
    }

    public void updateFitsSpace(long externalSpace) {
        fitsSpace = sizeTotal <= externalSpace;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Returns a compatible component depending on content type
     */
    public Validatable getExtra() {
        return extra;
    }

    public int getPercentRounded() {
        return Math.round(progressInfo.getProgressPercent());
    }

    public void updateProgress(float percent) {
        progressInfo.updateProgress(percent, this);
        progressInfo.updateRemaining(percent, this);
        // Needs both the stored percent and the estimator at 100; unlike setProgressPercent, this
        // sets TRANSFER_DONE even from IMPORT_DONE or FINISHED.
        if (progressPercent == 100 && progressInfo.getProgressPercent() == 100) {
            state = ItemState.TRANSFER_DONE;
        }
    }

    @Override
    public String toString() {

        return "type:" + type + "   X possible: " + fitsSpace + "  selected for transfer:" + selectedForTransfer + "   Progs:" + progressPercent
                + "   V Match:" + matching + "   State: " + state;

    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only the type's index, so two items of the same type are equal
        // whatever their progress.
        return o instanceof ContentItem && getContentType().getNextIndex() == ((ContentItem) o).getContentType().getNextIndex();
    }

    @Override
    public int hashCode() {
        return getContentType().getNextIndex();
    }

    public void copyFrom(ContentItem item) {
        setStats(item.getStats());
        setState(item.getState());
        setSizeTotal(item.getSizeTotal());
        // Runs after setState, so copying 100 percent raises the copied state to at least TRANSFER_DONE.
        setProgressPercent(item.getProgressPercent());
        setTransferredBytes(item.getTransferredBytes());
        // Copies the combined selected-and-ready result as the selection flag, so a selected but
        // cancelled source item arrives unselected. Availability, space, source, payload and extra
        // are not copied.
        setEnabled(item.isSelectedAndMatching());
        setTitle(item.getTitle());
        setNotesFlag(item.isNotesFlag());
        setMatching(item.isMatching());
    }

    @Override
    public int compareTo(Object another) {
        return compareWith((ContentItem) another);
    }

    public int compareWith(ContentItem another) {
        // Items with a count come first, ordered by index. Among zero-count items, non-matching
        // come before matching, then order is by index. Equal indexes within the same group
        // compare as 0.
        if (getProgressCount() > 0 && another.getProgressCount() > 0) {
            return Long.compare(getContentType().getNextIndex(), another.getContentType().getNextIndex());
        }
        if (getProgressCount() > 0 || another.getProgressCount() > 0) {
            return getProgressCount() > 0 ? -1 : 1;
        }
        if (isMatching() == another.isMatching()) {
            return Long.compare(getContentType().getNextIndex(), another.getContentType().getNextIndex());
        }
        return (isMatching() ? 1 : -1);
    }

    private void setupByType() {
        switch (type) {
        case CONVERSATIONS:
            // Only CONVERSATIONS and APPLICATION_DATA get an extra; for every other type getExtra
            // returns null.
            extra = new ConversationStats();
            break;
        case APPLICATION_DATA:
            extra = new JsonPayload();
            break;
        default:
            break;
        }
    }

    public void markPreExtractionDone(CountedFileSet result, long size) {
        this.state = ItemState.PRE_EXTRACTION_DONE;
        stats = result;
        // Totals set earlier through setProgressTotal or setSizeTotal win over the extraction
        // result. Here the size comes from the caller, while markExtractionDone takes it from the
        // stats.
        if (progressTotal == -1) {
            progressTotal = this.stats.getFileCount();
        }
        if (sizeTotal == -1) {
            sizeTotal = size;
        }
    }

    public void markExtractionDone(CountedFileSet result) {
        this.state = ItemState.EXTRACTION_DONE;
        this.stats = result;
        if (progressTotal == -1) {
            progressTotal = this.stats.getFileCount();
        }
        if (sizeTotal == -1) {
            sizeTotal = this.stats.getTotalSize();
        }
    }

    public void setCounts(int selected, int total) {
        this.selectedCount = selected;
        this.totalCount = total;
    }

    @Override
    public void setEnabled(boolean transfer) {
        TransferLogger.debug("transfer = " + transfer);
        this.selectedForTransfer = transfer;
    }

    public void setSource(FileSet source, boolean notify) {
        if (this.source != null && notify) {
            // With notify, sizeTotal moves by the difference between the old and new source sizes.
            // Example: 1,000 with an old source of 300 and a new one of 500 becomes 1,200. Without
            // notify only the reference changes.
            this.sizeTotal = this.sizeTotal - this.source.getTotalSize();
        }
        this.source = source;
        if (this.source != null && notify) {
            this.sizeTotal = this.sizeTotal + this.source.getTotalSize();
        }
    }

    public long estimateWeight(Context context) {
        return progressInfo.computeWeight(context, this);
    }

    public void setEnabledState(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNotesFlag(boolean isValid) {
        notesFlag = isValid;
    }

    public void setMatching(boolean matching) {
        this.matching = matching;
    }

    public FileSet getSourceType() {
        return source;
    }

    public boolean hasSource() {
        return source != null;
    }

    public long getMaxTimeout() {
        // The estimate is rounded, multiplied by the type's limit and turned into milliseconds,
        // with two minutes as the floor. Example: an estimate of 10 and a limit of 3 give 30,000,
        // so 120,000 is returned.
        return Math.max(
                TimeUnit.SECONDS.toMillis(1) * Math.round(progressInfo.getEstimate()) * type.getLimit(),
                TimeUnit.SECONDS.toMillis(120));
    }

    public long getEffectiveSize(boolean includeEncData) {

        if (!type.isApplicationData() || includeEncData) {
            return sizeTotal;
        } else {
            // Reached only for application-data types when encrypted data is excluded; the cast
            // needs extra to be a JsonPayload.
            return ((JsonPayload) extra).getOffset();
        }
    }

    public boolean isSelectedForTransfer() {
        return selectedForTransfer;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNotesFlag() {
        return notesFlag;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setLayoutJson(String layoutJson) {
        this.layoutJson = layoutJson;
    }

    public void setCloudSupported(boolean cloudSupported) {
        this.cloudSupported = cloudSupported;
    }

}
