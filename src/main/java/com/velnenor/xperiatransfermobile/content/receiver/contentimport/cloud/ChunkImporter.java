/*
 * Unpacks a downloaded chunk, which is a zip stream that may be wrapped by an AppEncryption
 * cipher, into the restore directory of the item's content type. importChunk walks the zip entries
 * and strips the size, checksum and part markers from each name. It then hands each entry to
 * importEntry, which opens its output through openOutputStream and getOutputFile. A file split
 * into numbered parts may span several chunks, so its output path is kept in currentFilePath and
 * also persisted in AppPreferences; later parts, even after a restart, append to the same file.
 * The part counters and path fields are reset once an entry with matching part counters has been
 * handled.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport.cloud;

import android.content.Context;
import android.util.Pair;

import com.velnenor.xperiatransfermobile.content.ContentCache;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class to handle the import of a chunk.
 */
public class ChunkImporter {
    /**
     * Output path of the file being written; it stays set between chunks while a multi-part file
     * is incomplete.
     */
    private String currentFilePath;
    /**
     * Path restored from preferences; while set it takes priority over currentFilePath, so a
     * resumed import continues the same file.
     */
    private String savedFilePath;
    private AppEncryption cipher;
    /**
     * Part counters parsed from the .ptNofM suffix; both stay 0 for unsplit entries, so those
     * entries count as complete at once.
     */
    private int currentPart = 0;
    private int totalParts = 0;
    private Context context;
    /**
     * True for media and document types; files of these types are not registered on the item after
     * being written.
     */
    private boolean encrypted;
    /**
     * Output path of the most recently completed file, or null.
     */
    private String lastFilePath;

    /**
     * @param context Context of the running application
     */
    public ChunkImporter(Context context) {
        this.context = context;
        // Recovers the path of a part-written file left by an earlier run.
        this.savedFilePath = AppPreferences.getXtcloudPolyChunkFilePath(this.context);
    }

    /**
     * Optional; without a cipher the chunk file is read as a plain zip.
     */
    public void setCipher(AppEncryption cipher) {
        this.cipher = cipher;
    }

    /**
     * @param deleteFiles whether the partially written file is deleted
     */
    public void onCancel(boolean deleteFiles) {
        // a partially written file may remain from the cancelled chunk
        if (currentFilePath != null) {
            TransferLogger.debug("Chunk importer canceled, delete current chunk? " + deleteFiles);
            // Keeping the file also keeps the persisted path, so a later import can resume
            // appending to it.
            if (deleteFiles) {
                StorageFileUtils.deletePath(currentFilePath);
                savedFilePath = null;
                AppPreferences.setXtcloudPolyChunkFilePath(context, null);
            }

            currentFilePath = null;
        }
    }

