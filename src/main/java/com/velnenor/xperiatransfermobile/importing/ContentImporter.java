/*
 * Runs one asynchronous content provider importer per ContentInformation and forwards its
 * callbacks to a single ContentImportListener. importData stores the information under its content
 * type ID, builds the matching library importer from the extraction IV and path, registers itself
 * as that importer's listener and starts it on the shared AsyncTask thread pool. Importers call
 * back with only the type ID, which is looked up in contentInformationMap to find the information
 * to update and pass on. addListener must be called before any importer reports, since every
 * callback uses mListener.
 */
package com.velnenor.xperiatransfermobile.importing;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.libxtadditionals.importers.CalendarImporter;
import com.velnenor.libxtadditionals.importers.ContactsImporter;
import com.velnenor.libxtadditionals.importers.ContentProviderBaseImporter;
import com.velnenor.libxtadditionals.importers.ProviderImportListener;
import com.velnenor.libxtadditionals.importers.conversation.ConversationImporter;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.file.ExtractionInformation;
import com.velnenor.xperiatransfermobile.ui.custom.RestoreProgressManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ContentImporter runs the content provider importers for contacts, messages and calendar.
 */
public class ContentImporter implements ProviderImportListener {

    /**
     * Progress reported when an importer starts, so the type's restore progress is reset to zero
     * before any updateProgress call.
     */
    public static final float START_RESTORE_PROGRESS = 0;

    private Context mContext;

    private Encryption mEncryption;

    /**
     * Every importer started, in start order; entries are not removed when they finish, so the
     * cancel loops also visit finished importers.
     */
    private List<ContentProviderBaseImporter> mContentProviderBaseImporterList = new ArrayList<>();
    private ContentImportListener mListener;
    /**
     * Keyed by content type ID, so a second import of the same type replaces the earlier entry and
     * callbacks from both importers then resolve to the newer information.
     */
    private Map<Integer, ContentInformation> contentInformationMap = new HashMap<>();

    /**
     * Constructor of ContentImporter.
     *
     * @param context    The context.
     * @param encryption The encryption.
     */
    public ContentImporter(Context context, Encryption encryption) {
        mContext = context;
        mEncryption = encryption;
    }

    /**
     * Import data.
     */
    public synchronized void importData(ContentInformation contentInformation) {
        // Stored before the importer starts so that its first onImportStarted callback can find
        // the information.
        contentInformationMap.put(contentInformation.getContentType().getID(), contentInformation);
        // getImporter returns null for type IDs other than 0, 1 and 2, so only those types can be
        // passed here.
        ContentProviderBaseImporter importer = getImporter(contentInformation, mEncryption);
        importer.addImportListener(this);
        mContentProviderBaseImporterList.add(importer);
        importer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelImportData() {
        for (ContentProviderBaseImporter importer : mContentProviderBaseImporterList) {
            // cancel(true) also asks to interrupt a running importer thread; on an AsyncTask that
            // has already finished, the call has no effect.
            importer.cancel(true);
        }
    }

    /**
     * Stops at the first unfinished importer whose ID matches. The list is in start order, so only
     * the earliest unfinished importer for that type is cancelled.
     */
    public void cancelImportDataForContent(ContentInformation contentInformation) {
        for (ContentProviderBaseImporter importer : mContentProviderBaseImporterList) {
            if (importer.getContentId().intValue() == contentInformation.getContentType().getID()
                    && importer.getStatus() != AsyncTask.Status.FINISHED) {
                importer.cancel(true);
                return;
            }
        }
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    public void addListener(ContentImportListener listener) {
        mListener = listener;
    }

    @Override
    public synchronized void onImportFinished(Integer contentId, boolean success) {
        ContentInformation information = contentInformationMap.get(contentId);
        // Only calendar is set to 100 percent here, on success and failure alike; other types keep
        // the progress their importer last reported.
        if (information.getContentType() == Content.CALENDAR) {
            information.updateRestoreProgress(100);
        }
        TransferLog.d(information.getContentType() + ": " + success);
        if (success) {
            mListener.onContentProviderImportDone(information);
        } else {
            mListener.onContentProviderImportFailed(information);
        }
    }

    @Override
    public void onImportCancelled(Integer contentId) {
        ContentInformation information = contentInformationMap.get(contentId);
        mListener.onContentProviderImportCancelled(information);
    }

    @Override
    public void onImportStarted(Integer contentId) {
        updateRestoreProgressAndNotify(contentId, START_RESTORE_PROGRESS);
    }

    @Override
    public void updateProgress(Integer contentId, float progress) {
        updateRestoreProgressAndNotify(contentId, progress);
    }

    /**
     * Shared by the start and progress callbacks: the stored information is updated first, then
     * the remaining restore time is recalculated, so the listener sees both already refreshed.
     */
    private void updateRestoreProgressAndNotify(Integer contentId, float progress) {
        ContentInformation information = contentInformationMap.get(contentId);
        information.updateRestoreProgress(progress);
        RestoreProgressManager.getInstance().updateRemainingRestoreTime();
        mListener.onRestoreProgressChanged(information);
        TransferLog.d("restore progress: " + progress + "%");
    }

    /**
     * Get importer.
     *
     * @return the importer for the content type, or null if the type is not supported.
     */
    private ContentProviderBaseImporter getImporter(ContentInformation contentInformation, Encryption encryption) {
        int id = contentInformation.getContentType().getID();
        ExtractionInformation extractionInfo = contentInformation.getExtractionInfo();

        ContentProviderBaseImporter importer = null;
        // Each importer is given its own type ID back, so its callbacks can be mapped to the
        // stored information.
        switch (id) {
            case 0: // contacts
                importer = new ContactsImporter(id, mContext, encryption, extractionInfo.getIV(), extractionInfo.getPath(), false);
                break;
            case 1: // messages
                importer = new ConversationImporter(id, mContext, encryption, extractionInfo.getIV(), extractionInfo.getPath(), false);
                // Messages may carry a separate attachment file, which is handed to the importer
                // as uncompressed, from the recorded attachment path.
                if (contentInformation.getAttachmentInfo() != null){ // if there is attachment
                    ((ConversationImporter) importer).setAttachment(new File(contentInformation.getAttachmentInfo().getPath()));
                    ((ConversationImporter) importer).setIsAttachmentCompressed(false);
                }
                break;
            case 2: // calendar
                importer = new CalendarImporter(id, mContext, encryption, extractionInfo.getIV(), extractionInfo.getPath(), false);
                break;
            default:
                break;
        }
        return importer;
    }
}
