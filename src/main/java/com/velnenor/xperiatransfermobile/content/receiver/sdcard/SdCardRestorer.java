/*
 * Restores the selected content items from SD card storage, one item at a time. start queues the
 * selected items, sets up a ContentImportManager with the current key and starts the first item.
 * Media and document items are decrypted and copied by SdCardCopyTask. Other items get timed
 * progress from TransferDoneTask and are then imported by the manager, whose callbacks land here.
 * unfinished empties once every item has passed its copy stage, and pending empties once every
 * item is finished or has failed.
 */
package com.velnenor.xperiatransfermobile.content.receiver.sdcard;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.libxtadditionals.util.InvalidEncryptionKeyException;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentCache;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.TransferView;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.crypto.KeyManager2;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ContentImportManager;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.content.sdcard.SdCardTransferListener;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.AppHelper;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ContentCallback;
import com.velnenor.xperiatransfermobile.util.CryptoFileTask;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.TransferQueue;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Class that handles restoring content from the SD card.
 */
public class SdCardRestorer implements ImportListener {
    private LinkedList<ContentItem> queue = new LinkedList<ContentItem>();
    SdCardTransferListener serviceCallback;
    private ContentCallback callback;
    private ContentObservers history;
    private Context context;
    private ContentImportManager importer;
    /**
     * This flag is checked only in startItem, so cancelling stops new items but does not stop work
     * already started.
     */
    private boolean cancelled;
    private SdCardCopyTask currentCopyTask;
    /**
     * Items not yet recorded in history. When this list empties, marked apps are restarted and
     * serviceCallback is handed to the progress tracker.
     */
    private List<ContentItem> pending;
    /**
     * Items not yet past their copy or transfer stage. When this list empties,
     * onAllItemsTransferred fires.
     */
    private List<ContentItem> unfinished;

    public SdCardRestorer(TransferApplication context, SdCardTransferListener sdCardRestoreService) {
        this.context = context;
        this.history = context.getContentStore();
        serviceCallback = sdCardRestoreService;
        callback = createCallback();
    }

    /**
     * At least one selected item is needed, because pop on an empty LinkedList throws
     * NoSuchElementException. The importer must exist before the first item, because removeItem
     * hands non-media items to it.
     */
    public void start() {
        collectItems();
        setupImporter();
        startItem(queue.pop());
    }

    public void cancel() {
        cancelled = true;

        if (importer != null) {
            importer.cancelImports();
        }

        if (currentCopyTask != null) {
            // Passing true interrupts the copy thread. The task's onCancelled still calls
            // removeItem, so the item's bookkeeping completes.
            currentCopyTask.cancel(true);
        }
    }

    @Override
    public void onImportDone(ContentItem item) {
        // Only a successful import marks the item finished. A failed import also goes through
        // onItemFinished, so later items still start.
        AppHelper.forceStopForItem(item);
        item.markFinished();
        onItemFinished(item);
    }

    @Override
    public void onImportFailed(ContentItem item) {
        AppHelper.restartMarkedApps(context);
        onItemFinished(item);
    }

    @Override
    public void onImportCanceled() {
        AppHelper.restartMarkedApps(context);
        serviceCallback.onImportCanceled();
    }

    @Override
    public void onRestoreProgressChanged() {
        serviceCallback.onRestoreProgressChanged();
    }

    private void setupImporter() {
        AppEncryption appEncryption = new AppEncryption(KeyManager2.getKey());
        importer = new ContentImportManager(context, appEncryption);
        importer.addListener(this);
        importer.markPendingContents(queue.toArray(new TransferView[queue.size()]));
    }

    /**
     * Collect all selected content items in order restores them from a target storage.
     */
    private void collectItems() {

        // push adds each item at the head, so selected items enter the queue in reverse order
        // before TransferQueue reorders them.
        for (ContentItem item : ((TransferApplication) context).getContentStore().getItems(ContentObservers.ContentEvent.TRANSFER)) {
            if (item.isSelectedAndMatching()) {
                queue.push(item);
            }
        }

        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().trackContentItems(queue);
        }

        queue = (LinkedList<ContentItem>) new TransferQueue(queue)
                .initAll(context)
                .moveToBack(ContentType2.SETTINGS)
                .moveToBack(ContentType2.WIFI_NETWORKS)
                .getItems();

