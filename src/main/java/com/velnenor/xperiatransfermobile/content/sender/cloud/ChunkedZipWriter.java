/*
 * Packs a content item's files into a series of zip chunk files, optionally encrypted, each
 * holding about MAX_PART_SIZE plaintext bytes, and hands them out one at a time. nextChunk takes
 * chunks from a queue that a ChunkWriterTask thread fills. After returning one, it starts the next
 * build so it is ready while the caller uploads. For each file the task calls updatePartition and
 * then writeFile. A file that does not fit is cut across chunks, with resumeOffset and the part
 * fields carrying the cut into the next run.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import android.content.Context;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips content into upload chunks
 *
 */
public class ChunkedZipWriter {
    AppEncryption cipher;
    ContentItem content;
    private Context context;
    /* maximum plaintext size of a chunk */
    static final long MAX_PART_SIZE = 50 * 524288; // 25mb
    private int chunkIndex = 0;
    private int attachmentIndex = 0;
    /**
     * Index of the last path taken in each file set, -1 before the first. ChunkWriterTask
     * increments it, and writeFile steps it back when a file continues in the next chunk.
     */
    ChunkCounter positionCounter = new ChunkCounter();
    /**
     * Bytes of the current file already written to earlier chunks; writeFile skips them when the
     * file is taken again.
     */
    private long resumeOffset = 0; // bytes
    private Thread worker;
    /**
     * 1-based number of the current part of a split file, and the part total; both are 0 when the
     * file is not split.
     */
    private int partIndex = 0;
    private int partCount = 0;
    Queue<UploadChunk> chunkQueue = new LinkedList<UploadChunk>();
    /**
     * Set when nextChunk starts a worker and cleared by ChunkWriterTask.enqueueChunk on the worker
     * thread, hence volatile.
     */
    volatile boolean busy = false;
    private final Object lock = new Object();
    private Runnable workerTask = new ChunkWriterTask(this);

    public ChunkedZipWriter(Context context, ContentItem content) {
        this.context = context;
        this.content = content;
    }

    /**
     * Chunks built after this call go through the cipher stream. Without this call, cipher stays
     * null and chunks are plain zip files.
     */
    public void setKey(byte[] cloudKey) {
        cipher = new AppEncryption(cloudKey);
        content.getStats().setKey("1337".getBytes());
    }

    /**
     * Get the zip chunk from the queue. After the last call to this there will
     * be an empty chunk with status ChunkStatus.NO_MORE_DATA.
     * @return the next upload chunk.
     */
    public UploadChunk nextChunk() {

        UploadChunk chunk;
        // There are three cases. If nothing is queued and no run is going, one is started and
        // waited for. If a run is going, it is waited for. If a chunk is already queued, it is
        // taken at once.
        if (chunkQueue.peek() == null && !busy) {
            // Needs a new element, but noone is busy working on it.
            // Wake up the worker.
            busy = true;
            synchronized (lock) {
                worker = new Thread(workerTask);
                worker.start();
                joinWorker();
                chunk = chunkQueue.poll();
            }
        } else if (busy) {
            // needs a new element but worker busy: wait for it to avoid a race
            synchronized (lock) {
                joinWorker();
                chunk = chunkQueue.poll();
            }
        } else {
            // chunk ready in queue. Take it.
            synchronized (lock) {
                chunk = chunkQueue.poll();
            }
        }
        // An empty queue, such as after an interrupted join, yields an ERROR_GENERIC chunk and no
        // worker is started.
        if (chunk == null) {
            // chunk is null. Give generic error status
            return new UploadChunk(ChunkStatus.ERROR_GENERIC);
        } else if (chunk.getStatus() == ChunkStatus.NO_MORE_DATA) {
            // do not wake worker here. All data written
        } else {
            // wake up the worker with new data
            busy = true;
            synchronized (lock) {
                // Any previous run is waited out before the next starts, so two workers never
                // advance the shared counters together. The new run builds the following chunk
                // while this one is uploaded.
                joinWorker();
                worker = new Thread(workerTask);
                worker.start();
            }
        }
        return chunk;
    }

    private void joinWorker() {
        try {
            // An interruption is logged and the wait ends early, so the poll that follows may find
            // nothing.
            worker.join();
        } catch (InterruptedException e) {
            TransferLogger.error(e.getMessage());
        }
    }

    File createChunkFile(boolean attachments) {
        File folder = new File(StorageFileUtils.getExternalTempPath(context));
        folder.mkdirs();
        File f;
        if (attachments) {
            f = new File(folder, "att_c" + attachmentIndex++);
        } else {
            f = new File(folder, "c" + chunkIndex++);
        }
        return f;
    }

