package com.velnenor.libxtadditionals.importers.decompress;

import android.content.Context;

import com.velnenor.libxtadditionals.LibLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;

/**
 * This class contains method to untar an archive. This uncompressed ".tar" file will be used after
 * as a file container for the conversation attachments.
 */
public class TarDecompress {

    private static final String EMPTY_STRING = "";
    private static final String TAR_FILE_EXTENSION = ".tar";
    /**
     * Only the folder from the latest untar call is kept, so deleteUnpackedContent removes that
     * folder alone.
     */
    private static File sUnpackedContent;

    /**
     * Unpack files contained in a.tar archive.
     *
     * @param context of the application for retrieving default file paths
     * @param tarFile name of the .tar file with the content to extract
     * @return list of Files with the extracted files
     * @throws IOException thrown when not able to untar the file or a file meta data is not valid
     */
    public static List<File> untar(Context context, File tarFile)
            throws IOException {

        List<File> savedFiles = new ArrayList<File>();
        File filesDir = context.getApplicationContext().getFilesDir();
        TarArchiveInputStream inputStream =
                new TarArchiveInputStream(new FileInputStream(tarFile));

        try {
            FileOutputStream outputStream = null;
            // The folder is named after the archive with every ".tar" removed, e.g. "chat.tar"
            // unpacks into filesDir/chat.
            File unpackedPath = new File(
                    filesDir.getAbsolutePath() + File.separator +
                            tarFile.getName().replace(TAR_FILE_EXTENSION, EMPTY_STRING));
            if (unpackedPath.exists()) {
                FileUtils.deleteDirectory(unpackedPath);
            }
            // mkdirs returns false if the folder still exists, so the call above must have removed
            // any earlier folder.
            if (!unpackedPath.mkdirs()){
                throw new IOException("Folder for untaring attachments can't be created");
            }
            sUnpackedContent = unpackedPath;

            // Unpack all files within tar.
            while (true) {
                TarArchiveEntry tarEntry = inputStream.getNextTarEntry();
                if (tarEntry == null) {
                    break;
                }
                String entryName = tarEntry.getName();
                // The whole entry is held in one byte array, so sizes beyond int range cannot be
                // buffered.
                if (Integer.MAX_VALUE < tarEntry.getSize()) {
                    throw new IOException("File can't be untared, because file size exceeds Integer." +
                            "MAX_VALUE.");
                }
                byte[] dataBytes = new byte[(int) tarEntry.getSize()];
                LibLog.d("File Name in TAR File is: " + entryName);
                LibLog.d("Size of the File is: " + tarEntry.getSize());
                LibLog.d("Byte Array length: " + dataBytes.length);
                // The data is read before the path checks, so the stream moves past this entry
                // even when the entry is refused.
                inputStream.read(dataBytes, 0,
                        dataBytes.length - 0);
                try {
                    File outputFile = new File(unpackedPath.getPath() + File.separator + entryName);
                    // The trailing separator keeps a sibling such as "chat2" from passing the
                    // prefix test for "chat". Entries like "../x" resolve outside the folder and
                    // are refused.
                    String unpackedBasePath = unpackedPath.getCanonicalPath() + File.separator;
                    if (!outputFile.getCanonicalPath().startsWith(unpackedBasePath)) {
                        throw new IOException("File can't be untared, because its path is outside "
                                + "the target folder.");
                    }
                    if (tarEntry.isDirectory()) {
                        outputFile.mkdirs();
                        continue;
                    }
                    if (outputFile.getParentFile().exists() ||
                            outputFile.getParentFile().mkdirs()) {
                        LibLog.d("Unpacking file: " + outputFile.getAbsolutePath());
                        outputStream = new FileOutputStream(outputFile);
                        outputStream.write(dataBytes);
                        savedFiles.add(outputFile);
                    } else {
                        throw new IOException("File can't be untared, because folder path can't be "
                                + "created.");
                    }
                } catch (Exception e) {
                    // Failures for a single entry, including the refusals above, are logged and
                    // the loop goes on to the next entry.
                    LibLog.e("Error writing extracted file: ", e);
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            }
        } finally {
            // Closed on every exit, including when the folder cannot be created.
            inputStream.close();
        }
        return savedFiles;
    }

    /**
     * Deletes all the unpacked files.
     * In case of null is ignored.
     *
     * @throws IOException when not able to delete the unpacked files
     */
    public static void deleteUnpackedContent() throws IOException {
        if (sUnpackedContent != null) {
            FileUtils.forceDelete(sUnpackedContent);
        }
    }
}
