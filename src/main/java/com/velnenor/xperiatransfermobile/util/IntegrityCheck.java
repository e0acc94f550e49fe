/*
 * Checks a file against a size and CRC written into its own name, and adds that suffix to a file.
 * The one-argument isFileIntegrityOK first confirms the name ends in ".size<digits>.crc<digits>",
 * parses both numbers, then compares them with file.length() and FileUtil.calculateFileCrc.
 * addChecksumToFileName builds the suffix by measuring the file and moving it to the new name.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.IOException;

public class IntegrityCheck {
    public static boolean isFileIntegrityOK(@NonNull File file) {
        // A name without the suffix returns false, so an unmarked file never passes.
        if (isFileIntegrityCheckAvailable(file)) {
            String fileName = file.getAbsolutePath();
            int sizeIndex = fileName.lastIndexOf(".size");
            int crcIndex = fileName.lastIndexOf(".crc");
            // lastIndexOf takes the last markers, so a base name that itself contains ".size" or
            // ".crc" still parses the trailing pair.
            long targetFileSize = Long.valueOf(fileName.substring(sizeIndex + FileUtil.SUBINFO_SIZE_LEN, crcIndex));
            long targetFileCRC = Long.valueOf(fileName.substring(crcIndex + FileUtil.SUBINFO_CRC_LEN));
            return isFileIntegrityOK(file, targetFileSize, targetFileCRC);
        }
        return false;
    }

    public static boolean isFileIntegrityOK(@NonNull File file, long fileSize, long fileCRC) {
        long actualFileSize = file.length();
        long actualFileCRC = FileUtil.calculateFileCrc(file);
        return fileSize == actualFileSize && fileCRC == actualFileCRC;
    }

    public static boolean isFileIntegrityCheckAvailable(@NonNull File file) {
        String filename = file.getAbsolutePath();
        // Needs at least one character before ".size" and only digits after ".crc".
        String regEx = ".+\\.size\\d+\\.crc\\d+";
        return filename.matches(regEx);
    }

    public static void addChecksumToFileName(@NonNull Context context, @NonNull String filePath) {
        long fileSize;
        // On builds above O_MR1 the size comes from a DocumentFile; if none can be created the
        // size is recorded as 0.
        if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
            DocumentFile targetFile = FileUtil.createDocumentFile(context, filePath, null);
            fileSize = targetFile != null ? targetFile.length() : 0;
        } else {
            fileSize = new File(filePath).length();
        }
        long fileCRC = FileUtil.calculateFileCrc(filePath);

        String checksum = String.format(".size%d.crc%d", fileSize, fileCRC);
        String newFilePath = filePath + checksum;
        // A RuntimeException from the move is printed and swallowed, so the file can stay under
        // its old name with no error reaching the caller.
        try {
            FileUtil.moveFile(context, filePath, newFilePath);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
