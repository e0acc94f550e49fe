/*
 * Restores selected content from an SD card backup one item at a time. setupContentQueue builds a
 * sorted queue of selected, transferable items, initImportController prepares an ImportController
 * with that queue, and startCopyContent then takes items from it in turn. Media and document items
 * are decrypted and copied file by file by a background task, while other items only have progress
 * reported before the ImportController imports them. Two lists track completion separately, one
 * for file handling and one for full restore, and each triggers its own callback on the
 * SdCardTransferControllerListener once it is empty. initiateRestore must run first, since it
 * creates the queue, the lists and the import controller that every callback relies on.
 */
package com.velnenor.xperiatransfermobile.content.receiver.sdcard;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.velnenor.libxtadditionals.util.InvalidEncryptionKeyException;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentDatabase;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.IContentInformation;
import com.velnenor.xperiatransfermobile.content.TransferredContent;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.encryption.EncryptionTool;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportController;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.content.sdcard.SdCardContentTransferListener;
import com.velnenor.xperiatransfermobile.content.sdcard.SdCardTransferControllerListener;
import com.velnenor.xperiatransfermobile.ui.custom.RestoreProgressManager;
import com.velnenor.xperiatransfermobile.util.Analytics;
import com.velnenor.xperiatransfermobile.util.AppUtils;
import com.velnenor.xperiatransfermobile.util.ContentInformationSorter;
import com.velnenor.xperiatransfermobile.util.FileCopierWithProgress;
import com.velnenor.xperiatransfermobile.util.FileProgressListener;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;
import com.velnenor.xperiatransfermobile.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Controller class for managing restore of content from the SD card.
 */
public class SdCardRestoreController implements ImportListener, SdCardContentTransferListener {

    /** Queue of ContentInformation objects for the SD card restore. */
    private LinkedList<ContentInformation> mContentInfoTransferQueue = new LinkedList<>();

    /** List of content to be restored from the SD card. */
    private List<ContentInformation> mContentLeftForRestoreList;

    /** List of content to be handled from the SD card. The content
     * is removed from this list after content handler deals with the content. */
    private List<ContentInformation> mContentLeftForTransferList;

    /**
     * Holds the application object passed to the constructor; setupContentQueue casts it back to
     * TransferApplication, which works only because of that.
     */
    private Context mContext;

    private ContentDatabase mContentDatabase;

    /**
     * Only the most recently started media copy task is kept, so cancel can reach only that one
     * task.
     */
    private CopySDCardMediaFilesAsyncTask mCopyMediaFilesTask;

    private ImportController mImportController;

    /**
     * Set by cancel and checked in startCopyContent, so no further item is launched once the
     * restore is cancelled.
     */
    private boolean mIsCancelled;

    /** The class using and implementing the callbacks. */
    SdCardTransferControllerListener mTransferListener;

    /**
     * Created once in the constructor and shared by both async tasks and by every
     * FileCopierWithProgress they create.
     */
    private FileProgressListener mProgressListener;

    public SdCardRestoreController(@NonNull TransferApplication application,
            @NonNull SdCardTransferControllerListener listener) {
        mContext = application;
        mContentDatabase = application.getContentDatabase();
        mTransferListener = listener;
        mProgressListener = getFileProgressListener();
    }

    /**
     * Initiates the restore from the pre-selected content on the SD card.
     */
    public void initiateRestore() {
        // Order matters: the queue must be filled before the import controller is prepared from
        // it. pop throws NoSuchElementException if no content was selected and transferable.
        setupContentQueue();
        initImportController();
        startCopyContent(mContentInfoTransferQueue.pop());
    }

    /**
     * Cancels the restore operation from the selected SD card.
     */
    public void cancel() {
        // cancel(true) may interrupt the running copy. Its onCancelled still reports the item as
        // handled, and the flag then keeps the next item from starting.
        mIsCancelled = true;
        if (mImportController != null) {
            mImportController.stopImportContent();
        }
        if (mCopyMediaFilesTask != null) {
            mCopyMediaFilesTask.cancel(true);
        }
    }

    @Override
    public void onImportDone(@NonNull ContentInformation bragaContentInfo) {
        // The item is marked finished before contentFinished writes it to the database, so the
        // stored state includes that change.
        AppUtils.setContentTransferDone(bragaContentInfo);
        bragaContentInfo.markContentAsFinished();

        contentFinished(bragaContentInfo);
    }

