package com.velnenor.xperiatransfermobile.util;

import android.support.v4.provider.DocumentFile;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;

/**
 * Util to check file size and crc according to the name filename.
 *
 * <ul>
 * <li>Check if a file size and crc of the content of the file correspond to the filename.</li>
 * <li>Add size and crc filename based on the content of a file.</li>
 * </ul>
 *
 * The suffix consists of the size in bytes and the crc of the content, appended to the filename.
 * Example - foo.size1234.crc5678
 *
 */
public class FileSizeCrc {

    /**
     * Check if the name of the file states the right size and crc of the file.
     * @param file the file to check.
     * @return true if the filename is not corrupted.
     */
    public static boolean isValidSizeCrcFile(File file) {
        if (hasSizeCrcSuffix(file)) {
            String fileName = file.getAbsolutePath();
            // lastIndexOf picks the final markers, so a ".size" or ".crc" earlier in the path is
            // ignored. For "/d/foo.size1234.crc5678" this gives size 1234 and crc 5678.
            int sizePosition = fileName.lastIndexOf(".size");
            int crcPosition = fileName.lastIndexOf(".crc");
            long size = Long.valueOf(fileName.substring(sizePosition + StorageFileUtils.SIZE_LENGTH, crcPosition));
            long crc = Long.valueOf(fileName.substring(crcPosition + StorageFileUtils.CRC_LENGTH));
            return matchesSizeAndCrc(file, size, crc);
        }
        return false;
    }

    /**
     * Check if the size and CRC corresponds to the values passed in.
     * @param file the file to check.
     * @param size expected file size.
     * @param crc expected file CRC.
     * @return true if values correspond to the file.
     */
    public static boolean matchesSizeAndCrc(File file, long size, long crc) {
        // A missing file reports length 0.
        final long fileSize = file.length();
        final long fileCrc = StorageFileUtils.getFileCrc(file);
        return size == fileSize && crc == fileCrc;
    }

    /**
     * Check if the file have a size and crc suffix.
     * @param file the fiel to check.
     * @return true if the file has suffix.
     */
    public static boolean hasSizeCrcSuffix(File file) {
        final String path = file.getAbsolutePath();
        return path.matches(".+\\.size\\d+\\.crc\\d+");
    }

    /**
     * Get size and crc for the specified path and append these as a suffix to the path.
     *
     * @param context A valid context instance.
     * @param path The path of a file whose crc will be computed.
     */
    public static void addSizeCrcSuffix(Context context, String path) {
        long size = 0;
        // Above SDK 27 the size comes from the resolved document file; if none resolves,
        // size stays 0.
        if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
            DocumentFile file = StorageFileUtils.resolveDocumentFile(context, path, null);
            if (file != null) size = file.length();
        } else {
            size = new java.io.File(path).length();
        }
        // With size 1234 and crc 5678, "foo" is renamed to "foo.size1234.crc5678".
        String sizeCrc = String.format(".size%d.crc%d",
                size, StorageFileUtils.getPathCrc(path));
        try {
            // A failed move is only logged, so the file keeps its plain name and
            // isValidSizeCrcFile returns false for it.
            StorageFileUtils.moveFile(context, path, path + sizeCrc);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
