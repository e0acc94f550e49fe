/*
 * Builds one zip chunk per run on a worker thread that ChunkedZipWriter.nextChunk starts, and
 * hands the result back through the writer's queue. Each run reads and advances the writer's
 * position counter, partition state and chunk file names, and nextChunk waits for one run to end
 * before starting the next. Regular content paths are used first, then the source's attachment
 * paths. Once both are used up, a NO_MORE_DATA chunk is queued instead of a file.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.zip.ZipOutputStream;

class ChunkWriterTask implements Runnable {
    final ChunkedZipWriter writer;

    ChunkWriterTask(ChunkedZipWriter writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        String[] filePaths = writer.content.getStats().getPaths();
        boolean isAttachment = false;
        // The counter holds the index of the last path taken. With 3 paths and a count of 2, the
        // next index 3 is past the end. With no paths, the starting count of -1 already ends the
        // set.
        if (writer.positionCounter.getCount(false) + 1 >= filePaths.length) {
            // regular files are done, continue with the attachments
            if (writer.content.hasSource()) {
                if (writer.positionCounter.getCount(true) + 1
                        >= writer.content.getSourceType().getPaths().length) {
                    // no more data to write
                    enqueueChunk(new UploadChunk(ChunkStatus.NO_MORE_DATA));
                    return;
                } else {
                    isAttachment = true;
                    filePaths = writer.content.getSourceType().getPaths();
                }
            } else {// no more data to write
                enqueueChunk(new UploadChunk(ChunkStatus.NO_MORE_DATA));
                return;
            }
        }
        UploadChunk chunk = new UploadChunk(ChunkStatus.OK);
        // got more data to write. Start writing one chunk.
        ZipOutputStream zo = null;
        BufferedOutputStream bos = null;
        // The file name is taken before the stream opens, so a failed open still uses up one name,
        // and that chunk is queued with an error status.
        File file = writer.createChunkFile(isAttachment);
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            zo = new ZipOutputStream(writer.cipher == null ? bos
                    : writer.cipher.cipherOutputStream(bos));

            long newSize = 0;
            while (newSize < ChunkedZipWriter.MAX_PART_SIZE) {
                if (writer.positionCounter.getCount(isAttachment) + 1 >= filePaths.length
                        || chunk.getStatus() != ChunkStatus.OK) {
                    // reached the end of the current file set
                    break;
                }
                // Incrementing first gives the index of the file to write. writeFile may step it
                // back if the file must continue in the next chunk.
                File nextFile = new File(
                        filePaths[writer.positionCounter.incrementCount(isAttachment)]);
                writer.updatePartition(nextFile, newSize);
                newSize = writer.writeFile(nextFile, zo, newSize, isAttachment, chunk);
                if (newSize == -1) {
                    // do not update with an erroneous file
                    chunk.setStatus(ChunkStatus.ERROR_GENERIC);
                }
            }
        } catch (FileNotFoundException e) {
            TransferLogger.error("Failed to open chunk file.", e);
            chunk.setStatus(ChunkStatus.ERROR_GENERIC);
        } catch (GeneralSecurityException e) {
            TransferLogger.error("Failed to open CipherOutputStream.", e);
            chunk.setStatus(ChunkStatus.ERROR_GENERIC);
        } catch (IOException e) {
            TransferLogger.error("Failed to create chunk.", e);
            chunk.setStatus(ChunkStatus.ERROR_GENERIC);
        } finally {
            // Closing the zip stream first finishes the archive and pushes it through any cipher
            // into bos before the file itself is closed.
            writer.closeQuietly(zo);
            writer.closeQuietly(bos);
        }
        FileSet fileSet = new FileSet(file);
        // For example, chunk file c3 of a type named X gets the label c3-X.
        fileSet.setLabel(file.getName() + "-" + writer.content.getContentType().name());
        chunk.setChunkData(fileSet);
        // update total and uploaded bytes after assembly of the chunk
        chunk.updateProgress();
        enqueueChunk(chunk);
    }

    private void enqueueChunk(UploadChunk chunk) {
        writer.chunkQueue.add(chunk);
        writer.content.addCloudTask(chunk);
        writer.busy = false;
    }
}
