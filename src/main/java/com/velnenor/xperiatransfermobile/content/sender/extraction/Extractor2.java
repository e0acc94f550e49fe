/*
 * Base for content extractors. Each one holds a single ContentItem for its content type, is
 * started and cancelled by its owner, and reports a terminal ExtractorStatus through
 * dispatchStatus, which maps it onto the ExtractorCallback methods. Extractors compare by their
 * content type's next index, so sorting a list of them orders it by priority.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;

/**
 * Interface and commons for content extractors.
 *
 *
 */
public abstract class Extractor2 implements Comparable {

    public enum ExtractorStatus {
        CANCELED,
        ERROR,
        ERROR_SETUP_INCOMPLETE,
        NO_DATA,
        PARTIAL_SUCCESS,
        SUCCESS,
        NO_PERMISSION,
        BACKUP_MANAGER_NOT_COMPATIBLE,
        VERSION_DO_NOT_MATCH,
        NOT_SUPPORTED,
        UNKNOWN
    }

    public interface ExtractorCallback {
        void onItemDone(ContentItem item);
        void onItemFailed(ContentItem item, ExtractionManager.ExtractionOutcome outcome);
        void onItemNoData(ContentItem item);
        void onItemNoPermission(ContentItem item);
        void onCanceled();
        void onItemVersionMismatch(ContentItem item);
        void onItemBackupIncompatible(ContentItem item);
        void onItemNotSupported(ContentItem item);
        void onItemProgress(ContentItem item);
    }

    /**
     * Null until setCallback is called; dispatchStatus checks it before each use.
     */
    protected ExtractorCallback callback;
    protected ContentItem item;
    private ContentType2 contentType;

    public Extractor2(ContentType2 contentType) {
        // contentType must be assigned first, because the ContentItem on the next line reads it
        // through getContentType.
        this.contentType = contentType;
        item = new ContentItem(getContentType());
    }

    public abstract void start();

    public abstract void cancel();

    public ContentItem getItem() {
        return this.item;
    }

    public void setCallback(ExtractorCallback callback) {
        this.callback = callback;
    }

    public ContentType2 getContentType() {
        return this.contentType;
    }

    @Override
    public int compareTo(Object o) {
        return compareByPriority((Extractor2) o);
    }

    /**
     * Nothing is sent when no callback is set. Both success statuses map to onItemDone, while
     * ERROR, ERROR_SETUP_INCOMPLETE and UNKNOWN all become onItemFailed with the ERROR outcome.
     * CANCELED calls onCanceled without the item.
     */
    public void dispatchStatus(final ExtractorStatus status) {
        if (callback != null) {
            switch (status) {
                case SUCCESS:
                case PARTIAL_SUCCESS:
                    callback.onItemDone(item);
                    break;
                case NO_PERMISSION:
                    callback.onItemNoPermission(item);
                    break;
                case NO_DATA:
                    callback.onItemNoData(item);
                    break;
                case CANCELED:
                    callback.onCanceled();
                    break;
                case ERROR:
                case ERROR_SETUP_INCOMPLETE:
                case UNKNOWN:
                    callback.onItemFailed(item, ExtractionManager.ExtractionOutcome.ERROR);
                    break;
                case VERSION_DO_NOT_MATCH:
                    callback.onItemVersionMismatch(item);
                    break;
                case NOT_SUPPORTED:
                    callback.onItemNotSupported(item);
                    break;
                case BACKUP_MANAGER_NOT_COMPATIBLE:
                    callback.onItemBackupIncompatible(item);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A higher getNextIndex sorts later. Equal indices return 0.
     */
    public int compareByPriority(Extractor2 item) {
        // For example, indices 2 and 5 give -1, so the extractor with index 2 sorts first; indices
        // 5 and 5 give 0.
        return getContentType().getNextIndex() > item.getContentType().getNextIndex() ? 1
                : (getContentType().getNextIndex() < item.getContentType().getNextIndex() ? -1 : 0);
    }
}
