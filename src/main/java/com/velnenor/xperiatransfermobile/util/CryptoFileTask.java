package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Pair;

import com.velnenor.xperiatransfermobile.content.ContentCache;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.crypto.KeyManager2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Copies, encrypts or decrypts a file while reporting its progress. When encrypting, the size and
 * CRC of the source file are appended to the target file name so that partial restores can be
 * resolved.
 */
public class CryptoFileTask {
    ContentCallback callback;
    ContentItem content;
    long totalSize;
    long lastSize;
    Handler workerHandler;
    private HandlerThread sizeThread;
    private File outputFile;
    private Handler mainHandler;
    private Runnable sizeUpdateTask;
    private Runnable sizeCheckTask;
    private File inputFile;

    public CryptoFileTask(File inputFilePath, File outputFilePath, ContentCallback callback,
            ContentItem content) {
        this(outputFilePath, callback, content);
        inputFile = inputFilePath;
        totalSize = inputFilePath.length();
    }

    /**
     * @param outputFilePath The file path (note: not the ID)
     * @param callback The {@link com.velnenor.xperiatransfermobile.util.ContentCallback}
     * @param content The {@link ContentItem} involved in this save
     */
    public CryptoFileTask(File outputFilePath, ContentCallback callback, ContentItem content) {
        this(callback, content);
        outputFile = outputFilePath;
    }

    /**
     * Base constructor
     *
     * @param callback The {@link ContentCallback}
     * @param content The {@link ContentItem} involved in this save
     */
    public CryptoFileTask(ContentCallback callback, ContentItem content) {
        this.callback = callback;
        this.content = content;
        totalSize = content.getStats().getTotalSize();
    }

    private void stopCallbacks() {
        if (workerHandler != null) {
            workerHandler.removeCallbacks(sizeCheckTask);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacks(sizeUpdateTask);
        }
    }

    /**
     * Copies the input file to the output path without encryption
     *
     * @param context The {@link Context}
     * @throws IOException If an {@link java.io.IOException} occurred during the copy
     */
    public void copyFile(Context context) throws IOException {
        startThread();
        try {
            StorageFileUtils.copyFileToDocument(context, inputFile.getPath(), outputFile.getPath());
        } catch (IOException e) {
            stopCallbacks();
            quitThread();
            throw e;
        }
        finish();
    }

    /**
     * Encrypts the input file into the output path
     *
     * @param context The {@link Context}
     * @throws IOException If an {@link java.io.IOException} occurred during the encryption
     */
    public void encrypt(Context context) throws IOException {
        startThread();
        try {
            // dump the CRC/size into the filename so we can verify integrity on resumption
            String crcSuffix = String.format(".size%d.crc%d", inputFile.length(),
                    StorageFileUtils.getFileCrc(inputFile));
            outputFile = new File(outputFile.getAbsolutePath() + crcSuffix);
            AppEncryption.setIsCancelled(false);
            try (FileInputStream source = new FileInputStream(inputFile)) {
                AppEncryption.encrypt(source,
                        StorageFileUtils.openFileOutput(context, outputFile.getPath()),
                        KeyManager2.getKey());
            }
        } catch (IOException e) {
            stopCallbacks();
            quitThread();
            throw e;
        }
        finish();
    }

    /**
     * Decrypts the source into a {@link java.io.File}
     *
     * @throws IOException If an {@link java.io.IOException} occurred during the decryption
     */
    public void decrypt() throws IOException {
        resumePartial();
        startThread();
        AppEncryption.setIsCancelled(false);
        try {
            AppEncryption.decrypt(inputFile, outputFile, KeyManager2.getKey());
        } catch (IOException e) {
            stopCallbacks();
            quitThread();
            throw e;
        }
        finish();
    }

    /**
     * Track write progress, updates the UI if necessary
     */
    final synchronized void reportProgress() {
        if (outputFile.exists()) {
            long currentSize = outputFile.length();
            if (currentSize > lastSize) {
                content.addTransferredBytes(currentSize - lastSize);
                mainHandler.post(sizeUpdateTask);
                lastSize = currentSize;
            }
        }
    }

    private void startThread() {
        sizeThread = new HandlerThread("CheckFileSizeThread", Process.THREAD_PRIORITY_BACKGROUND);
        sizeThread.start();
        workerHandler = new Handler(sizeThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        sizeCheckTask = new PollRunnable(this);
        sizeUpdateTask = new RefreshRunnable(this);
        workerHandler.post(sizeCheckTask);
    }

    private void finish() {
        stopCallbacks();
        quitThread();
        synchronized (this) {
            content.addTransferredBytes(totalSize - lastSize);
            lastSize = totalSize;
        }
        callback.onItemProcessed(content);
    }

    private void quitThread() {
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            sizeThread.quitSafely();
        } else {
            sizeThread.quit();
        }
    }

    /**
     * Resolves the output file of a partial restore from the size and CRC in its name
     */
    private void resumePartial() {
        File directory = StorageFileUtils.getCategoryDirectory(content.getContentType());
        StorageFileUtils.ensureDirectory(directory);
        String path = outputFile.getAbsolutePath();
        // first get the restore file size and CRC
        if (path.matches(".+\\.size\\d+\\.crc\\d+")) {
            int sizeIndex = path.lastIndexOf(".size"), crcIndex = path.lastIndexOf(".crc");
            long size = Long.valueOf(path.substring(sizeIndex + StorageFileUtils.SIZE_LENGTH, crcIndex));
            long crc = Long.valueOf(path.substring(crcIndex + StorageFileUtils.CRC_LENGTH));
            // it is a partial restore, so get the original filename without the metadata
            String originalFileName = path.substring(0, sizeIndex);
            // resolve the restore directory and the unique file in it
            Pair<File, Boolean> result = resolveFile(originalFileName, directory, size, crc);
            outputFile = result.first;
            // record the resolved file in the content cache if needed
            if (!result.second) {
                ContentCache.INSTANCE.insertFile(content.getContentType(), outputFile.getAbsolutePath());
            }
        }
    }

    private Pair<File, Boolean> resolveFile(String path, File defaultRestore, long size, long crc) {
        File file = new File(path);
        return StorageFileUtils.resolveUniqueFile(
                StorageFileUtils.resolveRestoreDirectory(file.getAbsolutePath(), file.getName(),
                        defaultRestore, content.getContentType()), file.getName(), size, crc);
    }
}
