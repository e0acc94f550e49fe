/*
 * Tracks overall progress across the items of one extraction or transfer run. The constructor sums
 * the sizes of all selected and ready items into startBytes. Each onProgress call folds the
 * reported item's bytes into running totals that never go down, then hands them to reportTo.
 */
package com.velnenor.xperiatransfermobile.content;

import android.content.Context;

import com.velnenor.xperiatransfermobile.TransferApplication;

import java.util.List;

public class TransferProgress extends BaseProgressTracker {

    private ContentItem currentItem;

    public TransferProgress(Context context, boolean isExtraction) {
        super(context, isExtraction);
        computeStartBytes();
    }

    public synchronized void onProgress(TransferProgress2 progress) {
        ContentItem item = progress.getCategory();
        if (item == null) {
            return;
        }
        if (currentItem == null) {
            currentItem = item;
            scale = item.getScale();
        }
        if (currentItem.getContentType() != item.getContentType()) {
            // A change of content type counts the previous item as finished at its full sizeTotal
            // and restarts the per-item percent.
            completedBytes += currentItem.getSizeTotal();
            currentItem = item;
            scale = currentItem.getScale();
            maxPercent = 0;
        }

        currentBytes = Double.valueOf(item.getTransferredBytes() / item.getScale()).longValue();
        float desiredPercent;
        if (currentItem.getSizeTotal() == 0) {
            desiredPercent = 100;
        } else {
            // Example: 30,000,000 real bytes of a 60,000,000 item give 50. An empty item counts as
            // 100, and anything above 100 is capped.
            desiredPercent = (currentBytes / (float) currentItem.getSizeTotal()) * 100;
        }
        if (desiredPercent <= 100) {
            maxPercent = desiredPercent > maxPercent ? desiredPercent : maxPercent;
        } else {
            maxPercent = 100;
        }
        long desiredBytes = completedBytes + currentBytes;
        maxBytes = desiredBytes > maxBytes ? desiredBytes : maxBytes;
        // Example: maxBytes 50,000,000 of startBytes 200,000,000 gives 25. With startBytes 0 the
        // level is 100.
        int desiredLevel = startBytes == 0 ? 100 : (int) (((float) maxBytes / startBytes) * 100);
        // Only ever increases, so a smaller report never moves the bar back.
        percent = desiredLevel > percent ? desiredLevel : percent;
        reportTo(progress);
    }

    private synchronized void computeStartBytes() {
        // Only items present when the tracker is built count toward the total.
        ContentObservers store = ((TransferApplication) context.getApplicationContext()).getContentStore();
        List<ContentItem> items = store.getItems(getEventType());

        for (ContentItem item : items) {
            if (item.isSelectedAndMatching()) {
                startBytes += item.getSizeTotal();
            }
        }
    }

    public void setStartTime(long elapsedTransferredBytes) {
        // Overwrites the bytes-per-second estimate that getRemainingBytes divides by.
        sampleIntervalBytes = elapsedTransferredBytes;
    }
}