        // Both lists start from the same queue but shrink at different moments: unfinished in
        // removeItem, pending in onItemFinished.
        pending = new ArrayList<ContentItem>(queue);
        unfinished = new ArrayList<ContentItem>(queue);
        updateFlags(context, queue);
    }

    /**
     * Update received content type flags
     *
     * @param context
     * @param queue   selected content items for transferring
     */
    private void updateFlags(Context context, LinkedList<ContentItem> queue) {
        // For example, items with type ids 0 and 6 give 2 | 1 = 3. Unlisted ids add no bit, and
        // repeated ids set the same bit again.
        int flag = 0;
        for (ContentItem item : queue) {
            // Each listed type id sets its own bit in the stored state
            switch (item.getContentType().getTypeId()) {
            case 0:
                flag |= 2;
                break;
            case 1:
                flag |= 4;
                break;
            case 6:
                flag |= 1;
                break;
            case 7:
                flag |= 8;
                break;
            case 15:
                flag |= 0x10;
                break;
            default:
                break;
            }
        }
        AppPreferences.setSelectedForTransferState(context, flag);
    }

    private ContentCallback createCallback() {
        return new SdCardRestoreCallback(this);
    }

    public void removeItem(ContentItem item) {
        // Media and documents are complete once copied, so they finish here. Other types finish
        // only through the importer's onImportDone or onImportFailed.
        boolean directImport = item.getContentType().isMedia() || item.getContentType().isDocuments();

        unfinished.remove(item);

        // This check runs before the item finishes, so onAllItemsTransferred can fire while the
        // last import is still running.
        if (unfinished.isEmpty()) {
            serviceCallback.onAllItemsTransferred();
        }

        if (directImport) {
            onItemFinished(item);
            StorageFileUtils.runAsyncCleanup(context);
        } else {
            importer.importContent(item);
        }
    }

    private void onItemFinished(ContentItem item) {
        history.addItem(ContentObservers.ContentEvent.TRANSFER, item);
        pending.remove(item);

        // If items are still pending but the queue is empty, nothing starts here and the
        // outstanding imports finish on their own.
        if (pending.isEmpty()) {
            AppHelper.restartMarkedApps(context);
            TransferProgressTracker.getInstance().setRestoreCallback(serviceCallback);
        } else if (!queue.isEmpty()) {
            startItem(queue.pop());
        }
    }

    private void startItem(ContentItem item) {
        if (cancelled) {
            TransferLogger.debug("Restore is cancelled");
            return;
        }

        boolean directImport = item.getContentType().isMedia() || item.getContentType().isDocuments();

        if (directImport) {
            currentCopyTask = new SdCardCopyTask(item);
            currentCopyTask.execute();
        } else {
            new TransferDoneTask(item).execute();
        }
    }

    /**
     * AsyncTask class to handle copying the items in background.
     */
    private class SdCardCopyTask extends AsyncTask<Void, Void, Boolean> {

        ContentItem item;
        final String basePath;

        public SdCardCopyTask(ContentItem item) {
            this.item = item;
            // The first stored path is both the root that gets walked and the prefix removed to
            // form each destination path.
            this.basePath = item.getStats().getFirstPath();
        }

        @Override
        protected Boolean doInBackground(Void... values) {
            long start = System.currentTimeMillis();
            File root = new File(item.getStats().getFirstPath());

            File[] files = root.listFiles();
            if (files == null) {
                TransferLogger.error("Cannot list " + root.getAbsolutePath());
                return false;
            }
            for (File f : files) {
                if (isCancelled()) {
                    return false;
                }

                try {
                    copyTree(f);
                } catch (IOException e) {
                    TransferLogger.error(e.getMessage());
                    return false;
                } catch (InvalidEncryptionKeyException e) {
                    TransferLogger.error(e.getMessage());
                    IddReporter.reportError(
                            IddReporter.formatSecretKeyError(item.getContentType(), IddEventKeys.SecretKeyError.RECEIVER_SECRETKEYSPEC_ERROR)
                    );
                    return false;
                }
            }
            // Duration is in seconds and size is in units of 1048576 bytes. A 52428800-byte item
            // copied in 10 s logs size 50.0 and speed 5.0.
            double duration = (double) (System.currentTimeMillis() - start) / 1000;
            double sizeMB = (double) item.getSizeTotal() / 1048576;
            TransferLogger.debug("backup of " + item.getContentType() + ": time: " + duration + ", size: " + sizeMB + ", speed " + sizeMB / duration + "MB/s");
            return true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            removeItem(item);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finish(result);
        }

        /**
         * A false result skips markFinished, but removeItem still runs, so the restore moves past
         * this item.
         */
        protected void finish(Boolean result) {
            if (result) {
                ContentCache.INSTANCE.startLoading(context, item.getContentType());
                item.markFinished();
            }

            removeItem(item);
        }

        private void copyTree(final File dir) throws IOException {
            File[] files = dir.listFiles();
            if (files == null) {
                throw new IOException("Cannot list " + dir.getAbsolutePath());
            }
            for (File f : files) {
                if (isCancelled()) {
                    return;
                }
                if (f.isDirectory()) {
                    copyTree(f);
                } else {
                    // Removing the base path from the absolute path gives the destination. For
                    // example, base /a/b and file /a/b/DCIM/x.jpg give /DCIM/x.jpg.
                    File dest = new File(f.getAbsolutePath().replaceAll(basePath, ""));
                    CryptoFileTask cryptoFileTask = new CryptoFileTask(f, dest, callback, item);
                    cryptoFileTask.decrypt();
                }
            }
        }
    }

    /**
     * AsyncTask to handle the finished copy operation of a content item.
     */
    private class TransferDoneTask extends AsyncTask<Void, Void, Void> {

        ContentItem item;

        public TransferDoneTask(ContentItem item) {
            this.item = item;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These items have nothing to copy, so this task only marks them transferred and feeds
            // progress updates.
            item.setState(ContentItem.ItemState.TRANSFER_DONE);
            item.setScale(1.0);

            // Items under 1048576 bytes jump straight to full size with a single progress update.
            if (item.getSizeTotal() < 1024 * 1024) {
                item.setTransferredBytes(item.getSizeTotal());
                publishProgress();
            } else {
                // Spread the progress of larger items over fixed steps
                int steps = 200;
                // For example, 10485760 bytes gives a step of 52428, and 200 steps add 10485600
                // bytes. The 50 ms sleeps make the loop last at least 10 seconds.
                long step = item.getSizeTotal() / steps;
                for (int t = 0; t < steps; t++) {
                    item.addTransferredBytes(step);
                    publishProgress();

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            onTransferDone(result);
        }

        protected void updateProgress(Void... values) {
            callback.onItemProcessed(item);
        }

        protected void onTransferDone(Void result) {
            // removeItem passes the item to the importer, and the next queued item starts here
            // without waiting for that import.
            removeItem(item);

            if (!queue.isEmpty()) {
                startItem(queue.pop());
            }
        }
    }
}
