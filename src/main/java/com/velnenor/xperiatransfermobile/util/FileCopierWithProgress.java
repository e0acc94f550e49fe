/*
 * Copies, encrypts or decrypts one file on the calling thread while a background HandlerThread
 * polls the destination's length every 50 ms and reports growth to a listener on the main thread.
 * Each public operation starts the poller through initHandlers and runs the blocking copy. On
 * success it calls onTransferComplete, which stops the poller, waits for its thread and credits
 * the remaining bytes. On IOException it only removes callbacks, stops the thread and rethrows.
 * Progress goes into the shared ContentInformation, and mBytesTransferred remembers the last
 * polled length so only the growth is added.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.TransferredContent;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.encryption.EncryptionTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Class that copies file with updates regarding its progress via handler (asynchronous task)
 */
public class FileCopierWithProgress {

    /**
     * Delay in milliseconds between polls of the destination file's size.
     */
    private static final int REPEAT_TIME = 50;

    private File mSource;
    private File mDestination;
    FileProgressListener mListener;
    ContentInformation mContentInformation;
    Handler mHandler;
    private Handler mMainHandler;
    private Runnable mRunnable;
    private Runnable mMainRunnable;


    /**
     * Size the poller aims for: it stops reposting once mBytesTransferred reaches it, and
     * onTransferComplete credits whatever is still missing from it.
     */
    long mTotalSize;
    /**
     * Destination length seen at the last poll; it is written on the poller thread and read after
     * the join in onTransferComplete.
     */
    long mBytesTransferred;
    private HandlerThread mCheckFileSizeThread;

    /**
     * Constructor
     *
     * @param listener    - an instance of a class which implements FileProgressListener..
     */
    public FileCopierWithProgress(@NonNull FileProgressListener listener,
                                  @NonNull ContentInformation contentInformation) {
        mListener = listener;
        mContentInformation = contentInformation;
        // The total starts as the size recorded in the extraction info; the source-taking
        // constructor overwrites it with the source file's length.
        mTotalSize = mContentInformation.getExtractionInfo().getFileSize();
    }


    /**
     * Constructor
     *
     * @param destination - File object from which destination path is extracted.
     * @param listener    - an instance of a class which implements FileProgressListener..
     */
    public FileCopierWithProgress(@NonNull File destination, @NonNull FileProgressListener listener,
                                  @NonNull ContentInformation contentInformation) {
        this(listener, contentInformation);
        mDestination = destination;
    }

    /**
     * Constructor
     *
     * @param source      - File object from which source path is extracted.
     * @param destination - File object from which destination path is extracted.
     * @param listener    - an instance of a class which implements FileProgressListener..
     */
    public FileCopierWithProgress(@NonNull File source, @NonNull File destination, @NonNull FileProgressListener listener,
                                  @NonNull ContentInformation contentInformation) {
        this(destination, listener, contentInformation);
        mSource = source;
        // This runs after the chained constructors, so the real source length replaces the
        // extraction-info size.
        mTotalSize = mSource.length();
    }


    /**
     * Copies file without encrypting it then updates the progress.
     *
     * @param context - Context that requests the operation.
     * @throws IOException
     */
    public void copyFile(Context context) throws IOException {
        initHandlers();
        try {
            // Blocks the calling thread while the poller reads mDestination's growing length.
            FileUtil.copyFile(context, mSource.getPath(), mDestination.getPath());
        } catch (IOException e) {
            removeTransferProgressListener();
            stopCheckingFileSizeThread();
            throw e;
        }
        onTransferComplete();

    }

    /**
     * Encrypts file while copying and transfering it. Ads information about source
     * file size and checksum to its name and then updates the progress.
     *
     * @param context - Context that requests the operation.
     * @throws IOException
     */
    public void encryptAndCopy(Context context) throws IOException {
        initHandlers();

        // Appends the plain source's size and CRC: a 2048-byte file with CRC 12345 gets
        // ".size2048.crc12345", which checkIfFileIsUnique parses back when decrypting.
        String nameAddon = String.format(".size%d.crc%d", mSource.length(),
                FileUtil.calculateFileCrc(mSource));
        mDestination = new File(mDestination.getAbsolutePath() + nameAddon);
        // Clears Encryption's class-wide cancel flag before this run starts.
        Encryption.setIsCancelled(false);
        try {
            FileInputStream sourceStream = new FileInputStream(mSource);
            try {
                Encryption.encrypt(sourceStream,
                        FileUtil.openFileOutputStream(context, mDestination.getPath()),
                        EncryptionTool.getSDCardEncryptionKey());
            } finally {
                // The source stream is closed even when encryption throws, and the IOException
                // still reaches the outer handler.
                sourceStream.close();
            }
        } catch (IOException e) {
            removeTransferProgressListener();
            stopCheckingFileSizeThread();
            throw e;
        }
        onTransferComplete();

    }

    /**
     * Decrypts file while copying and transfering it
     *
     * @throws IOException
     */
    public void decryptAndCopy() throws IOException {
        // Must run before initHandlers because it may replace mDestination, the file the poller
        // measures.
        checkIfFileIsUnique();

        initHandlers();
        Encryption.setIsCancelled(false);
        try {
            Encryption.decrypt(mSource, mDestination, EncryptionTool.getSDCardEncryptionKey());
        } catch (IOException e) {
            removeTransferProgressListener();
            stopCheckingFileSizeThread();
            throw e;
        }
        onTransferComplete();

    }

