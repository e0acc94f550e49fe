/*
 * Panel that shows the selected transfer size, the free external storage and the estimated
 * transfer, backup or restore times, and reports when the selection fits. The constructor
 * registers it with the application content store for TRANSFER events. update recomputes the
 * totals from ContentItems and updateFromIosItems from TransferItems; both reset the counters,
 * derive step and repost updateTask on handler. isReady needs hasItems and a requiredSize no
 * larger than availableBytes, which only updateSizeText refreshes. The transfer listener's
 * onComplete fires whenever isReady flips, in either direction, during update.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferCallback;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItem;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ColoredTypefaceSpan;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.XTConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SpaceSizeAndTime extends RelativeLayout implements Observer {
    private long remaining;
    boolean backup;
    /**
     * totalSize is the displayed size; requiredSize is the space the selection needs, which update
     * takes from getEffectiveSize and which can differ from totalSize.
     */
    long totalSize = 0;
    private long requiredSize = 0;
    long lastTotal = 0;
    long step = 0;
    int itemCount = 0;
    private long extraTime = 0;
    private TransferCallback transferListener;
    private boolean hasItems = false;
    boolean active = true;

    Runnable updateTask = new SelectedSizeUpdater(this);

    Typeface robotoMedium;
    private TextView estimatedTimeView;
    TextView selectedSizeView;
    TextView availableSpaceView;
    private TextView restoreTimeView;

    private long availableBytes;
    private String sizeText;

    Handler handler;

    public SpaceSizeAndTime(Context context, AttributeSet attrs) {
        super(context, attrs);

        View spaceView = LayoutInflater.from(context).inflate(R.layout.space_size_time, this, true);

        robotoMedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf");

        estimatedTimeView = (TextView) spaceView.findViewById(R.id.estimated_time);
        selectedSizeView = (TextView) spaceView.findViewById(R.id.selected_size);
        availableSpaceView = (TextView) spaceView.findViewById(R.id.available_space);
        restoreTimeView = (TextView) spaceView.findViewById(R.id.estimated_restore_time);
        availableBytes = 0;
        // availableBytes starts at 0, so fitsAvailable is false for any positive requiredSize
        // until updateSizeText reads the real free space.
        sizeText = Formatter.formatFileSize(context, availableBytes);
        // new Handler() binds to the constructing thread's Looper, so posted updateTask runs
        // execute on that thread.
        handler = new Handler();
        ((TransferApplication) context.getApplicationContext()).getContentStore()
                .addObserver(this, ContentObservers.ContentEvent.TRANSFER);
        updateSizeText();

        spaceView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpaceSizeLayoutListener(this));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The store is application-wide; a view leaving its closed screen stops observing it.
        ((TransferApplication) getContext().getApplicationContext()).getContentStore()
                .removeObserver(this, ContentObservers.ContentEvent.TRANSFER);
    }

    public void setBackup(boolean backup) {
        this.backup = backup;
    }

    public void setRemaining(long remaining) {
        this.remaining = remaining;
        estimatedTimeView.setVisibility(View.VISIBLE);
        updateTimeText();
    }

    public void setAvailableSpaceVisible(boolean visible) {
        if (visible) {
            this.availableSpaceView.setVisibility(View.VISIBLE);
            updateSizeText();
        } else {
            this.availableSpaceView.setVisibility(View.GONE);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof ContentObservers.ContentObservable) {
            // Readiness is sampled before the totals are reset, so a change can be detected after
            // they are recomputed.
            boolean wasReady = isReady();
            // data must be an ArrayList; the element type is not checked by this cast.
            List<ContentItem> list = (ArrayList<ContentItem>) data;

            // Any queued updateTask is removed before the totals change; a fresh one is posted
            // below.
            handler.removeCallbacks(updateTask);
            lastTotal = totalSize;
            itemCount = 0;
            totalSize = 0;
            requiredSize = 0;
            hasItems = false;

            for (ContentItem info : list) {
                // Only items that are both selected and fit the space count. File items and
                // finished imports add getSizeTotal, the others their stats total, and any source
                // type adds its own size on top.
                if (info.isSelectedForTransfer() && info.isFitsSpace()) {
                    if (info instanceof FileContentItem
                            || info.isImportDone()) {
                        totalSize += info.getSizeTotal();
                    } else {
                        totalSize += info.getStats().getTotalSize();
                    }
                    if (info.getSourceType() != null) {
                        totalSize += info.getSourceType().getTotalSize();
                    }
                    // The backup flag passed here makes the required size depend on setBackup
                    // having been called before the update.
                    requiredSize += info.getEffectiveSize(backup);
                    hasItems = true;
                }
            }

            extraTime = TransferProgressTracker.getInstance().getRestoreEstimate();
            // Integer division: going from lastTotal 1,000 to totalSize 3,500 bytes gives a step
            // of 100; a change under 25 bytes gives 0, and a shrinking total gives a negative
            // step.
            step = (totalSize - lastTotal) / 25;

            handler.post(updateTask);

            if (wasReady != isReady() && transferListener != null) {
                transferListener.onComplete();
            }
        }
    }

    public void setTransferListener(TransferCallback listener) {
        this.transferListener = listener;
    }

    public void clearTransferListener() {
        this.transferListener = null;
    }

    public void updateFromIosItems(List<TransferItem> list) {
        // Unlike update, this path never notifies the transfer listener and leaves extraTime
        // unchanged.
        handler.removeCallbacks(updateTask);
        lastTotal = totalSize;
        itemCount = 0;
        totalSize = 0;
        hasItems = false;

        for (TransferItem item : list) {
            // Each item adds its own byte total; requiredSize equals totalSize on this path, and
            // any non-empty list sets hasItems.
            totalSize += item.getTotalBytesWithICloud();
            hasItems = true;
        }

        requiredSize = totalSize;
        step = (totalSize - lastTotal) / 25;
        handler.post(updateTask);
    }

    public boolean isReady() {
        return hasItems && fitsAvailable();
    }

    public boolean fitsAvailable() {
        return requiredSize <= availableBytes;
    }

    public boolean hasEnoughSpace(Context context) {
        // keeps a margin of 1 MiB
        return totalSize + XTConstants.MEGABYTES
                <= StorageUtils.getAvailableSpace(context);
    }

    public boolean hasItemsAtMost(long limit) {
        return hasItems && sizeAtMost(limit);
    }

    public boolean sizeAtMost(long limit) {
        return totalSize <= limit;
    }

    public boolean hasItemsSelected() {
        return hasItems;
    }

    /**
     * Returns early while the available-space view is not visible, so availableBytes keeps its
     * last value and fitsAvailable depends on this having run while the view was visible.
     */
    public void updateSizeText() {
        if (availableSpaceView.getVisibility() != View.VISIBLE) {
            return;
        }
        availableBytes = StorageUtils.getExternalFreeSpace();
        sizeText = Formatter.formatFileSize(getContext(), availableBytes);
        String barText = getContext().getString(R.string.available_space, sizeText);
        // The formatted size is found inside the full string so that only that part gets the
        // medium typeface span.
        int index = barText.indexOf(sizeText);
        SpannableStringBuilder builder = new SpannableStringBuilder(barText);
        builder.setSpan(new ColoredTypefaceSpan(robotoMedium),
                index, index + sizeText.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        availableSpaceView.setText(builder);

        handler.post(updateTask);
    }

    final void updateTimeText() {
        // timeLeft is lastTotal divided by the tracker's value for the current transfer type and
        // backup flag, and formatTimeLeft reads it as seconds.
        long timeLeft = lastTotal / TransferProgressTracker.getInstance()
                .getTimeForType(AppPreferences.getTransferType(getContext()), backup);

        // For SD card transfers the restore time always shows, using the non-backup value plus
        // extraTime; the main estimate shows only when backup is set.
        if (AppPreferences.isTransferTypeSdCard(getContext())) {
            long restoreTime = lastTotal / TransferProgressTracker.getInstance()
                    .getTimeForType(AppPreferences.getTransferType(getContext()), false);
            restoreTime += extraTime;
            restoreTimeView.setText(getContext().getString(R.string.estimated_restore_time)
                    + formatTimeLeft(restoreTime));
            restoreTimeView.setVisibility(View.VISIBLE);

            if (backup) {
                estimatedTimeView.setText(getContext().getString(R.string.estimated_backup_time)
                        + formatTimeLeft(timeLeft));
                estimatedTimeView.setVisibility(View.VISIBLE);
            } else {
                estimatedTimeView.setVisibility(View.GONE);
            }
        } else {
            // Other transfer types update the main estimate only after setRemaining has made it
            // visible; extraTime is added unless backing up.
            if (estimatedTimeView.getVisibility() != View.VISIBLE) {
                return;
            }

            timeLeft = backup ? timeLeft : timeLeft + extraTime;
            estimatedTimeView.setText(getContext().getString(R.string.estimated_time,
                    formatTimeLeft(timeLeft)));
            restoreTimeView.setVisibility(View.GONE);
        }
    }

    private String formatTimeLeft(long timeLeftInSeconds) {
        // Format string with time left
        String finalString = " ";
        // Example: 3,725 seconds gives 1 hour, a remainder of 125 and 2 minutes, so both strings
        // are appended; under 60 seconds with lastTotal 0 nothing is appended and a single space
        // is returned.
        if (timeLeftInSeconds < 60 && lastTotal > 0) {
            finalString += getContext()
                    .getString(R.string.sender_receiver_transfer_time_left_less_than_minute);
        } else {
            long hours = timeLeftInSeconds / 3600;
            long remainder = timeLeftInSeconds - hours * 3600;
            long minutes = remainder / 60;
            if (hours > 0) {
                finalString += getContext()
                        .getString(R.string.sender_receiver_transfer_time_left_hour, hours)
                        + " ";
            }
            if (minutes > 0) {
                finalString += getContext().getString(
                        R.string.sender_receiver_transfer_time_left_min, minutes);
            }
        }
        return finalString;
    }
}
