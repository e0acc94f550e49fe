/*
 * Computes overall and per-category progress for a cloud transfer from the content store's items,
 * and persists the running totals in preferences so a later instance can resume them. The
 * constructor either starts fresh by summing the sizes of selected items, or, when saved
 * categories remain, restores the saved byte counters and tracks only those categories.
 * updateProgress is fed each progress update. It moves completedBytes forward whenever the
 * category changes and keeps the reported percent and byte values from ever going down. While
 * paused, the values captured by pause are reported instead of live ones.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.Context;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.BaseProgressTracker;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.TransferProgress2;
import com.velnenor.xperiatransfermobile.ui.receiver.TransferState;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class TransferProgressTracker extends BaseProgressTracker {

    /**
     * Items being tracked, keyed by content type. updateProgress returns early for any type that
     * is not in this map.
     */
    private HashMap<ContentType2, ContentItem> contentsByType = new HashMap<>();

    /**
     * Category of the last update. It is null until the first update, which sets it without adding
     * to completedBytes.
     */
    private ContentType2 currentType;

    private boolean paused = false;

    /**
     * Snapshot taken by pause, together with the two fields below; -1 until the first pause.
     */
    private long pausedBytes = -1;

    private int pausedPercent = -1;

    private float pausedProgress = -1f;

    /**
     * Collect the contents whose progress is tracked.
     *
     * @param context    To get application instance and reading preference
     * @param extraction determines progress type, {@see BaseProgressTracker} supported types
     */
    public TransferProgressTracker(Context context, boolean extraction) {
        super(context, extraction);
        List<ContentItem> all = ((TransferApplication) this.context
                .getApplicationContext())
                .getContentStore().getItems(getEventType());
        List<ContentItem> filtered = new ArrayList<>();
        // If a saved set of remaining categories exists but none match the current items, filtered
        // stays empty and the tracker starts fresh.
        if (AppPreferences.getXtcloudContentLeft(this.context).size() != 0) {
            filtered = filterSavedContents(all);
        }
        if (filtered.isEmpty()) {
            accumulateCompleted(all);
        } else {
            loadContents(filtered);
        }
    }

    /**
     * Freezes the figures currently reported and saves the counters, so updates that arrive while
     * paused keep showing the same values.
     */
    public synchronized void pause(boolean error) {
        paused = true;
        pausedBytes = completedBytes + currentBytes;
        pausedPercent = percent;
        pausedProgress = maxPercent;
        saveProgress(context);
        if (contentsByType.containsKey(currentType) && !error) {
            contentsByType.get(currentType).getContentType().isSharable();
        }
    }

    /**
     * Any state other than PAUSED clears the pause flag, so the next update reports live values
     * again.
     */
    public void updateState(TransferState state, boolean error) {
        switch (state) {
            case PAUSED:
                pause(error);
                break;
            default:
                paused = false;
                break;
        }
    }

    public synchronized void saveProgress(Context context) {
        // Stores three counters: bytes of finished categories, bytes of the current category and
        // the total to transfer. updateSample reads the same three back.
        AppPreferences.setXtcloudTotalSize(context, completedBytes);
        // Outside extraction, the saved value is multiplied by scale. For example, 200 with scale
        // 4 is saved as 800 while the field stays 200 in memory.
        long processedBytes = currentBytes;
        if (!isExtraction && scale > 0) {
            processedBytes *= scale;
        }
        AppPreferences.setXtcloudContentProcessedSize(context, processedBytes);
        AppPreferences.setXtcloudTotalTransferSize(context, startBytes);
    }

    public synchronized void updateProgress(TransferProgress2 progress) {
        if (contentsByType == null) {
            return;
        }
        // The first update only records the type and scale. Later, a change of type adds the
        // previous item's full size to completedBytes (divided by its scale during extraction) and
        // resets maxPercent for the new item. An update for the same type with unchanged bytes
        // returns without reporting.
        if (currentType == null) {
            currentType = progress.getCategory().getContentType();
            scale = progress.getCategory().getScale();
        } else {
            ContentItem old = contentsByType.get(currentType);
            if (old == null) {
                return;
            }
            if (currentType != progress.getCategory().getContentType()) {
                scale = progress.getCategory().getScale();
                if (isExtraction) {
                    completedBytes += old.getSizeTotal() / old.getScale();
                } else {
                    completedBytes += old.getSizeTotal();
                }
                currentType = progress.getCategory().getContentType();
                maxPercent = 0;
            } else if (currentBytes == old.getTransferredBytes() / old.getScale()) {
                return;
            }
        }

        ContentItem content = contentsByType.get(currentType);
        if (content == null) {
            return;
        }

        // Current bytes are the item's transferred bytes divided by its scale.
        currentBytes = Double.valueOf(content.getTransferredBytes() / content.getScale())
                .longValue();
        long currentCompletedBytes = completedBytes + currentBytes;

        long realSize = content.getSizeTotal();
        long contentSize = realSize;
        if (isExtraction) {
            contentSize = Double.valueOf(realSize / content.getScale()).longValue();
        }

        // Example: 50 of 200 bytes gives 25. The result is capped at 100.
        float contentProgress = (float) currentBytes / contentSize * 100f;
        contentProgress = contentProgress <= 100 ? contentProgress : 100f;

        if (paused) {
            maxBytes = pausedBytes;
            percent = pausedPercent;
            maxPercent = pausedProgress;
        } else {
            // Example: 300 completed plus 100 current out of 1600 start bytes gives 25 percent. A
            // smaller value later keeps 25, and anything above 100 is capped.
            int currentPercent = (int) (((float) (currentCompletedBytes) / startBytes) * 100f);
            percent = currentPercent > percent ? currentPercent : percent;
            percent = percent > 100 ? 100 : percent;
            maxBytes = currentCompletedBytes > maxBytes ? currentCompletedBytes : maxBytes;
            maxPercent = contentProgress > maxPercent ? contentProgress : maxPercent;
        }

        reportTo(progress);
    }

    /**
     * Add the selected and matching contents and sum up their total size.
     *
     * @param contents List of contents to be sent/received
     */
    private synchronized void accumulateCompleted(List<ContentItem> contents) {
        for (ContentItem content : contents) {
            // Only selected and matching items add to startBytes and are tracked.
            if (content.isSelectedAndMatching()) {
                startBytes += content.getSizeTotal();
                contentsByType.put(content.getContentType(), content);
            }
        }
    }

    /**
     * Add contents to be completed.
     *
     * @param contents List of contents to be sent/received
     */
    private synchronized void loadContents(List<ContentItem> contents) {
        // Restores the counters first, so startBytes comes from preferences rather than from
        // summing the loaded items.
        updateSample();
        for (ContentItem content : contents) {
            contentsByType.put(content.getContentType(), content);
        }
    }

    /**
     * Reload the saved progress values from the preferences.
     */
    private void updateSample() {
        completedBytes = AppPreferences.getXtcloudTotalSize(context);
        currentBytes = AppPreferences.getXtcloudContentProcessedSize(context);
        startBytes = AppPreferences.getXtcloudTotalTransferSize(context);
    }

    private List<ContentItem> filterSavedContents(List<ContentItem> contentItems) {
        List<ContentItem> filteredContents = new ArrayList<>();
        Set<String> stored = AppPreferences.getXtcloudContentLeft(context);
        for (ContentItem content : contentItems) {
            // Matching uses the enum constant name of the content type, as stored in preferences.
            if (stored.contains(content.getContentType().name())) {
                filteredContents.add(content);
            }
        }
        return filteredContents;
    }
}