    /**
     * Import specified chunk. Restores all files in one chunk.
     *
     * @param item      {@link FileContentItem}
     * @param chunkFile {@link File}
     * @return int - status of the last imported entry, 1 if there was none, 2 on failure
     */
    public int importChunk(FileContentItem item, File chunkFile) {
        int importStatus = 1;
        ZipInputStream inputStream = null;
        ContentType2 type = item.getContentType();

        // Decides whether importEntry registers written files on the item.
        encrypted = type.isMedia() || type.isDocuments();

        File categoryDir = StorageFileUtils.getCategoryDirectory(type);

        try {
            StorageFileUtils.ensureDirectory(categoryDir);
            InputStream inStream = new FileInputStream(chunkFile);

            // unzip and listen to errors thrown
            InputStream source;
            try {
                source = (cipher != null) ? cipher.cipherInputStream(inStream) : inStream;
            } catch (GeneralSecurityException e) {
                // No ZipInputStream exists yet to close inStream, so it is closed here before the
                // exception reaches the catch below.
                closeInputStream(inStream);
                throw e;
            }
            inputStream = new ZipInputStream(source);
            ZipEntry entry;
            // Each entry is fully copied in importEntry before the next getNextEntry call moves
            // the stream on.
            while ((entry = inputStream.getNextEntry()) != null) {
                String entryName = entry.getName();
                // directory separators are encoded in the entry names
                entryName = entryName.replace("---separator---", File.separator);
                // A ".." segment, checked after separator decoding, makes the entry be skipped and
                // sets the status to failed.
                if (hasParentReference(entryName)) {
                    TransferLogger.error("Skipping zip entry with parent directory reference: "
                            + entryName);
                    importStatus = 2;
                    continue;
                }
                long size = -1;
                long key = -1;
                // Example: "a.jpg.size500.crc42.pt2of3" matches; ".pt" comes after ".crc", so the
                // checksum digits are read between the two markers and the name becomes
                // "a.jpg.pt2of3". Without a part suffix the checksum runs to the end and the name
                // is cut to "a.jpg". Names that do not match keep size and key at -1.
                if (entryName.matches(".+\\.size\\d+\\.crc\\d+(\\.pt\\d+of\\d+)?")) {
                    int startSize = entryName.lastIndexOf(".size");
                    int startKey = entryName.lastIndexOf(".crc");
                    int endKey = entryName.lastIndexOf(".pt");
                    size = Long.valueOf(entryName.substring(startSize + StorageFileUtils.SIZE_LENGTH, startKey));
                    if (endKey > startKey) {
                        key = Long.valueOf(entryName.substring(startKey + StorageFileUtils.CRC_LENGTH, endKey));
                        entryName = entryName.substring(0, startSize) + entryName.substring(endKey);
                    } else {
                        key = Long.valueOf(entryName.substring(startKey + StorageFileUtils.CRC_LENGTH));
                        entryName = entryName.substring(0, startSize);
                    }
                }

                boolean append = false;
                String destFilePath = entryName;
                // For "a.jpg.pt2of3" the text after ".pt" is split on "of", giving part 2 of 3.
                if (destFilePath.matches(".+\\.pt\\d+of\\d+")) {
                    int pt = destFilePath.lastIndexOf(".pt");
                    String[] inParts = destFilePath.substring(pt + StorageFileUtils.PT_LENGTH).split("of");
                    currentPart = Integer.valueOf(inParts[0]);
                    totalParts = Integer.valueOf(inParts[1]);
                    // A later part appends to the persisted path if there is one, else to the path
                    // still held from the previous part; if neither is set, destFilePath becomes
                    // null and importEntry reports failure.
                    if (currentPart != 1) {
                        if (savedFilePath != null) {
                            currentFilePath = savedFilePath;
                            destFilePath = destFilePath.substring(0, pt);
                        } else {
                            destFilePath = currentFilePath;
                        }
                        append = true;
                    } else {
                        // The first part is written under the name without its part suffix.
                        destFilePath = destFilePath.substring(0, pt);
                    }
                }
                importStatus =
                        importEntry(item, destFilePath, categoryDir, append, inputStream, size, key);

                // keep the entry's timestamp for documents
                if (item.getContentType() == ContentType2.DOCUMENTS && lastFilePath != null) {
                    File f = new File(lastFilePath);
                    f.setLastModified(entry.getTime());
                }
                // Cleared so the next entry does not re-apply a timestamp to the same file.
                lastFilePath = null;
            }
        } catch (FileNotFoundException e) {
            String text = "Failed to open chunk file.";
            TransferLogger.error(text, e);
            importStatus = 2;
        } catch (GeneralSecurityException e) {
            String text = "Failed to open CipherInputStream.";
            TransferLogger.error(text, e);
            importStatus = 2;
        } catch (IOException e) {
            String text = "Failed to read zip content.";
            TransferLogger.error(text, e);
            importStatus = 2;
        } finally {
            // Closing the zip stream also closes the source stream it was built on.
            closeInputStream(inputStream);
        }

        return importStatus;
    }

