/*
 * Holds the restore state of one content category in the iOS receive flow: whether it is selected,
 * supported, blocked, started or finished, its progress, byte and message counts and the paths it
 * covers. Selection is tied to support, since setEnabled and isRestorable both require supported,
 * and setFinished deselects the item. Size getters fold in iCloud figures only when includesICloud
 * is set, and compareWith orders items for display by size, then visibility, then content type
 * index.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.Context;
import android.text.format.Formatter;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.TransferView;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.List;

public class TransferItem implements TransferView, Comparable {

    /**
     * Starts true, so a new item counts as restorable as soon as it is marked supported.
     */
    private boolean selectedForRestore = true;

    private boolean onTarget = false;

    private TransferResult transferState = TransferResult.NOT_STARTED;

    private boolean skipped = false;

    private double progress = 0;

    /**
     * Defaults to 1000; the registry sets 4000 for music items.
     */
    private long updateInterval = 1000L;

    private ContentType2 category;

    /**
     * Defaults to false, so a fresh item is neither restorable nor pending until
     * setSupported(true).
     */
    private boolean supported;

    private long itemCount = 0;

    private long totalBytes = 0;

    private long bytesTransferred = 0;

    private long smsCount = 0;

    private long mmsCount = 0L;

    private long deviceBytes = 0L;

    private long iCloudBytes = 0L;

    private boolean includesICloud = false;

    private List<String> paths = new ArrayList<>();

    private boolean visible = true;

    /**
     * Set only through markBlocked and never cleared here; a blocked item stops being pending.
     */
    private boolean blocked;

    private boolean finished = false;

    public TransferItem() {
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public List<String> getPaths() {
        return paths;
    }

    public long getDeviceBytes() {
        return deviceBytes;
    }

    public void setDeviceBytes(long deviceBytes) {
        this.deviceBytes = deviceBytes;
    }

    public long getICloudBytes() {
        return iCloudBytes;
    }

    public void setICloudBytes(long iCloudBytes) {
        this.iCloudBytes = iCloudBytes;
    }

    public void setIncludesICloud(boolean includesICloud) {
        this.includesICloud = includesICloud;
    }

    @Override
    public ContentType2 getContentType() {
        return category;
    }

    public void setCategory(ContentType2 category) {
        this.category = category;
    }

    public boolean isRestorable() {
        return selectedForRestore && supported;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // An unsupported item can't be selected: setEnabled(true) on it still leaves
        // selectedForRestore false.
        selectedForRestore = supported && enabled;
    }

    public boolean isStarted() {
            return transferState != TransferResult.NOT_STARTED;
    }

    public void setTransferState(TransferResult transferState) {
        this.transferState = transferState;
        // Logs the item after each state change via toString, which needs category to be set.
        TransferLogger.debug(toString());
    }

    public TransferResult getTransferState() {
        return transferState;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public void setBytesTransferred(long bytes) {
        // Clamps to 0..getTransferSize(); with a transfer size of 500, 800 stores 500 and -3
        // stores 0.
        bytesTransferred = Math.max(0, Math.min(getTransferSize(), bytes));
    }

    @Override
    public void setLoading(boolean loading) {
        skipped = loading;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public long getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
    }

    public boolean isPending() {
        // Pending means selected, supported, not blocked and still NOT_STARTED.
        return selectedForRestore && !blocked && !isStarted() && supported;
    }

    @Override
    public String toString() {
        return String.format("%s, onTarget:%b,selectedForRestore:%b,restoreCompleted:%s",
                category.toString(), onTarget, selectedForRestore, transferState.toString());
    }

    public long getTransferSize() {
        // iCloud bytes are added only when includesICloud is set; with itemCount 10 and iCloud
        // bytes 90 the result is 100, otherwise 10.
        return includesICloud ? itemCount + getICloudBytes() : itemCount;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        // Finishing deselects the item; clearing finished later does not reselect it.
        if (finished) {
            selectedForRestore = false;
        }
        this.finished = finished;
    }

    public boolean isSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public void markBlocked() {
        blocked = true;
    }

    public void setItemCount(long itemCount) {
        this.itemCount = itemCount;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getTotalBytesWithICloud() {
        // When includesICloud is set, device bytes are added to totalBytes.
        return includesICloud ? totalBytes + getDeviceBytes() : totalBytes;
    }

    public long getMmsCount() {
        return mmsCount;
    }

    public void setMmsCount(long mmsCount) {
        this.mmsCount = mmsCount;
    }

    public long getSmsCount() {
        return smsCount;
    }

    public void setSmsCount(long smsCount) {
        this.smsCount = smsCount;
    }

    public boolean isVisible() {
        return visible;
    }

    public String formatSize(Context context) {
        // Returns an empty string for zero or negative totals instead of a formatted size.
        return getTotalBytesWithICloud() > 0 ? Formatter.formatFileSize(context, getTotalBytesWithICloud()) : "";
    }

    // Items with a transfer size come first; ties are ordered by visibility, then by content type index.
    public int compareWith(TransferItem item) {
        if (getTransferSize() > 0 && item.getTransferSize() > 0) {
            return Integer.compare(getContentType().getNextIndex(), item.getContentType().getNextIndex());
        } else if (getTransferSize() > 0 || item.getTransferSize() > 0) {
            // Exactly one side has a size: the sized item comes first.
            return getTransferSize() > 0 ? -1 : 1;
        } else if (isVisible() && !item.isVisible() || !isVisible() && item.isVisible()) {
            // Neither has a size and visibility differs: the visible item sorts after the hidden
            // one.
            return isVisible() ? 1 : -1;
        }
        return Integer.compare(getContentType().getNextIndex(), item.getContentType().getNextIndex());
    }

    @Override
    public int compareTo(Object another) {
        // Casts without a check, so comparing with an object that is not a TransferItem throws
        // ClassCastException.
        return compareWith((TransferItem) another);
    }
}
