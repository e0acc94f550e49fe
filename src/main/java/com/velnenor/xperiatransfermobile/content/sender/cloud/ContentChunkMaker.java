package com.velnenor.xperiatransfermobile.content.sender.cloud;

import android.content.Context;
import android.support.annotation.Nullable;

import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.file.FileInformation;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ContentChunkMaker splits content into zip chunks on a worker thread
 * and encrypts the chunked data if encryption is set.
 */
public class ContentChunkMaker {

    public static final String CHUNK_PREFIX = "c";

    /**
     * Chunk prefix to be used on all attachment chunks.
     */
    public static final String ATTACHMENT_CHUNK_PREFIX = "att_" + CHUNK_PREFIX;

    /** Maximum size of a chunk, 25 MB */
    private static final long MAX_CHUNK_SIZE = 1024 * 1024 * 25;

    private static final int BUFFER_SIZE = 8192;

    public static final String FOLDER_SEPARATOR = "---separator---";

    public static final String FORMAT_PART_PATH = ".pt%dof%d";

    private int mChunkCount = 0;

    private int mAttachmentChunkCount = 0;

    private Context mContext;

    ContentInformation mContentInfo;

    LastChunkedPathIndexHolder mIndexHolder = new LastChunkedPathIndexHolder();

    //This is what holds where we were in the last incomplete file when
    //creating multiple chunks (polychunk files!).
    private long mBytesReadOfIncompleteFile = 0;
    //The file part we're at, if we're currently reading polychunkfiles.
    private int mCurrentPolyChunkFilePart = 0;
    //The maximum file part, once the first file part is started this is set.
    //This is so we can set the extra name on the file properly.
    private int mCurrentPolyChunkMaxPart = 0;

    Queue<ChunkMakerResult> mChunks = new ConcurrentLinkedQueue<>();
    Encryption mEncryption;

    volatile boolean mIsWritingChunk = false;

    private final Object mThreadLock = new Object();

    private Thread mChunkThread;

    /**
     * Main controller for when we're chunking files.
     * The files (or, once those are done, the attachments) in the content information
     * are written into a new zip file until the chunk size is reached. A file that
     * doesn't fit is split up over several chunks (polychunks).
     *
     * Every chunk is pushed to mChunks. Each time a new chunk is done we update
     * the ContentInformation so the receivers can read the updated chunks.
     */
    private Runnable generateChunk = new Runnable() {
        @Override
        public void run() {
            String[] paths = mContentInfo.getExtractionInfo().getPaths();
            boolean isAttachment;
            int index = mIndexHolder.getLastChunkedPathIndex(false);
            if (index + 1 >= paths.length) {
                if (!mContentInfo.hasAttachment()
                        || mIndexHolder.getLastChunkedPathIndex(true) + 1 >= mContentInfo.getAttachmentInfo().getPaths().length) {
                    ChunkMakerResult result = new ChunkMakerResult(ChunkMakerResultStatus.NO_MORE_DATA);
                    push(result);
                    return;
                } else {
                    paths = mContentInfo.getAttachmentInfo().getPaths();
                    isAttachment = true;
                }
            } else {
                isAttachment = false;
            }

            ChunkMakerResult result = new ChunkMakerResult(ChunkMakerResultStatus.OK);
            File chunkFile = initChunk(isAttachment);
            FileOutputStream out = null;
            BufferedOutputStream bos = null;
            ZipOutputStream stream = null;
            try {
                out = new FileOutputStream(chunkFile);
                bos = new BufferedOutputStream(out);
                stream = new ZipOutputStream(mEncryption == null ? bos : mEncryption.cipherOutputStream(bos));

                long newTotalRead = 0;
                while (newTotalRead < MAX_CHUNK_SIZE) {
                    if(mIndexHolder.getLastChunkedPathIndex(isAttachment) + 1 < paths.length && result.getStatus() == ChunkMakerResultStatus.OK) {
                        File f = new File(paths[mIndexHolder.increaseLastChunkedPathIndex(isAttachment)]);
                        initFileWriteProperties(f, newTotalRead);
                        newTotalRead = writeFileToChunk(f, stream, newTotalRead, isAttachment, result);
                        if (newTotalRead == -1) {
                            result.setStatus(ChunkMakerResultStatus.ERROR_GENERIC);
                        }
                    } else {
                        break;
                    }
                }

            } catch (FileNotFoundException e) {
                TransferLog.e("Failed to open chunk file.", e);
                result.setStatus(ChunkMakerResultStatus.ERROR_GENERIC);
            } catch (GeneralSecurityException e) {
                TransferLog.e("Failed to open CipherOutputStream.", e);
                result.setStatus(ChunkMakerResultStatus.ERROR_GENERIC);
            } catch (IOException e) {
                TransferLog.e("Failed to create chunk.", e);
                result.setStatus(ChunkMakerResultStatus.ERROR_GENERIC);
            } finally {
                closeStream(stream);
                closeStream(bos);
            }

            FileInformation fileInformation = new FileInformation(chunkFile);
            fileInformation.setFileName(chunkFile.getName() + "-" + mContentInfo.getChecksum());

            result.setChunk(fileInformation);
            result.calculateCompressionRatio();
            push(result);
        }

        /**
         * Pushes the given chunk to all chunk lists.
         *
         * @param result the ChunkMakerResult to push
         */
        private void push(ChunkMakerResult result) {
            mChunks.add(result);
            mContentInfo.addChunkResult(result);

            mIsWritingChunk = false;
        }
    };

