/*
 * Estimates how much work each content item adds to a transfer and how much remains, scaled by the
 * shared TransferProgressTracker speed factor. computeWeight must run first for an item, because
 * it sets estimate and weight and, for application data, the dataRestoreFactor that
 * updateRemaining divides by.
 */
package com.velnenor.xperiatransfermobile.content;

import android.content.Context;

import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.ApplicationSource;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

class TransferEstimator {
    private double estimate;
    private double weight;
    private float progressPercent = 0;
    private double dataRestoreFactor;

    public float getProgressPercent() {
        return progressPercent;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getEstimate() {
        return estimate;
    }

    /**
     * Stores the per-type result as both estimate and the starting weight, and returns it rounded.
     * For example, 200 contacts at speed factor 1 give 200 / 10 = 20; media types weigh 0 and
     * unlisted types 1.
     */
    long computeWeight(Context c, ContentItem item) {
        switch (item.getContentType()) {
            case APPLICATION_DATA:
                estimate = dataWeight(c, item);
                break;
            case CONVERSATIONS:
                estimate = conversationWeight(item);
                break;
            case CONTACTS:
                estimate = weightFor(item, 10);
                break;
            case CALL_LOG:
                estimate = weightFor(item, 15);
                break;
            case CONTACTS_AND_CALL_LOG:
                estimate = weightFor(item, 10) + weightFor(item, 15);
                break;
            case ALARMS:
                estimate = weightFor(item, 35);
                break;
            case CALENDAR:
                estimate = weightFor(item, 15);
                break;
            case PHOTOS:
            case MUSIC:
            case VIDEO:
            case DOCUMENTS:
                estimate = 0;
                break;
            default:
                estimate = 1;
        }
        weight = estimate;
        return Math.round(estimate);
    }

    /**
     * The factor is the number of items per unit of weight: 150 call log entries with factor 15 at
     * speed factor 2 give 150 / 15 * 2 = 20.
     */
    private double weightFor(ContentItem item, double factor) {
        return item.getProgressCount() / factor * TransferProgressTracker.getInstance().getSpeedFactor();
    }

    /**
     * Refreshes the transferable count first when all apps are selected or transfer method 1 is
     * set. With 4 selected and 4 transferable the factor is (4 + 4) / 4 = 2, so 200 MiB at speed
     * factor 1 weighs 2 * 200 / 4 = 100.
     */
    private double dataWeight(Context c, ContentItem item) {
        ApplicationSource source = ApplicationSource.getInstance(c);
        if (source.isSelectAll() || AppPreferences.getTransferMethod(c) == 1) {
            source.recountTransferable();
        }
        int selected = item.getProgressCount();
        int unselected = source.getTransferableCount();
        dataRestoreFactor = ((float)selected + unselected)/selected;
        TransferLogger.debug("Apps selected with data: " + unselected);
        TransferLogger.debug("mDataRestoreFactor: " + dataRestoreFactor);
        // size in MiB
        return dataRestoreFactor * item.getSizeTotal() / 1048576.0 / 4.0
                * TransferProgressTracker.getInstance().getSpeedFactor();
    }

    /**
     * The item's extra must be a ConversationStats, or the cast throws ClassCastException.
     */
    private double conversationWeight(ContentItem item) {
        ConversationStats c = (ConversationStats) item.getExtra();
        // 12 SMS and 35 MMS weigh 1 + 20 = 21 at speed factor 1.
        return (c.getSmsCount() / 12.0 + c.getMmsCount() / 1.75)
                * TransferProgressTracker.getInstance().getSpeedFactor();
    }

    /**
     * For application data and contacts, the passed progress is replaced by one item's share plus
     * the rounded percent: 50 items at 40 percent give 100 / 50 + 40 = 42.
     */
    void updateProgress(float progress, ContentItem item) {
        float percent = item.getPercentRounded();
        switch (item.getContentType()) {
            case APPLICATION_DATA:
            case CONTACTS:
                progress = 1f / item.getProgressCount() * 100f + percent;
                break;
        }
        progressPercent = progress;
    }

    /**
     * Conversations scale the estimate by what is left, so an estimate of 21 at progress 50 leaves
     * 10.5; alarms, calendar and other unlisted types drop to 0.
     */
    void updateRemaining(double progress, ContentItem item) {
        double count = item.getProgressRounded();
        switch (item.getContentType()) {
            case APPLICATION_DATA:
                weight = count - estimate / item.getProgressCount() / dataRestoreFactor;
                break;
            case CONTACTS:
            case CALL_LOG:
                weight = count - estimate / item.getProgressCount();
                break;
            case CONVERSATIONS:
                weight = estimate - estimate * progress / 100;
                break;
            default:
                weight = 0;
                break;
        }
    }
}
