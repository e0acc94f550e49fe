/*
 * Starts one background importer per restored content item and turns the importers' id-based
 * callbacks into ImportListener events about ContentItem objects. startImport records the item
 * under its content type id, builds a contacts, conversation or calendar importer, registers this
 * manager as its listener and runs it. The callbacks then look the item up by that id; progress
 * callbacks also set its percent and refresh the shared TransferProgressTracker before notifying
 * the single listener. setListener must be called before any import starts.
 */
package com.velnenor.xperiatransfermobile.restore;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.libxtadditionals.importers.CalendarImporter;
import com.velnenor.libxtadditionals.importers.ContactsImporter;
import com.velnenor.libxtadditionals.importers.ContentProviderBaseImporter;
import com.velnenor.libxtadditionals.importers.ProviderImportListener;
import com.velnenor.libxtadditionals.importers.conversation.ConversationImporter;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager for importing restored content.
 */
public class ImportManager implements ProviderImportListener {

    private ImportListener listener;
    /**
     * Only ever appended to, so finished importers stay listed and cancelAll and cancelImport
     * still visit them.
     */
    private List<ContentProviderBaseImporter> importers = new ArrayList<ContentProviderBaseImporter>();
    /**
     * One item per content type id; the callbacks below resolve their contentId through it, and
     * starting the same type again replaces the earlier item.
     */
    private Map<Integer, ContentItem> contentsById = new HashMap<Integer, ContentItem>();
    private Context context;
    private AppEncryption encryption;

    /**
     * Constructor.
     *
     * @param context the context passed to the importers
     * @param encryption an AppEncryption instance
     */
    public ImportManager(Context context, AppEncryption encryption) {
        this.context = context;
        this.encryption = encryption;
    }

    /**
     * Starts importing restored data for the given content item.
     *
     * @param item the content item that is restored
     */
    public synchronized void startImport(ContentItem item) {
        contentsById.put(item.getContentType().getTypeId(), item);
        // Callers must pass an item whose type id is 0, 1 or 2, the only ids createImporter builds
        // an importer for.
        ContentProviderBaseImporter importer = createImporter(item, encryption);
        importer.addImportListener(this);
        importers.add(importer);
        // The shared thread pool, rather than AsyncTask's serial default, lets importers for
        // different types run at the same time.
        importer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancel all ongoing imports.
     */
    public void cancelAll() {
        for (ContentProviderBaseImporter importer : importers) {
            // Cancelling an AsyncTask that has already finished has no effect, so finished
            // importers left in the list change nothing.
            importer.cancel(true);
        }
    }

    /**
     * Cancel the import for the provide {@link ContentItem}.
     *
     * @param item the item to cancel import for
     */
    public void cancelImport(ContentItem item) {
        for (ContentProviderBaseImporter importer : importers) {
            // Stops at the first unfinished match. If one type was started twice, only the earlier
            // unfinished importer is cancelled.
            if (importer.getContentId() == item.getContentType().getTypeId()
                    && importer.getStatus() != AsyncTask.Status.FINISHED) {
                importer.cancel(true);
                break;
            }
        }
    }

    /**
     * Set the listener that is notified by the import manager when import events
     * occur for each content type being imported.
     *
     * @param listener the listener to notify
     */
    public void setListener(ImportListener listener) {
        // Every callback below calls the listener without a null check, so it has to be set before
        // startImport.
        this.listener = listener;
    }

    @Override
    public synchronized void onImportFinished(Integer contentId, boolean success) {
        ContentItem item = contentsById.get(contentId);
        // Only calendar imports are forced to 100 percent here; other types keep the last value
        // reported through updateProgress.
        if (item.getContentType() == ContentType2.CALENDAR) {
            item.setProgressPercent(100);
        }
        TransferLogger.debug(item.getContentType() + ": " + success);
        if (success) {
            listener.onImportDone(item);
        } else {
            listener.onImportFailed(item);
        }
    }

    @Override
    public void onImportCancelled(Integer contentId) {
        ContentItem item = contentsById.get(contentId);
        // Unlike onImportFinished, the item's progress percent is left as it was.
        listener.onImportCancelled(item);
    }

    @Override
    public void onImportStarted(Integer contentId) {
        // A start is reported as a progress update of 0 percent.
        notifyProgress(contentId, 0);
    }

    @Override
    public void updateProgress(Integer contentId, float progress) {
        notifyProgress(contentId, progress);
    }

    private void notifyProgress(Integer contentId, float progress) {
        ContentItem item = contentsById.get(contentId);
        // The cast truncates, so a progress of 99.9 shows as 99 until the next update arrives.
        item.setProgressPercent((int) progress);
        TransferProgressTracker.getInstance().updateUiProgress();
        // Every progress update, not just the first, reaches the listener as onImportStarted.
        listener.onImportStarted(item);
        TransferLogger.debug("restore progress: " + progress + "%");
    }

    private ContentProviderBaseImporter createImporter(ContentItem item, AppEncryption encryption) {
        int contentId = item.getContentType().getTypeId();
        CountedFileSet countedFileSet = item.getStats();
        ContentProviderBaseImporter importer = null;
        // Type id 0 builds a ContactsImporter, 1 a ConversationImporter and 2 a CalendarImporter,
        // each given the stats set's key and first path; any other id leaves importer null, and
        // null is what is returned.
        switch (contentId) {
            case 0:
                importer = new ContactsImporter(contentId, context, encryption,
                        countedFileSet.getKey(), countedFileSet.getFirstPath(), false);
                break;
            case 1:
                ConversationImporter conversationImporter = new ConversationImporter(contentId,
                        context, encryption, countedFileSet.getKey(), countedFileSet.getFirstPath(), false);
                // When a source type is present, its first path becomes the conversation
                // attachment file, marked as not compressed.
                if (item.getSourceType() != null) {
                    conversationImporter.setAttachment(new File(item.getSourceType().getFirstPath()));
                    conversationImporter.setIsAttachmentCompressed(false);
                }
                importer = conversationImporter;
                break;
            case 2:
                importer = new CalendarImporter(contentId, context, encryption,
                        countedFileSet.getKey(), countedFileSet.getFirstPath(), false);
                break;
            default:
                break;
        }
        return importer;
    }
}