    /**
     * Counts only growth. If the last poll saw 1000 bytes and the file now holds 1500, 500 is
     * added to the total processed, the main thread is asked to notify the listener, and 1500
     * becomes the new baseline. A missing or unchanged file adds nothing.
     */
    final void updateFileTransferredSize() {
        if (mDestination.exists()) {
            long totalRead = mDestination.length();
            if (totalRead > mBytesTransferred) {
                mContentInformation.updateTotalBytesProcessed(totalRead - mBytesTransferred);
                mMainHandler.post(mMainRunnable);
                mBytesTransferred = totalRead;
            }
        }
    }

    /**
     * Drops any pending poll and pending listener notification; either handler may still be null
     * if initHandlers never ran.
     */
    private void removeTransferProgressListener() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if (mMainHandler != null) {
            mMainHandler.removeCallbacks(mMainRunnable);
        }
    }

    private void initHandlers() {
        // A new thread is created for each operation, so the poller never runs on the thread doing
        // the copy.
        mCheckFileSizeThread = new HandlerThread("CheckFileSizeThread", Process.THREAD_PRIORITY_BACKGROUND);
        mCheckFileSizeThread.start();
        mHandler = new Handler(mCheckFileSizeThread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());

        mRunnable = new Runnable() {
            @Override
            public void run() {
                updateFileTransferredSize();
                // Reposts itself until the polled length reaches mTotalSize; after that no further
                // polls are queued.
                if (mTotalSize > mBytesTransferred) {
                    mHandler.postDelayed(this, REPEAT_TIME);
                }
            }
        };

        mMainRunnable = new Runnable() {
            @Override
            public void run() {
                mListener.onFileProgressUpdate(mContentInformation);
            }
        };

        mHandler.post(mRunnable);
    }

    private void onTransferComplete() {
        removeTransferProgressListener();
        stopCheckingFileSizeThread();
        try {
            // Waits for the poller thread to end so mBytesTransferred has stopped changing before
            // the remainder is computed.
            mCheckFileSizeThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt status instead of swallowing it.
            Thread.currentThread().interrupt();
        }
        // Credits the gap between the expected size and the last poll: with 4096 expected and 3000
        // already seen, 1096 is added, so this file contributes mTotalSize to the processed total.
        mContentInformation.updateTotalBytesProcessed(mTotalSize - mBytesTransferred);
        // The final notification is made directly on the calling thread, not through the main
        // handler.
        mListener.onFileProgressUpdate(mContentInformation);
    }

    private void stopCheckingFileSizeThread() {
        // quitSafely, available from API 18, lets messages already due finish; older targets fall
        // back to quit, which discards pending ones.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            mCheckFileSizeThread.quitSafely();
        } else {
            mCheckFileSizeThread.quit();
        }
    }

    /**
     * Checks if file is unique when size and checksum information is appended to the file name
     */
    private void checkIfFileIsUnique() {
        // Makes sure the storage folder for this content type exists before a destination inside
        // it is chosen.
        File targetDir = FileUtil.getStorageFolder(mContentInformation.getContentType());
        FileUtil.setupDirectory(targetDir);
        String name;
        String fullFileName = mDestination.getAbsolutePath();

        // Only names ending in the ".sizeN.crcN" suffix written by encryptAndCopy are rewritten;
        // other destinations are kept unchanged.
        if (fullFileName.matches(".+\\.size\\d+\\.crc\\d+")) {
            long size;
            long crc;

            int sizeIndex = fullFileName.lastIndexOf(".size");
            int crcIndex = fullFileName.lastIndexOf(".crc");

            // The size digits lie between the ".size" marker plus FileUtil.SUBINFO_SIZE_LEN and
            // the ".crc" marker. The CRC runs from its marker to the end, and the base name is
            // everything before ".size".
            size = Long.valueOf(fullFileName.substring(sizeIndex + FileUtil.SUBINFO_SIZE_LEN, crcIndex));
            crc = Long.valueOf(fullFileName.substring(crcIndex + FileUtil.SUBINFO_CRC_LEN));
            name = fullFileName.substring(0, sizeIndex);

            Pair<File, Boolean> destPair = getFile(name, targetDir, size, crc);
            mDestination = destPair.first;
            // When the flag returned by FileUtil.uniqueFile is false, the chosen path is recorded
            // as imported content of this type.
            if (!destPair.second) {
                TransferredContent.INSTANCE.insertImportedContent(mContentInformation.getContentType(), mDestination.getAbsolutePath());
            }
        }
    }

    @NonNull
    private Pair<File, Boolean> getFile(@NonNull String name, @Nullable File targetDir, long size, long crc) {
        // Only the base name's absolute path and file name are used to build the media
        // destination.
        File temp = new File(name);
        return FileUtil.uniqueFile(FileUtil.getTrueMediaDestinationPath(temp.getAbsolutePath(), temp.getName(), targetDir, mContentInformation.getContentType())
                , temp.getName(), size, crc);
    }

}