    /**
     * Copies the current zip entry into its output file and returns 1 on success or 2 on failure.
     */
    private int importEntry(FileContentItem item, String filePath, File categoryDir,
            boolean append, ZipInputStream inputStream, long size, long key) {
        // no destination resolved for this entry
        if (filePath == null) {
            return 2;
        }

        FileOutputStream ostream = null;
        int status = 2;

        try {
            byte[] buffer = new byte[8192];
            int bytesRead;
            ostream = openOutputStream(filePath, categoryDir, append, item.getContentType(), size, key);
            // read returns -1 at the end of the current entry, not at the end of the whole zip, so
            // only this entry's bytes are copied.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                ostream.write(buffer, 0, bytesRead);
            }
            ostream.flush();

            status = 1;
        } catch (FileNotFoundException e) {
            String text = "Failed to open output file.";
            TransferLogger.error(text, e);
        } catch (IOException e) {
            String text = "Failed to write file.";
            TransferLogger.error(text, e);
        } finally {
            // if all parts have been imported
            if (currentPart == totalParts) {
                TransferLogger.debugLocally("Imported to " + currentFilePath);

                // register the imported file on the item unless it is encrypted content
                if (!encrypted && status == 1) {
                    CountedFileSet csset = item.getStats();
                    // Attachment paths replace the item's source set and other files replace its
                    // stats; in both cases the key of the previous stats is then copied onto the
                    // item's current stats.
                    if (filePath.contains("attachment")) {
                        item.setSource(new FileSet(new File(currentFilePath)), false);
                    } else {
                        item.setStats(new CountedFileSet(new File(currentFilePath)));
                    }
                    item.getStats().setKey(csset.getKey());
                }

                // Hands the finished path to importChunk for the document timestamp step.
                lastFilePath = currentFilePath;
                currentFilePath = null;
                savedFilePath = null;
                // Clearing the persisted path ends resumption for this file.
                AppPreferences.setXtcloudPolyChunkFilePath(context, null);
                currentPart = 0;
                totalParts = 0;
            }

            closeOutputStream(ostream);
        }

        return status;
    }

    /**
     * Uses the resumed or in-progress path if one exists; otherwise it resolves a new unique file,
     * persists it and adds it to the ContentCache when the pair's flag is false.
     */
    private FileOutputStream openOutputStream(String rawPath, File typeDir, boolean append,
            ContentType2 type, long size, long key)
            throws FileNotFoundException {

        if (savedFilePath != null) {
            currentFilePath = savedFilePath;
        }

        Pair<File, Boolean> outPair = null;
        if (currentFilePath == null) {
            outPair = getOutputFile(rawPath, typeDir, type, size, key);
            currentFilePath = outPair.first.getAbsolutePath();
            // Persisted before any bytes are written, so an interrupted multi-part file can be
            // found again after a restart.
            AppPreferences.setXtcloudPolyChunkFilePath(context, currentFilePath);
            if (!outPair.second) {
                ContentCache.INSTANCE.insertFile(type, currentFilePath);
            }
        } else {
            outPair = new Pair<>(new File(currentFilePath), false);
            StorageFileUtils.createFileIfMissing(outPair.first);
        }

        return new FileOutputStream(outPair.first, append);
    }

    /**
     * The restore directory is resolved from the entry path made absolute and from its file name;
     * size and key are passed on to resolveUniqueFile.
     */
    private Pair<File, Boolean> getOutputFile(String path, File typeDir, ContentType2 type, long size, long key) {
        final File file = new File(path);
        final String filename = file.getName();
        final String restorePath = file.getAbsolutePath();
        final File dir = StorageFileUtils.resolveRestoreDirectory(restorePath, filename, typeDir, type);

        // resolve a unique output file in the restore directory
        return StorageFileUtils.resolveUniqueFile(dir, filename, size, key);
    }

    /**
     * Splits on both slash and backslash so either separator form is checked; only an exact ".."
     * segment counts, so a name such as "a..b" passes.
     */
    private static boolean hasParentReference(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Close failures are logged rather than thrown because these helpers run inside finally
     * blocks.
     */
    private void closeInputStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                TransferLogger.error("Failed to close input stream.", e);
            }
        }
    }

    private void closeOutputStream(OutputStream ostream) {
        if (ostream != null) {
            try {
                ostream.close();
            } catch (IOException e) {
                TransferLogger.error("Failed to close output stream.", e);
            }
        }
    }
}