    /**
     * Creates a chunk maker for the given content.
     *
     * @param context the Context to use.
     * @param contentInformation the ContentInformation to use.
     */
    public ContentChunkMaker(Context context, ContentInformation contentInformation) {
        mContext = context;
        mContentInfo = contentInformation;
    }

    /**
     * Initializes encryption.
     *
     * @param password the password to use.
     */
    public void setEncryption(byte[] password) {
        mEncryption = new Encryption(password);

        String IV = "1337";
        mContentInfo.getExtractionInfo().setIV(IV.getBytes());
    }

    /**
     * Gets a ChunkMakerResult to send.
     *
     * @return the ChunkMakerResult, a result with ERROR_GENERIC status if there's no result
     */
    public ChunkMakerResult getNextChunk() {

        ChunkMakerResult chunk;

        if (mChunks.peek() != null || mIsWritingChunk) {
            if (!mIsWritingChunk) {
                synchronized (mThreadLock) {
                    chunk = mChunks.poll();
                }
            } else {
                synchronized (mThreadLock) {
                    waitForWriteToComplete();

                    chunk = mChunks.poll();
                }
            }
        } else {
            mIsWritingChunk = true;

            synchronized (mThreadLock) {
                mChunkThread = new Thread(generateChunk);
                mChunkThread.start();

                waitForWriteToComplete();

                chunk = mChunks.poll();
            }
        }

        if (chunk == null) {
            return new ChunkMakerResult(ChunkMakerResultStatus.ERROR_GENERIC);
        } else if (chunk.getStatus() != ChunkMakerResultStatus.NO_MORE_DATA) {
            // start generating the following chunk in the background
            mIsWritingChunk = true;

            synchronized (mThreadLock) {
                waitForWriteToComplete();

                mChunkThread = new Thread(generateChunk);
                mChunkThread.start();
            }
        }
        return chunk;
    }

    private void waitForWriteToComplete() {
        try {
            mChunkThread.join();
        } catch (InterruptedException e) {
            TransferLog.e(e.getMessage());
        }
    }

    /**
     * Creates a new chunk file in the files directory.
     *
     * @param isAttachmentChunk whether the chunk holds attachments
     * @return the chunk File
     */
    final File initChunk(boolean isAttachmentChunk) {
        File folder = new File(FileUtil.getFilesDirPath(mContext));
        folder.mkdirs();

        if (isAttachmentChunk) {
            return new File(folder, ATTACHMENT_CHUNK_PREFIX + mAttachmentChunkCount++);
        } else {
            return new File(folder, CHUNK_PREFIX + mChunkCount++);
        }
    }

    /**
     * For use when adding a new file, before writing it to a chunk
     *
     * @param fileToWrite This is the actual source file before writing it's contents to a chunk
     * @param newTotalRead This is the total read so far for the current chunk
     */
    final void initFileWriteProperties(File fileToWrite, long newTotalRead) {
        if ((newTotalRead + fileToWrite.length() > MAX_CHUNK_SIZE)
                || (mCurrentPolyChunkMaxPart != 0 && mCurrentPolyChunkFilePart != mCurrentPolyChunkMaxPart)) {
            mCurrentPolyChunkFilePart++;
            if (mCurrentPolyChunkFilePart == 1) {
                //Yes we're overriding any previously calculated values, since the file has
                //changed.
                long fileLength = fileToWrite.length();
                long remaining = fileLength - (MAX_CHUNK_SIZE - newTotalRead);

                mCurrentPolyChunkMaxPart = (int) Math.ceil(remaining / ((Long)MAX_CHUNK_SIZE).doubleValue()) + 1;
            }
        } else {
            mCurrentPolyChunkMaxPart = 0;
            mCurrentPolyChunkFilePart = 0;
        }
    }