    final void updatePartition(File f, long zipSize) {
        // A file that fits in the space left, with no split in progress, clears the part state;
        // otherwise the part number advances.
        if (zipSize + f.length() <= MAX_PART_SIZE
                && (partCount == 0 || partIndex == partCount)) {
            // no need for splitting
            partCount = 0;
            partIndex = 0;
            return;
        }
        partIndex++;
        if (partIndex == 1) { // first part
            // Example: with 10,000,000 bytes already in the chunk and a 60,000,000-byte file, the
            // budget is 16,214,400. The remaining 43,785,600 bytes need ceil(1.67) = 2 more
            // chunks, so partCount is 3. This branch means the file exceeds the budget, so the
            // count is at least 2.
            long budget = MAX_PART_SIZE - zipSize;
            partCount = (int)(Math.ceil((f.length() - budget) / (double)MAX_PART_SIZE)) + 1;
        }
    }

    final long writeFile(File f, ZipOutputStream zo, long zipSize, boolean isAttachment, UploadChunk chunk) {
        long newSize = zipSize;

        FileInputStream fi = null;
        BufferedInputStream input = null;

        ZipEntry ze = null;
        try {
            fi = new FileInputStream(f);
            input = new BufferedInputStream(fi, 8192);
            String crcExtra = String.format(".size%d.crc%d", f.length(),
                    StorageFileUtils.getFileCrc(f));
            if (partIndex > 0) {
                crcExtra += String.format(".pt%dof%d", partIndex, partCount);
            }
            // For /sdcard/a.jpg the name becomes ---separator---sdcard---separator---a.jpg,
            // followed by its size and CRC, plus a part suffix such as .pt1of3 for a split file.
            String path = f.getAbsolutePath().replace("/", "---separator---") + crcExtra;
            ze = new ZipEntry(path);
            ze.setTime(f.lastModified());
            zo.putNextEntry(ze);
            long offset = 0; // offset in current file
            if (resumeOffset != 0) {
                offset = resumeOffset;
                input.skip(resumeOffset);
                resumeOffset = 0;
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer, 0, buffer.length)) != -1) {
                newSize += count;
                offset += count;
                zo.write(buffer, 0, count);
                // The limit is checked after each buffer, so a chunk may pass MAX_PART_SIZE by
                // under 8192 bytes. If the file still has bytes left, the offset is saved and the
                // counter stepped back, so the next chunk reopens this file at that offset.
                if (newSize >= MAX_PART_SIZE && offset < f.length()) {
                    resumeOffset = offset;
                    // decrement so the file can be added to the next chunk
                    positionCounter.decrementCount(isAttachment);
                    // break the loop to populate the chunk
                    break;
                }
            }
            // put info before leaving
            zo.closeEntry();
            zo.flush();
            // set compressed size of entry, as info becomes available after zo.closeEntry()
            chunk.setUploadedBytes(ze.getCompressedSize(), true);
            // The entry's compressed and uncompressed sizes are only known after closeEntry.
            chunk.setTotalBytes(ze.getSize(), true);
        } catch (FileNotFoundException e) {
            TransferLogger.error("Failed to open content file.", e);
            // A file that cannot be opened is skipped: the size is returned unchanged and the
            // chunk keeps filling.
            return newSize;
        } catch (IOException e) {
            TransferLogger.error("Failed to put zip entry.", e);
            // Returning -1 makes ChunkWriterTask mark the chunk ERROR_GENERIC and stop filling it.
            return -1;
        } finally {
            if (partIndex == partCount) {
                // Once the last part is written, or the file was never split (0 == 0), the split
                // state is cleared for the next file.
                resumeOffset = 0;
                partIndex = 0;
                partCount = 0;
            }
            closeQuietly(input);
        }
        return newSize;
    }

    private void closeQuietly(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            TransferLogger.error("Failed to close input stream.", e);
        }
    }
    void closeQuietly(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            TransferLogger.error("Failed to close output stream.", e);
        }
    }

    public ContentItem getContent() {
        return content;
    }

    /**
     * Two independent counters, one for regular paths and one for attachment paths, chosen by the
     * isAttachment flag.
     */
    class ChunkCounter {
        private int countPlain = -1;
        private int countZip = -1;

        public int getCount(boolean isAttachment) {
            return isAttachment ? countZip : countPlain;
        }
        public int incrementCount(boolean isAttachment) {
            if (isAttachment) {
                return ++countZip;
            }
            return ++countPlain;
        }
        public int decrementCount(boolean isAttachment) {
            if (isAttachment) {
                return --countZip;
            }
            return --countPlain;
        }
    }
}
