/*
 * Imports one downloaded chunk archive into device storage: downloadChunk opens the file, decrypts
 * it when an Encryption was set, and walks the zip entries, reading size, CRC and part suffixes
 * from each name before writeContentFile streams the entry to its destination. A file split into
 * parts is appended part by part to the path held in mCurrentFilePath and saved in XTPreferences,
 * so a later instance can pick it up through the constructor. setEncryption must be called before
 * downloadChunk for encrypted chunks, and onCancel decides whether an unfinished file is kept.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport.cloud;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentChunkInformation;
import com.velnenor.xperiatransfermobile.content.TransferredContent;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.file.ExtractionInformation;
import com.velnenor.xperiatransfermobile.content.file.FileInformation;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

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
 * The downloader for the chunks. This downloader will decrypt and unzip the chunk to copy the
 * content. Size and CRC subinfos found in the entry names are passed on when creating the
 * destination file. Returns 1 on success and 2 on failure.
 */
public class ContentChunkDownloader {
    public static final int BUFFER_SIZE = 8192;
    /**
     * Destination paths containing this text are recorded as extraction attachments instead of
     * replacing the extraction info.
     */
    private static final String ATTACHMENT = "attachment";
    private Encryption mEncryption;
    /**
     * Part number and part count of the split file being written; both stay 0 for unsplit entries,
     * so the part == max test in writeContentFile also holds for every unsplit entry.
     */
    private int mCurrentPolyChunkFilePart = 0;
    private int mCurrentPolyChunkMaxPart = 0;
    private String mCurrentFilePath;
    private boolean mIsMedia;
    /**
     * Path of a split file left unfinished by an earlier run, read from preferences; when set it
     * takes priority over mCurrentFilePath for the next write.
     */
    private String mResumedPolyChunk;
    private Context mContext;
    /**
     * Handed from writeContentFile to downloadChunk once a file is complete, so a document's
     * modification time is set only after its last part.
     */
    private String mLastImportedFilePath;

    public ContentChunkDownloader(Context context) {
        mContext = context;
        mResumedPolyChunk = XTPreferences.getPolyChunkCurrentPath(mContext);
    }

    public void setEncryption(Encryption encryption) {
        mEncryption = encryption;
    }

    /**
     * With cancelCurrentFile false the saved preference path survives, so a later downloader can
     * keep appending to the unfinished file.
     */
    public void onCancel(boolean cancelCurrentFile) {
        if (mCurrentFilePath != null) {
            TransferLog.d("Chunk importer canceled, delete current chunk? "
                    + cancelCurrentFile);
            if (cancelCurrentFile) {
                FileUtil.deleteFile(mCurrentFilePath);
                mResumedPolyChunk = null;
                XTPreferences.setPolyChunkCurrentPath(mContext, null);
            }
            mCurrentFilePath = null;
        }
    }