    @Override
    public void onImportFailed(@NonNull ContentInformation bragaContentInfo) {
        // A failed import is still removed from the restore list without being marked finished, so
        // one failure does not stop the remaining items or the final completion.
        AppUtils.restartProperApplications(mContext);

        contentFinished(bragaContentInfo);
    }

    @Override
    public void onImportCanceled() {
        AppUtils.restartProperApplications(mContext);
        // Unlike done and failed, a cancelled import does not go through contentFinished, so
        // nothing is removed from the lists and the queue does not advance.
        mTransferListener.onImportCanceled();
    }

    @Override
    public void onImportOnHold() {
    }

    @Override
    public void onImportRestoreProgress() {
        mTransferListener.onImportRestoreProgress();
    }

    /**
     * For content that is neither media nor documents, no files are copied. This task marks the
     * item TRANSFER_DONE and reports its size as processed so progress moves, then hands the item
     * to import.
     */
    private class UpdateImportProgressAsyncTask extends AsyncTask<Void, Void, Void> {

        ContentInformation mContentInfo;

        public UpdateImportProgressAsyncTask(@NonNull ContentInformation contentInformation) {
            mContentInfo = contentInformation;
        }

        @Override
        protected Void doInBackground(Void... demoParam) {
            mContentInfo.setState(ContentInformation.State.TRANSFER_DONE);
            mContentInfo.setCompressionRatio(1.0);

            // Content of 1 MB or more reports its progress in 200 steps
            long fileSize = mContentInfo.getTotalFileSize();

            // 1048576 bytes is 1 MB. Anything smaller is reported in a single update.
            if (fileSize < 1048576L) {
                mContentInfo.updateTotalBytesProcessed(fileSize);
                publishProgress();
            } else {

                // Integer division drops the remainder. For 1,000,001 bytes, each step adds 5,000
                // and the total reaches 1,000,000 after 200 steps. With 50 ms pauses, the loop
                // takes about 10 seconds whatever the size.
                long noOfBytesPerDelay = fileSize / 200L;

                for (int i = 0; i < 200; i++) {

                    mContentInfo.updateTotalBytesProcessed(noOfBytesPerDelay);
                    publishProgress();
                    try {
                        // An interrupt only cuts the current pause short; the loop still runs all
                        // 200 steps.
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {

                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... value) {
            // Runs on the main thread after each publishProgress and forwards the item's current
            // byte count to the shared listener.
            mProgressListener.onFileProgressUpdate(mContentInfo);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Handing the item over starts its import. The next queued item starts right away, so
            // its progress runs while the import is underway. When an import completes,
            // contentFinished may also take the next item from the same queue.
            onContentTransferHandled(mContentInfo);
            if (!mContentInfoTransferQueue.isEmpty()) {
                startCopyContent(mContentInfoTransferQueue.pop());
            }
        }
    }

    /**
     * Creates the import controller and prepares it for the queued content.
     */
    private void initImportController() {
        // Import uses the SD card encryption key obtained from EncryptionTool.
        Encryption encryption = new Encryption(EncryptionTool.getSDCardEncryptionKey());
        mImportController = new ImportController(mContext, encryption);
        mImportController.addImportListener(this);

        // The array is sized to the queue, so toArray fills it with every queued item in queue
        // order for prepareForImport.
        IContentInformation[] transferredInformation
                = new IContentInformation[mContentInfoTransferQueue.size()];
        mImportController.prepareForImport(mContentInfoTransferQueue.toArray(transferredInformation));
    }

    /**
     * Handles the restoring of one content when it finishes restoring.
     * @param contentInfo Info for the content.
     */
    private void contentFinished(@NonNull ContentInformation contentInfo) {
        // The item's state is persisted before it leaves the restore list.
        mContentDatabase.updateContent(ContentDatabase.ObserverType.TRANSFER, contentInfo);
        // Once the last item is removed, applications are restarted and completion is reported
        // through RestoreProgressManager after a delay.
        mContentLeftForRestoreList.remove(contentInfo);

        if (mContentLeftForRestoreList.isEmpty()) {
            AppUtils.restartProperApplications(mContext);
            RestoreProgressManager.getInstance().delayedOnAllTransfersComplete(mTransferListener);
        } else if (!mContentInfoTransferQueue.isEmpty()) {
            // For media items, this is the only place the queue advances after the first item.
            startCopyContent(mContentInfoTransferQueue.pop());
        }
    }

    /**
     * Starts copying the content.
     * @param contentInfoTransferred ContentInformation for the content type to restore.
     */
    private void startCopyContent(@NonNull ContentInformation contentInfoTransferred) {
        if (mIsCancelled) {
            TransferLog.d("Restore is cancelled");
            return;
        }
        // Media and document items have real files to copy from the SD card. Every other type goes
        // to the progress-only task and then to import.
        boolean isMedia = contentInfoTransferred.getContentType().isMediaContent() ||
                contentInfoTransferred.getContentType().isDocumentContent();
        if (isMedia) {
            mCopyMediaFilesTask = new CopySDCardMediaFilesAsyncTask(contentInfoTransferred);
            mCopyMediaFilesTask.execute();
        } else {
            new UpdateImportProgressAsyncTask(contentInfoTransferred).execute();
        }
    }

    /**
     * Adds all selected content to the queue of content to restore, sorted by restore time
     * with settings and Wi-Fi networks last.
     */
    private void setupContentQueue() {
        ContentDatabase contentDatabase = ((TransferApplication) mContext).getContentDatabase();
        List<ContentInformation> extractedContent =
            contentDatabase.getContent(ContentDatabase.ObserverType.TRANSFER);
        for (ContentInformation contentInfo : extractedContent) {
            if (contentInfo.isSelectedAndTransferable()) {
                // push adds to the front, which reverses the database order, but the sort below
                // decides the final order.
                mContentInfoTransferQueue.push(contentInfo);
            }
        }

        if (Analytics.isEnabled()) {
            Analytics.getInstance().sendContentInformationData(mContentInfoTransferQueue);
        }

        // The cast needs getList to return a LinkedList. The putContentAtBottom calls run in turn
        // after the restore-time sort, so settings and Wi-Fi networks move behind all other
        // content.
        mContentInfoTransferQueue = (LinkedList<ContentInformation>) new ContentInformationSorter(mContentInfoTransferQueue)
                .sortContentByRestoreTime(mContext)
                .putContentAtBottom(Content.SETTINGS)
                .putContentAtBottom(Content.WIFI_NETWORKS)
            .getList();

        // These are two independent copies. One shrinks as files are handled and the other as
        // restore finishes, so each can trigger its own completion callback.
        mContentLeftForRestoreList = new ArrayList<>(mContentInfoTransferQueue);
        mContentLeftForTransferList = new ArrayList<>(mContentInfoTransferQueue);

        setSelectedForTransferState(mContext, mContentInfoTransferQueue);
    }

    /**
     * Sets the XTPreference values for the content to be transferred.
     * @param context Context.
     * @param contentInformationList The list of content to be restored.
     */
    private void setSelectedForTransferState(@NonNull Context context,
            @NonNull LinkedList<ContentInformation> contentInformationList) {
        // Each listed content type ID sets one bit, and unlisted IDs add nothing. For IDs 0 and 7
        // the result is 2 | 8 = 10. An empty list stores 0.
        int state = 0;

        // Map content type IDs to selection flag bits
        for (ContentInformation contentInformation : contentInformationList) {
            switch (contentInformation.getContentType().getID()) {
                case 0:
                    state = state | 2;
                    break;
                case 1:
                    state = state | 4;
                    break;
                case 6:
                    state = state | 1;
                    break;
                case 7:
                    state = state | 8;
                    break;
                case 15:
                    state = state | 0x10;
                    break;
                default:
                    break;
            }
        }

        XTPreferences.setSelectedForTransferState(context, state);
    }

    private FileProgressListener getFileProgressListener() {

        // Progress is forwarded to the transfer listener only when one is set; otherwise updates
        // are dropped.
        return new FileProgressListener() {
            @Override
            public void onFileProgressUpdate(ContentInformation contentInformation) {
                if (mTransferListener != null) {
                    mTransferListener.onFileTransferProgress(contentInformation);
                }
            }
        };
    }

    /**
     * Handles content once its files have been transferred.
     * @param contentElement ContentInformation object for the handled content.
     */
    @Override
    public void onContentTransferHandled(@NonNull ContentInformation contentElement) {
        boolean isMedia = contentElement.getContentType().isMediaContent() ||
                contentElement.getContentType().isDocumentContent();
        // Because removal happens first, the all-files callback fires when the last item's files
        // are handled, before that item's import or restore has finished.
        mContentLeftForTransferList.remove(contentElement);

        if (mContentLeftForTransferList.isEmpty()) {
            mTransferListener.onAllTransferFilesTransferred();
        }

        if (isMedia) {
            // Media needs no import step, so its restore is finished here, right after its files
            // are handled.
            contentFinished(contentElement);

            FileUtil.updateMediaDatabaseForMediaDirectories(mContext);
        } else {
            // The result comes back through onImportDone or onImportFailed, and both end in
            // contentFinished.
            mImportController.importContent(contentElement);
        }
    }

    private class CopySDCardMediaFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {

        ContentInformation mContentInfo;

        final String mSdCardMediaDirPath;

        public CopySDCardMediaFilesAsyncTask(@NonNull ContentInformation contentInfo) {
            mContentInfo = contentInfo;
            mSdCardMediaDirPath = mContentInfo.getExtractionInfo().getPath();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The timing feeds only the debug log line below.
            long startTime = System.currentTimeMillis();

            File[] filesInDirectory = new File(mContentInfo.getExtractionInfo().getPath())
                    .listFiles();
            // listFiles returns null when the path is not a readable directory. The item is then
            // handed on in onPostExecute without being marked finished.
            if (filesInDirectory == null) {
                TransferLog.e("Cannot list " + mContentInfo.getExtractionInfo().getPath());
                return false;
            }

            for (File file : filesInDirectory) {
                // Checked between entries, so after cancel(true) the task stops before the next
                // entry rather than mid-file.
                if (isCancelled()) {
                    return false;
                }
                try {
                    copyFilesRecursive(file);
                } catch (IOException e) {
                    TransferLog.e(e.getMessage());
                    return false;
                } catch (InvalidEncryptionKeyException e) {
                    TransferLog.e(e.getMessage());
                    IddManager.sendErrorEvent(
                            IddManager.createErrorMessageWithContentInfo(
                                mContentInfo.getContentType(),
                                IddConstants.ErrorTypes.RECEIVER_SECRETKEYSPEC_ERROR));
                    return false;
                }
            }
            long endTime = System.currentTimeMillis();

            double transferTime = ((double) (endTime - startTime)) / 1000; // in seconds
            // The long division happens before conversion to double, so the size is truncated to
            // whole MB: 5,500,000 bytes gives 5.0.
            double totalSize = mContentInfo.getTotalFileSize() / (1024 * 1024); // in MB

            TransferLog.d("backup of " + mContentInfo.getContentType() + ": time: " + transferTime
                    + ", size: " + totalSize + ", speed " + totalSize / transferTime + "MB/s");
            return true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task skips onPostExecute, so this still reports the item as handled and
            // keeps both lists consistent.
            onContentTransferHandled(mContentInfo);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Only a complete copy creates the media object and marks the item finished. A failed
            // copy is still handed on so the restore continues with the next item.
            if (success) {
                TransferredContent.INSTANCE.createMediaObject(mContext,
                        mContentInfo.getContentType());
                mContentInfo.markContentAsFinished();
            }
            onContentTransferHandled(mContentInfo);
        }

        private void copyFilesRecursive(File directory) throws IOException,
                InvalidEncryptionKeyException {
            File[] filesInDirectory = directory.listFiles();
            if (filesInDirectory == null) {
                // Throwing here aborts the whole item in doInBackground rather than skipping just
                // this directory.
                throw new IOException("Cannot list " + directory.getAbsolutePath());
            }

            for (File fileInDirectory : filesInDirectory) {
                if (isCancelled()) {
                    // Returns from this level only. Enclosing levels check again before their next
                    // entry, and doInBackground checks before its next top-level entry.
                    return;
                }
                if (fileInDirectory.isDirectory()) {
                    copyFilesRecursive(fileInDirectory);
                } else {
                    String sdCardPath = fileInDirectory.getAbsolutePath();
                    // Removing the SD card directory path leaves the path beneath it. For
                    // directory /sdcard/backup/Pictures and file
                    // /sdcard/backup/Pictures/DCIM/a.jpg, the destination is /DCIM/a.jpg.
                    File destinationFile = new File(sdCardPath.replaceAll(mSdCardMediaDirPath, ""));

                    FileCopierWithProgress fileCopier = new FileCopierWithProgress(fileInDirectory,
                            destinationFile, mProgressListener, mContentInfo);

                    // Either exception thrown here propagates out of the recursion and ends the
                    // whole item in doInBackground.
                    fileCopier.decryptAndCopy();
                }
            }
        }
    }

}
