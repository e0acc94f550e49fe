/*
 * Backs up selected content to the SD card one item at a time on a background CopyTask. For each
 * item not yet extracted, it starts the SD card extraction service for that content type and
 * blocks on a latch until the EXTRACTION_DONE state arrives through onStateChanged. It then copies
 * the item's files through CryptoFileTask into the app's temp or category folders. Progress flows
 * through SdCardBackupProgressListener to the transfer listener, and every state change is
 * forwarded to the restore-listener callback. currentContent and the latch are shared between the
 * worker thread and the extraction callbacks. A manifest of the items that succeeded is written at
 * the end.
 */
package com.velnenor.xperiatransfermobile.content.sender.sdcard;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentController.ContentRestoreListener;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentObservers.ContentEvent;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.cloud.CloudStatusListener;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.sdcard.SdCardTransferListener;
import com.velnenor.xperiatransfermobile.content.sender.extraction.sdcard.SdCardExtractionController;
import com.velnenor.xperiatransfermobile.util.ContentCallback;
import com.velnenor.xperiatransfermobile.util.CryptoFileTask;
import com.velnenor.xperiatransfermobile.util.ManifestJsonWriter;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.TransferQueue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * This class manages the backup of all the collected content.
 */
public class SdCardBackupController
        implements CloudStatusListener, ContentRestoreListener {

    private TransferApplication application;
    private ContentRestoreListener callback;
    /**
     * Package-private so SdCardBackupProgressListener reads it at each progress event; it may be
     * null after clearListener.
     */
    SdCardTransferListener listener;

    private SdCardExtractionController extractionController;
    /**
     * Created fresh for each extraction with a count of one, and counted down once by
     * EXTRACTION_DONE to release the waiting CopyTask.
     */
    private CountDownLatch extractionLatch;
    private ContentCallback progressListener;
    private ContentObservers contentStore;
    private CopyTask copyTask;
    /**
     * The item CopyTask is working on; onStateChanged and each CryptoFileTask measure progress
     * against it.
     */
    private ContentItem currentContent;

    public SdCardBackupController(TransferApplication application) {
        this.application = application;
    }

    public void setCallback(ContentRestoreListener callback) {
        this.callback = callback;
    }

    public void startBackup() {
        progressListener = createProgressListener();
        // Runs on the thread-pool executor, so the blocking waits inside the task don't hold up
        // other AsyncTasks on the serial executor.
        copyTask = new CopyTask();
        copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelBackup() {
        if (copyTask != null) {
            // cancel(true) interrupts the worker, which ends a pending extractionLatch.await with
            // InterruptedException, and it also keeps onPostExecute from running.
            copyTask.cancel(true);
        }
        if (extractionController != null) {
            extractionController.setListener(null);
            extractionController.cancelExtraction(application.getApplicationContext());
        }
    }

    public void setListener(SdCardTransferListener progressListener) {
        this.listener = progressListener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public void forwardContent(ContentItem content) {
        // Skipped when no listener is set, for example after clearListener.
        if (listener != null) {
            listener.onItemDone(content);
        }
    }

    @Override
    public void onStateChanged(TransferStatus state, Object object) {

        // Every state is forwarded, even one with a null object, before the null check below.
        if (callback != null) {
            callback.onStateChanged(state, object);
        }

        if (object == null) {
            return;
        }

        switch (state) {
            case EXTRACTION_IN_PROGRESS:
                // Overwrites the reported item's total with currentContent's, so progress shown
                // during extraction is measured against the item's pre-extraction size.
                ContentItem item = (ContentItem) object;
                item.setSizeTotal(currentContent.getSizeTotal());
                progressListener.onItemProcessed(item);
                break;
            case EXTRACTION_DONE:
                ContentItem done = (ContentItem) object;
                long originalTotal = currentContent.getSizeTotal();
                // Scale is the extracted size over the pre-extraction total: 50 MB extracted from
                // a 200 MB item gives 0.25. copyFrom overwrites the total, so the 200 MB is
                // restored afterwards.
                double progressRatio = (double) done.getSizeTotal() / (double) originalTotal;
                currentContent.copyFrom(done);
                currentContent.setScale(progressRatio);
                currentContent.setSizeTotal(originalTotal);
                application.getContentStore().addItem(ContentEvent.EXTRACTION, currentContent);
                // Stops the extraction service before releasing the worker, which starts a new
                // controller for the next item.
                extractionController.stopExtraction(application.getApplicationContext());
                extractionLatch.countDown();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFinished() {
        // Runs when the task is removed, either through this controller's cloud callback or
        // through SdCardBackupService.onTaskRemoved. It drops the SD card notification, flags
        // AppEncryption as cancelled, cancels the backup and broadcasts ON_TASK_REMOVED.
        NotificationHandler notificationHandler = NotificationHandler.
                getInstance(application.getApplicationContext());
        notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_SD_CARD_TRANSFER);
        AppEncryption.setIsCancelled(true);
        cancelBackup();
        Intent intent = new Intent();
        intent.setAction("ON_TASK_REMOVED");
        application.getApplicationContext().sendBroadcast(intent);
    }

    private LinkedList<ContentItem> loadContentList() {
        LinkedList<ContentItem> unsorted = new LinkedList<>();
        contentStore = application.getContentStore();
        for (ContentItem item : contentStore.getItems(ContentEvent.EXTRACTION)) {
            if (item.isSelectedAndMatching()) {
                // push adds at the head, so unsorted holds the matching items in reverse store
                // order until TransferQueue reorders them.
                unsorted.push(item);
            }
        }
        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().trackContentItems(unsorted);
        }
        // The queue initialises every item and moves application data to the front, so that
        // content is copied first.
        return (LinkedList<ContentItem>) new TransferQueue(unsorted)
                .initAll(application)
                .moveToFront(ContentType2.APPLICATION_DATA)
                .getItems();
    }

    private void extractAndWait(ContentItem item) throws InterruptedException {
        // Each item gets its own controller and latch; the content type id becomes the contentId
        // extra that SdCardExtractionService reads.
        extractionLatch = new CountDownLatch(1);
        extractionController = new SdCardExtractionController();
        extractionController.setListener(this);
        extractionController.setCloudCallback(this);
        extractionController.startExtractionForContent(application.getApplicationContext(),
                item.getContentType().getTypeId());
        // Blocks the CopyTask thread until EXTRACTION_DONE counts the latch down or cancel(true)
        // interrupts the thread.
        extractionLatch.await();
    }

    private ContentCallback createProgressListener() {
        return new SdCardBackupProgressListener(this);
    }

    private class CopyTask extends AsyncTask<Void, Void, Void> {

        protected Void copyContent(Void... ignored) {
            // Positive Android thread priorities sit below the default, so copying gives way to
            // the UI and other default-priority threads.
            android.os.Process.setThreadPriority(9);
            boolean manifestCreated = false;
            LinkedList<ContentItem> list = loadContentList();
            List<ContentItem> successList = new ArrayList<>();
            for (ContentItem item : list) {
                // A cancel seen before an item fails that item and returns at once, leaving later
                // items unreported and no manifest written.
                if (isCancelled()) {
                    listener.onItemFailed(item);
                    return null;
                }

                // Set before extraction and copying, because onStateChanged and CryptoFileTask
                // read it for this item.
                currentContent = item;

                if (!item.isExtractionDone()) {
                    try {
                        extractAndWait(item);
                    } catch (InterruptedException e) {
                        listener.onItemFailed(item);
                        TransferLogger.error("Interrupted during waiting for extraction to "
                                + "be done for: " + item.getContentType());
                        continue;
                    }
                }

                try {
                    copyItem(item, application.getApplicationContext());
                } catch (IOException e) {
                    listener.onItemFailed(item);
                    TransferLogger.error("Error copying content " + item.getContentType());
                    continue;
                }
                // Checked again because a copy cut short by cancel, such as media stopping between
                // files, returns normally.
                if (isCancelled()) {
                    listener.onItemFailed(item);
                    return null;
                }
                item.markFinished();
                successList.add(item);
                contentStore.addItem(ContentEvent.EXTRACTION, item);
                manifestCreated = true;
            }
            // The manifest, which lists only successList, and the encryption metadata are written
            // only when at least one item was copied.
            if (manifestCreated) {
                ManifestJsonWriter.writeSdCardManifest(successList, application
                        .getApplicationContext());
                ManifestJsonWriter.writeEncryptionMetaData(application.getApplicationContext());
            }
            return null;
        }

        protected void onCopyFinished(Void nothing) {
            // Runs on the main thread only when the task was not cancelled, since AsyncTask calls
            // onCancelled instead in that case.
            super.onPostExecute(nothing);
            listener.cancel();
            contentStore.clearType(ContentEvent.TRANSFER);
        }

        @Override
        protected final Void doInBackground(Void... nothing) {
            return copyContent(nothing);
        }

        @Override
        protected final void onPostExecute(Void nothing) {
            onCopyFinished(nothing);
        }

        private void copyItem(ContentItem cr, Context context)
                throws IOException {
            // Goes through onStateChanged, which forwards TRANSFER_IN_PROGRESS to the callback and
            // matches no case in its switch.
            onStateChanged(TransferStatus.TRANSFER_IN_PROGRESS, cr);
            File appFolder = StorageFileUtils.getAppTempDirectory(context);
            // Transfer for sdcard
            switch (cr.getContentType()) {
                // Nothing is copied for application data; progress is only simulated.
                case APPLICATION_DATA:
                    simulateProgress(cr);
                    break;
                case CALENDAR:
                case CALL_LOG:
                case ALARMS:
                case CONTACTS:
                case SETTINGS:
                case EMAIL_ACCOUNTS:
                case WIFI_NETWORKS:
                    // Single-file types copy their first path into the app temp folder under the
                    // same file name, which also becomes the label.
                    File src = new File(cr.getStats().getFirstPath());
                    cr.getStats().setLabel(src.getName());
                    File dst = new File(appFolder, src.getName());
                    try {
                        new CryptoFileTask(src, dst, progressListener, currentContent)
                                .copyFile(context);
                    } catch (IOException ioe) {
                        // The partly copied file is deleted so no truncated copy remains;
                        // rethrowing fails the item.
                        StorageFileUtils.deleteFileAt(context, dst.getPath());
                        throw ioe;
                    }
                    break;
                case HOME_SCREEN_LAYOUT:
                case CONVERSATIONS:
                    File mainSrc = new File(cr.getStats().getFirstPath());
                    cr.getStats().setLabel(mainSrc.getName());
                    File mainDst = new File(appFolder, mainSrc.getName());
                    try {
                        new CryptoFileTask(mainSrc, mainDst, progressListener, currentContent)
                                .copyFile(context);
                    } catch (IOException ioe) {
                        StorageFileUtils.deleteFileAt(context, mainDst.getPath());
                        throw ioe;
                    }
                    // Some content types carry a second file that is backed up alongside
                    if (cr.hasSource()) {
                        File secondarySrc = new File(cr.getSourceType().getFirstPath());
                        cr.getSourceType().setLabel(secondarySrc.getName());
                        File secondaryDst = new File(appFolder, secondarySrc.getName());
                        try {
                            new CryptoFileTask(secondarySrc, secondaryDst, progressListener,
                                    currentContent).copyFile(context);
                        } catch (IOException ioe) {
                            StorageFileUtils.deleteFileAt(context, secondaryDst.getPath());
                            throw ioe;
                        }
                    }
                    break;
                case PHOTOS:
                case VIDEO:
                case MUSIC:
                case DOCUMENTS:
                    long start = System.currentTimeMillis();
                    File outputFile = StorageFileUtils.getContextCategoryFile(context,
                            cr.getContentType());
                    for (String element : cr.getStats().getPaths()) {
                        // Cancel stops between files and returns normally; the caller then
                        // reports this item as failed.
                        if (isCancelled()) {
                            break;
                        }
                        File srcMedia = new File(element);
                        // The source's absolute path is appended under the category folder, so
                        // /storage/a/b.jpg lands at storage/a/b.jpg inside it and the folder tree
                        // is kept.
                        File dstMedia = new File(outputFile, srcMedia.getAbsolutePath());
                        // An IOException from any media file propagates straight out of copyItem
                        // and fails the whole item.
                        new CryptoFileTask(srcMedia, dstMedia, progressListener, currentContent)
                                .encrypt(context);
                    }
                    double time = (double) (System.currentTimeMillis() - start) / 1000;
                    // The division is integral, so size is in whole megabytes: 1,572,864 bytes
                    // logs as 1.0.
                    double size = (currentContent.getSizeTotal() / (1024 * 1024));
                    TransferLogger.debug("backup of "
                            + currentContent.getContentType() + ": time: "
                            + time + ", size: " + size + ", speed " + (size / time) + "MB/s");
                    break;
                // Any other content type copies nothing and returns normally, so the caller marks
                // it finished.
                default:
                    break;
            }
        }

        private void simulateProgress(ContentItem item) {
            long size = item.getSizeTotal();
            double scale = item.getScale();
            // Splits the scaled size into 200 equal steps: 200 MiB at scale 0.25 adds 262,144
            // bytes per step and reaches 50 MiB after about 10 seconds.
            final long cycleProgress = (long) (size * scale / 200);
            for (int progress = 0; progress < 200; progress++) {
                item.addTransferredBytes(cycleProgress);
                progressListener.onItemProcessed(item);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns without calling forwardContent, so
                    // no onItemDone is sent for this item.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            forwardContent(item);
        }
    }
}