    public int downloadChunk(ContentChunkInformation chunkInformation, File zipFile) {
        Content content = chunkInformation.getContentType();
        ZipInputStream zipInputStream = null;
        InputStream inputStream = null;
        // Only non-media, non-document content gets its extraction info updated after writing.
        mIsMedia = content.isMediaContent() || content.isDocumentContent();

        File targetFolder = FileUtil.getStorageFolder(content);

        try {
            FileUtil.setupDirectory(targetFolder);
            inputStream = new FileInputStream(zipFile);
            // Without an Encryption the chunk is read as a plain zip.
            if (mEncryption != null) {
                inputStream = mEncryption.cipherInputStream(inputStream);
            }
            zipInputStream = new ZipInputStream(inputStream);

            // Result of the last written entry, success if the chunk has no entries
            int result = 1;
            long actualCrc;
            long actualSize;
            ZipEntry zipEntry;
            String filePath;
            boolean partialFile;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                filePath = zipEntry.getName().replace(
                        "---separator---", File.separator);
                actualCrc = -1;
                actualSize = -1;

                //get the subinfo info from the filename
                if (filePath.matches(".+\\.size\\d+\\.crc\\d+(\\.pt\\d+of\\d+)?")) {
                    int sizeLabelPos = filePath.lastIndexOf(".size");
                    int crcLabelPos = filePath.lastIndexOf(".crc");
                    int partLabelPos = filePath.lastIndexOf(".pt");
                    int sizeEnd = sizeLabelPos + FileUtil.SUBINFO_SIZE_LEN;
                    int crcEnd = crcLabelPos + FileUtil.SUBINFO_CRC_LEN;
                    actualSize = Long.valueOf(filePath.substring(sizeEnd, crcLabelPos));

                    // A ".pt" position before ".crc" means there is no part suffix, so the CRC
                    // runs to the end of the name.
                    if (partLabelPos > crcLabelPos) {
                        actualCrc = Long.valueOf(filePath.substring(crcEnd, partLabelPos));
                        filePath = filePath.substring(0, sizeLabelPos) + filePath.substring(partLabelPos);
                    } else {
                        actualCrc = Long.valueOf(filePath.substring(crcEnd));
                        filePath = filePath.substring(0, sizeLabelPos);
                    }
                }

                //Sub split support
                partialFile = false;

                if (filePath.matches(".+\\.pt\\d+of\\d+")) {
                    int labelPos = filePath.lastIndexOf(".pt");
                    int infoPos = labelPos + FileUtil.SUBINFO_PART_LEN;

                    // For ".pt2of3" the digits split into part 2 of 3.
                    String[] parts = filePath.substring(infoPos).split("of");
                    mCurrentPolyChunkFilePart = Integer.valueOf(parts[0]);
                    mCurrentPolyChunkMaxPart  = Integer.valueOf(parts[1]);

                    // Later parts must append to the file opened for part 1; if neither a resumed
                    // path nor a current path exists, filePath becomes null and writeContentFile
                    // reports failure.
                    if (mCurrentPolyChunkFilePart != 1) {
                        if (mResumedPolyChunk != null) {
                            mCurrentFilePath = mResumedPolyChunk;
                            filePath = filePath.substring(0, labelPos);
                        } else {
                            filePath = mCurrentFilePath;
                        }
                        partialFile = true;
                    } else {
                        filePath = filePath.substring(0, labelPos);
                    }
                }

                result = writeContentFile(chunkInformation, filePath, targetFolder, partialFile, zipInputStream, actualSize, actualCrc);

                // The entry's zip timestamp becomes the document's modification time.
                if (chunkInformation.getContentType() == Content.DOCUMENTS && mLastImportedFilePath != null) {
                    File file = new File(mLastImportedFilePath);
                    file.setLastModified(zipEntry.getTime());
                    mLastImportedFilePath = null;
                }
            }
            return result;
        } catch (FileNotFoundException e) {
            TransferLog.e("Failed to open chunk file.", e);
        } catch (GeneralSecurityException e) {
            TransferLog.e("Failed to open CipherInputStream.", e);
        } catch (IOException e) {
            TransferLog.e("Failed to read zip content.", e);
        } finally {
            // The raw stream is closed too, in case the wrapping stream was never created.
            closeStream(zipInputStream);
            closeStream(inputStream);
        }
        return 2;
    }

    /**
     * The analyse flag selects append mode, so later parts extend the file instead of truncating
     * it.
     */
    private int writeContentFile(@NonNull ContentChunkInformation chunkInformation, @Nullable String filePath, @Nullable File targetFolder, boolean analyse, @NonNull ZipInputStream zipInputStream, long size, long crc) {
        if (filePath == null) {
            return 2;
        }
        FileOutputStream fileOutputStream = null;
        boolean written = false;
        try {
            int bufferLength;
            byte buffer[] = new byte[BUFFER_SIZE];
            fileOutputStream = getFileOutputStream(filePath, targetFolder, analyse, chunkInformation.getContentType(), size, crc);

            // ZipInputStream.read returns -1 at the end of the current entry, not of the whole
            // archive, so only this entry's bytes are copied.
            while ((bufferLength = zipInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bufferLength);
            }
            fileOutputStream.flush();
            written = true;
            return 1;
        } catch (FileNotFoundException e) {
            TransferLog.e("Failed to open output file.", e);
        } catch (IOException e) {
            TransferLog.e("Failed to write file.", e);
        } finally {
            // Runs on failure as well as success: after the last part, or after any unsplit entry,
            // the poly-chunk state and saved path are cleared, so a failed final part is not
            // resumed.
            if (mCurrentPolyChunkFilePart == mCurrentPolyChunkMaxPart) {
                TransferLog.secureLog("Imported to " + mCurrentFilePath);
                if (!mIsMedia && written) {
                    ExtractionInformation extractionInfo = chunkInformation.getExtractionInfo();
                    if (filePath.contains(ATTACHMENT)) {
                        chunkInformation.updateExtractionAttachment(new FileInformation(new File(mCurrentFilePath)), false);
                    } else {
                        chunkInformation.updateExtractionInfo(new ExtractionInformation(new File(mCurrentFilePath)));
                    }
                    // The IV of the previous extraction info is copied onto the newly created one
                    // so it is not lost.
                    chunkInformation.getExtractionInfo().setIV(extractionInfo.getIV());
                }
                mLastImportedFilePath = mCurrentFilePath;
                mCurrentFilePath = null;
                mResumedPolyChunk = null;
                XTPreferences.setPolyChunkCurrentPath(mContext, null);
                mCurrentPolyChunkFilePart = 0;
                mCurrentPolyChunkMaxPart  = 0;
            }
            closeStream(fileOutputStream);
        }
        return 2;
    }


    @NonNull
    private FileOutputStream getFileOutputStream(@NonNull String filePath, @Nullable File targetFolder, boolean analyse, @Nullable Content chunkInformation, long size, long crc) throws FileNotFoundException {
        FileOutputStream outputStream;
        // A path resumed from preferences replaces whatever the current entry resolved to, even
        // for a part 1.
        if (mResumedPolyChunk != null) {
            mCurrentFilePath = mResumedPolyChunk;
        }
        if (mCurrentFilePath == null) {
            // Find new name and create a unique file
            Pair<File, Boolean> uniqueFileSpecs = getFile(filePath, targetFolder, chunkInformation, size, crc);
            mCurrentFilePath = uniqueFileSpecs.first.getAbsolutePath();

            XTPreferences.setPolyChunkCurrentPath(mContext, mCurrentFilePath);
            // The imported content is registered only when FileUtil.uniqueFile returns false in
            // the pair.
            if (!uniqueFileSpecs.second) {
                TransferredContent.INSTANCE.insertImportedContent(chunkInformation, mCurrentFilePath);
            }
            outputStream = new FileOutputStream(uniqueFileSpecs.first, analyse);
        } else {
            Pair<File, Boolean> uniqueFileSpecs = new Pair<>(new File(mCurrentFilePath), false);
            // An already chosen path is reused, with FileUtil.setupFile called on it before it is
            // reopened.
            FileUtil.setupFile(uniqueFileSpecs.first);
            outputStream = new FileOutputStream(uniqueFileSpecs.first, analyse);
        }
        return outputStream;
    }

    @NonNull
    private Pair<File, Boolean> getFile(@NonNull String filePath, @Nullable File targetFolder, @Nullable Content chunkInformation, long size, long crc) {
        File file = new File(filePath);
        String rawPath = file.getAbsolutePath();
        String rawFilename = file.getName();
        // The entry path is mapped to its real destination under targetFolder for this content
        // type, and FileUtil.uniqueFile then picks the final file using the size and CRC.
        File finalPath = FileUtil.getTrueMediaDestinationPath(rawPath,
                rawFilename, targetFolder, chunkInformation);
        return FileUtil.uniqueFile(finalPath, file.getName(), size, crc);
    }

    /**
     * Close failures are logged and swallowed so cleanup never replaces the method's result.
     */
    private void closeStream(InputStream closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                TransferLog.e("Failed to close input stream.", e);
            }
        }
    }

    private void closeStream(OutputStream closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                TransferLog.e("Failed to close output stream.", e);
            }
        }
    }
}