    /**
     * Writes the file to the ZipOutputStream that is a chunk.
     *
     * @param fileToWrite The File you want to write to chunk
     * @param stream The chunk stream
     * @param newTotalRead The total read so far for this chunk
     * @param isAttachmentChunk boolean indicating whether or not we're writing attachments or not
     * @param result the result file to update with compression information stats
     * @return The newly set total read for this chunk, -1 if writing the zip entry failed.
     */
    final long writeFileToChunk(File fileToWrite, ZipOutputStream stream, long newTotalRead, boolean isAttachmentChunk, ChunkMakerResult result) {
        BufferedInputStream inStream = null;
        try {
            InputStream in = new FileInputStream(fileToWrite);

            inStream = new BufferedInputStream(in, BUFFER_SIZE);
            //If we're working with polyfiles we need to know their size and original crc
            //for the file that we're chunking up on the sender so we can recreate the
            //polyfile on the receiver.
            String sizeAndCrc;
            if (mCurrentPolyChunkFilePart > 0) {
                String formatPart = String.format(FORMAT_PART_PATH, mCurrentPolyChunkFilePart, mCurrentPolyChunkMaxPart);
                sizeAndCrc = String.format(".size%d.crc%d" + formatPart, fileToWrite.length(), FileUtil.calculateFileCrc(fileToWrite));
            } else {
                sizeAndCrc = String.format(".size%d.crc%d", fileToWrite.length(), FileUtil.calculateFileCrc(fileToWrite));
            }

            ZipEntry entry = new ZipEntry(fileToWrite.getAbsolutePath()
                    .replace("/", FOLDER_SEPARATOR)
                    + sizeAndCrc);

            entry.setTime(fileToWrite.lastModified());
            stream.putNextEntry(entry);

            long newRead = 0;
            if (mBytesReadOfIncompleteFile != 0) {
                newRead += mBytesReadOfIncompleteFile;
                inStream.skip(mBytesReadOfIncompleteFile);
                mBytesReadOfIncompleteFile = 0;
            }

            byte[] data = new byte[BUFFER_SIZE];
            int readSize;
            while ((readSize = inStream.read(data, 0, data.length)) != -1) {
                stream.write(data, 0, readSize);
                newTotalRead += readSize;
                newRead += readSize;

                // when we've reached MAX_CHUNK_SIZE, save where we stopped in this file
                // and step back the path index so the rest goes into the next chunk
                if (newTotalRead >= MAX_CHUNK_SIZE && newRead < fileToWrite.length()) {
                    mBytesReadOfIncompleteFile = newRead;
                    mIndexHolder.decreaseLastChunkedPathIndex(isAttachmentChunk);
                    break;
                }
            }

            stream.closeEntry();
            stream.flush();

            //Update the result with compression info
            result.updateTotalCompressedSize(entry.getCompressedSize(), true);
            result.updateTotalUncompressedSize(entry.getSize(), true);

        } catch (FileNotFoundException e) {
            TransferLog.e("Failed to open content file.", e);
        } catch (IOException e) {
            TransferLog.e("Failed to put zip entry.", e);
            newTotalRead = -1;
        } finally {
            if (mCurrentPolyChunkFilePart == mCurrentPolyChunkMaxPart) {
                mBytesReadOfIncompleteFile = 0;
                mCurrentPolyChunkFilePart = 0;
                mCurrentPolyChunkMaxPart = 0;
            }
            closeStream(inStream);
        }
        return newTotalRead;
    }

    private void closeStream(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            TransferLog.e("Failed to close input stream.", e);
        }
    }

    private void closeStream(OutputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            TransferLog.e("Failed to close output stream.", e);
        }
    }

    /**
     * Gets the current, latest content information.
     *
     * @return the ContentInformation, may be null.
     */
    @Nullable
    public ContentInformation getCurrentContentInformation() {
        return mContentInfo;
    }


    // Keeps track on which file we're currently on.
    // Some of them is already chunked and we should start from where we have left in the path.
    class LastChunkedPathIndexHolder {
        private int mLastChunkedPathIndex = -1;
        private int mLastChunkedAttachmentPathIndex = -1;

        private LastChunkedPathIndexHolder() {}

        public int getLastChunkedPathIndex(boolean isAttachmentChunk) {
            return isAttachmentChunk ? mLastChunkedAttachmentPathIndex : mLastChunkedPathIndex;
        }

        public int increaseLastChunkedPathIndex(boolean isAttachmentChunk) {
            if (isAttachmentChunk) {
                ++mLastChunkedAttachmentPathIndex;
                return mLastChunkedAttachmentPathIndex;
            } else {
                ++mLastChunkedPathIndex;
                return mLastChunkedPathIndex;
            }
        }

        public int decreaseLastChunkedPathIndex(boolean isAttachmentChunk) {
            if (isAttachmentChunk) {
                --mLastChunkedAttachmentPathIndex;
                return mLastChunkedAttachmentPathIndex;
            } else {
                --mLastChunkedPathIndex;
                return mLastChunkedPathIndex;
            }
        }
    }
}
