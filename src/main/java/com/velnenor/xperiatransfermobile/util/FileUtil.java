/*
 * Static helpers for the transfer's files: picking and creating destination folders per content
 * type, deleting and scanning files, naming duplicates, checksums, and restoring file dates from
 * embedded metadata. Paths start from getTempDir or the StorageUtils media folders and are
 * prepared through setupDirectory and setupFile. On SDKs above O_MR1, writes, deletes and renames
 * on removable storage go through createDocumentFile, which walks the document tree the
 * application holds as its pending Uri. updateMediaDatabaseForDirectory sets each file's modified
 * time from a PNG tEXt chunk, EXIF or video metadata, then hands the paths to the media scanner.
 * The only shared mutable state is sSuccessfulLocales, a static cache of locales that have parsed
 * PNG dates.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.Content;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

public class FileUtil {

    public static final String DIRECTORY_MUSIC = Environment.DIRECTORY_MUSIC;
    public static final String DIRECTORY_PICTURES = Environment.DIRECTORY_PICTURES;
    public static final String DIRECTORY_MOVIES = Environment.DIRECTORY_MOVIES;
    /**
     * A literal folder name: it is the documents folder on every SDK in getMediaFolderName, and in
     * getDocumentsPath only below KITKAT.
     */
    public static final String DIRECTORY_DOCUMENTS = "Documents";

    /**
     * Sits between the part number and the part count in names such as "song.mp3.pt3of5".
     */
    public static final String SUBINFO_PART_COUNT_SEPARATOR = "of";
    /**
     * Marker for an absent value: an expected CRC equal to it is not checked in uniqueFile, and
     * calculateFileCrc returns it on a read error; a file length is never -1, so as an expected
     * size it never matches.
     */
    public static final int UNDEFINED = -1;
    /*
    * This pattern is of the form .pt3of5
    * This pattern shall be added to the end of the file name
    * 3 meaning this is the third part of the file and 5 is the total number of parts
    * */
    public static final String SUBINFO_PART_NAME = ".pt";
    public static final int SUBINFO_PART_LEN = SUBINFO_PART_NAME.length();

    /*
    * This pattern is of the form .size1234.crc5678
    * This pattern shall be added to the end of the file name
    * 1234 meaning this is the size of the file and 5678 is the crc value of the file
    * */
    public static final String SUBINFO_SIZE_NAME = ".size";
    public static final int SUBINFO_SIZE_LEN = SUBINFO_SIZE_NAME.length();

    public static final String SUBINFO_CRC_NAME = ".crc";
    public static final int SUBINFO_CRC_LEN = SUBINFO_CRC_NAME.length();
    /**
     * Formats size then CRC, e.g. String.format(FORMAT_SIZE_CRC_PATH, 1234, 5678) gives
     * ".size1234.crc5678".
     */
    public static final String FORMAT_SIZE_CRC_PATH = SUBINFO_SIZE_NAME + "%d" + SUBINFO_CRC_NAME + "%d";
    /**
     * Matches names that end in a part suffix, e.g. "song.mp3.pt3of5"; the dot of
     * SUBINFO_PART_NAME is escaped, so only a literal dot matches.
     */
    public static final String REGEX_PART_FILENAME = ".+\\" + SUBINFO_PART_NAME + "\\d+" + SUBINFO_PART_COUNT_SEPARATOR + "\\d+";
    /**
     * Needs at least one character before ".size", digits after it, ".crc", one digit and then at
     * least one more character. "clip.mp4.size1234.crc5678" matches, but a one-digit CRC at the
     * very end does not.
     */
    public static final String REGEX_SIZE_CRC_FILENAME = ".+\\" + SUBINFO_SIZE_NAME + "\\d+\\" + SUBINFO_CRC_NAME + "\\d.+";
    /**
     * Base name, counter and extension: ("photo", 1, ".jpg") gives "photo(1).jpg".
     */
    public static final String FORMAT_NEW_FILE_NAME = "%s(%d)%s";

    public static final String DOT = ".";

    /**
     * Window size for backward byte searches, CRC reads and overwrite blocks; also the longest
     * sequence findIndexOfBytesInFile accepts.
     */
    private static final int BUFFER_SIZE = 8192;

    // Internal lossless storage date time format
    public static final String INTERNAL_IMAGE_DATE_TIME_FORMAT = "yyyy:MM:dd HH:mm:ss";
    /**
     * Used to parse METADATA_KEY_DATE strings in setModifyDateForVideo.
     */
    public static final String INTERNAL_VIDEO_DATE_TIME_FORMAT = "yyyyMMdd'T'HHmmss";
    /**
     * A character class of | \ ? * < " : > and /, all of which removeReservedChars strips.
     */
    private static final String RESERVED_FILENAME_CHARS_REG_EXP = "[|\\\\?\\*<\":>/]";
    // Supported file extensions for default data folders
    private static final String[] ALLOWED_MUSIC_FORMATS = {"mp3", "m4a", "aac", "flac"};
    private static final String[] ALLOWED_VIDEO_FORMATS = {"mov", "mp4", "m4v", "avi"};
    /**
     * These entries keep the leading dot, unlike the music and video lists, because
     * isAllowedDocumentFile matches with endsWith rather than getFileExtension.
     */
    public static final String[] ALLOWED_DOCUMENT_FORMATS = {
            ".pdf",
            ".docx",
            ".doc",
            ".rtf",
            ".xlsx",
            ".xls",
            ".pptx",
            ".ppt"
    };
    /**
     * Lower case and without a dot, so they compare against the lowercased result of
     * getFileExtension.
     */
    public static final String[] SUPPORTED_EXIF_FILE_EXTENSIONS = {"jpg", "jpeg", "heic", "heif"};
    /**
     * Matched with a case-sensitive endsWith in isHeicExtension, so ".HEIC" does not match.
     */
    public static final String[] HEIC_FILENAME_EXTENSIONS = {".heic", ".heif"};

    /**
     * Media-kind codes from XTConstants that isAllowedMediaKind accepts.
     */
    private static final int[] ALLOWED_IOS_MEDIA_KINDS = {
            XTConstants.IOS_MEDIA_KIND_MUSIC,
            XTConstants.IOS_MEDIA_KIND_AUDIOBOOK,
            XTConstants.IOS_MEDIA_KIND_ITUNES_UNIVERSITY
    };

    /**
     * PNG chunk layout: a 4-byte big-endian length, a 4-byte type, the data, then a 4-byte CRC
     * over the type and data.
     */
    private static final int CHUNK_LENGTH_BYTES_LENGTH = 4;
    private static final int CHUNK_TYPE_BYTES_LENGTH = 4;
    private static final int CHUNK_CRC_BYTES_LENGTH = 4;

    // Start region private data for PNG metadata
    private static final byte[] ASCII_IEND = "IEND".getBytes();
    private static final byte[] ASCII_TEXT = "tEXt".getBytes();
    private static final byte[] ASCII_CREATION_TIME = "Creation Time".getBytes();
    private static final byte[] ASCII_NULL = new byte[]{0};
    /**
     * Searched as one sequence, so only a tEXt chunk whose keyword is "Creation Time" is found,
     * not any other text chunk.
     */
    private static final byte[] ASCII_TEXT_AND_CREATION_TIME = "tEXtCreation Time".getBytes();

    /**
     * Locales that parsed a PNG date after the default locale had failed; they are tried before
     * the scan of every available locale. The list is static and unsynchronised and lasts for the
     * whole process.
     */
    private static List<Locale> sSuccessfulLocales = new ArrayList<>();
    // End region private data for PNG metadata

    // Start region: Helper methods for filetypes and names
    public static boolean isAllowedDocumentFile(String file) {
        // A null name is never an allowed document. The match ignores case, so "Report.PDF"
        // passes.
        if (file != null) {
            String filename = file.toLowerCase(Locale.US);

            for (String format : ALLOWED_DOCUMENT_FORMATS) {
                if (filename.toLowerCase().endsWith(format)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static File getTempDir() {
        // A single-level mkdir whose result is ignored, so it creates the folder only when the
        // external storage root already exists.
        File tempDir = new File((Environment.getExternalStorageDirectory() + File.separator + "XperiaTransferTemp"));
        tempDir.mkdir();
        return tempDir;
    }

    public static File getStorageFolder(Content content) {
        File destinationFolder;
        // Maps each media type to its public folder; any other content type falls back to the
        // external temp folder.
        switch (content) {
            case PHOTOS:
                destinationFolder = StorageUtils.getPicturesDirectory();
                break;
            case MUSIC:
                destinationFolder = StorageUtils.getMusicDirectory();
                break;
            case VIDEO:
                destinationFolder = StorageUtils.getMoviesDirectory();
                break;
            case DOCUMENTS:
                destinationFolder = StorageUtils.getDocumentsDirectory();
                break;
            default:
                destinationFolder = getTempDir();
                break;
        }
        // StorageUtils may return null, which is passed back unchanged; otherwise only the last
        // missing level is created.
        if (destinationFolder != null && !destinationFolder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            destinationFolder.mkdir();
        }
        return destinationFolder;
    }

    public static File getSdCardMediaFolder(Context context, Content content) {
        // The media subfolder is only named here, not created; getSdCardTempDir does create the
        // temp folder itself.
        return new File(getSdCardTempDir(context), getMediaFolderName(content));
    }

    public static String getMediaFolderName(Content content) {
        switch (content) {
            case PHOTOS:
                return "Photos";
            case MUSIC:
                return "Music";
            case VIDEO:
                return "Videos";
            case DOCUMENTS:
                return DIRECTORY_DOCUMENTS;
            default:
                return null;
        }
    }

    /**
     * Creates the whole missing chain with mkdirs and returns the same object, so calls can be
     * nested. Null passes straight through.
     */
    public static File setupDirectory(File directory) {
        if (directory != null && !directory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
        }
        return directory;
    }

    @NonNull
    public static File setupFile(@NonNull File file) {
        // Creates the parent folders, then an empty file if none exists. An IOException is
        // swallowed, so callers cannot rely on the file existing afterwards.
        if (file != null)
            try {
                setupDirectory(file.getParentFile());
                if (!file.exists())
                    file.createNewFile();
            } catch (IOException e) {
                // Ignored, the file is returned as it is
            }

        return file;
    }

    /**
     * Marks a file as temporary: it is deleted when the app's VM exits.
     */
    public static void setTempFile(File file) {
        file.deleteOnExit();
    }


    /**
     * Rebuilds the source's subfolder layout under the destination. The part of path after the
     * content's standard folder (Music, DCIM or Pictures/Movies, Documents) is cut before the last
     * occurrence of rootMediaFolder and created under destinationDirectory. When nothing matches,
     * destinationDirectory is returned unchanged. Example: PHOTOS, path
     * "/sdcard/DCIM/Camera/a.jpg" and rootMediaFolder "a.jpg" give "/Camera/", so DCIM/Camera is
     * returned.
     */
    public static File getTrueMediaDestinationPath(String path, String rootMediaFolder, File destinationDirectory, Content content) {
        String destinationPathFromContentFolder = null;
        String destinationPathFromRoot;
        switch (content) {
            case MUSIC:
                destinationPathFromContentFolder = getDestinationDirectory(path, Environment.DIRECTORY_MUSIC);
                break;
            case PHOTOS:
            case VIDEO:
                String lookingDir = content == Content.PHOTOS ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;

                // These positions decide which standard folder owns the path; the folder nearest
                // the root wins.
                int indexInDownloads = path.indexOf(File.separator + Environment.DIRECTORY_DOWNLOADS);
                int indexInDCIM = path.indexOf(File.separator + Environment.DIRECTORY_DCIM);
                int indexInDestDir = path.indexOf(File.separator + lookingDir);

                // We don't copy folders directly under Downloads
                if (indexInDownloads != -1 && (indexInDownloads < indexInDCIM
                        || indexInDownloads < indexInDestDir)) {
                    // Downloads sitting above DCIM or above the media folder leaves the
                    // destination unchanged. Downloads alone also ends with nothing matched,
                    // because both branches below need DCIM or the media folder.
                    break;
                }

                // DCIM wins when it is the only match or sits higher. Its files then go under the
                // DCIM directory rather than the destination that was passed in.
                if (indexInDCIM != -1 && (indexInDestDir == -1 || indexInDCIM < indexInDestDir)) {
                    destinationPathFromContentFolder = getDestinationDirectory(path, Environment.DIRECTORY_DCIM);
                    destinationDirectory = StorageUtils.getDcimDirectory();
                } else if (indexInDestDir != -1 && (indexInDCIM == -1 || indexInDestDir < indexInDCIM)) {
                    destinationPathFromContentFolder = getDestinationDirectory(path, lookingDir);
                }

                break;
            case DOCUMENTS:
                destinationPathFromContentFolder = getDestinationDirectory(path, FileUtil.getDocumentsPath());
                break;
        }

        if (destinationPathFromContentFolder != null) {
            // Only a hit past index 0 trims the path. A miss (-1), or a path that starts with
            // rootMediaFolder, keeps the destination as it is.
            int index = destinationPathFromContentFolder.lastIndexOf(rootMediaFolder);

            if (index > 0) {
                destinationPathFromRoot = destinationPathFromContentFolder.substring(0, index);
                destinationDirectory = setupDirectory(new File(destinationDirectory, destinationPathFromRoot));
            }
        }

        return destinationDirectory;
    }

    public static File getFile(String filePath) {
        return new File(filePath);
    }

    /**
     * Builds a depth-first list of the absolute paths of non-directory entries; directories are
     * descended into but not listed. Unreadable folders, where listFiles is null, add nothing.
     */
    public static Collection<String> getFilePathsInDirectory(File fileOrDirectory) {
        Collection<String> filesList = new ArrayList<>();
        if (fileOrDirectory != null) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file != null) {
                        if (file.isDirectory()) {
                            filesList.addAll(FileUtil.getFilePathsInDirectory(file));
                        } else {
                            filesList.add(file.getAbsolutePath());
                        }
                    }
                }
            }
        }

        return filesList;
    }

    public static File getSdCardTempDir(Context context) {
        // Called each time, mkdirs creates the temp folder on the card if it is missing.
        return setupDirectory(new File(StorageUtils.getRemovableStoragePath(context), "XperiaTransferTemp"));
    }

    public static boolean isSdCardWritable(Context context) {
        boolean isWritable = true;
        // Above O_MR1 the card is reached through the document tree, so the probe creates and
        // deletes a document. Below that, a plain File probe is used.
        if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
            // The probe name is appended directly to the removable path, with no separator between
            // them.
            DocumentFile file = createDocumentFile(context, String.format("%s%s", StorageUtils.getRemovableStoragePath(context), "XperiaTransferTempFile"), "text/plain");

            if (file == null || !file.exists()) {
                isWritable = false;
            } else {
                file.delete();
            }
        } else {
            File tempFile = new File(StorageUtils.getRemovableStoragePath(context), "XperiaTransferTempFile");
            try {
                // If the probe file already exists, createNewFile returns false, nothing is
                // deleted and the card still counts as writable. Only an IOException marks it
                // unwritable.
                if (tempFile.createNewFile()) {
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.delete();
                }
            } catch (IOException e) {
                isWritable = false;
            }
        }
        return isWritable;
    }

    public static boolean sdCardBackupExists(Context context) {
        File sdCardTempDir = new File(StorageUtils.getRemovableStoragePath(context), "XperiaTransferTemp");

        // True only when the temp folder exists and holds at least one entry.
        return sdCardTempDir.exists()
                && sdCardTempDir.listFiles() != null
                && sdCardTempDir.listFiles().length > 0;
    }

    @Nullable
    public static File getApkDir() {
        File dir = new File(getTempDir(), "ExtractedAppsTemp");
        // Never creates the folder; null means it does not exist.
        return !dir.exists() ? null : dir;
    }

    public static void updateMediaDatabaseForDirectory(Context context, File directory) {

        Collection<String> filesList = getFilePathsInDirectory(directory);

        if (!filesList.isEmpty()) {
            String[] filesToScan = filesList.toArray(new String[filesList.size()]);

            // Each file's modified time is restored from its own metadata before the whole batch
            // goes to the scanner below. Files of any other type are scanned unchanged.
            for (String filePath : filesToScan) {
                File file;
                if (isPngExtension(filePath)) {
                    file = new File(filePath);
                    FileUtil.setModifyDateFromPngChunk(file);
                } else if (isExifSupportedExtension(filePath)) {
                    file = new File(filePath);
                    FileUtil.setModifyDateFromExif(file);
                } else if (isAllowedVideoExtension(filePath)) {
                    file = new File(filePath);
                    FileUtil.setModifyDateForVideo(file);
                }
            }

            // Called without MIME types or a callback; the scan runs asynchronously, after this
            // call returns.
            MediaScannerConnection.scanFile(context, filesToScan, null, null);
        }
    }

    /**
     * Used to push all files to Android's internal media database
     *
     * @param context - the application context
     */
    public static void updateMediaDatabaseForMediaDirectories(Context context) {
        // Runs the folder sweeps of MediaDatabaseUpdateTask on a background thread, so this
        // returns before scanning ends.
        new MediaDatabaseUpdateTask().execute(context);
    }

    /**
     * Deletes a file or directory at the given path
     *
     * @param path absolute path to the file to delete
     * @return true if the file or directory was deleted successfully
     */
    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    public static boolean deleteFile(Context context, String path) {
        // Above O_MR1 deletion goes through the document tree, which only covers paths on
        // removable storage. createDocumentFile creates any missing folders and file before the
        // delete, and returns null for other paths, which gives false.
        if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
            DocumentFile sourceFile = createDocumentFile(context, path, null);
            if (sourceFile != null) {
                return sourceFile.delete();
            }
            return false;
        } else {
            return deleteFile(new File(path));
        }
    }

    /**
     * Removes a file or directory and its contents recursively.
     * Warning: this method deletes files without moving them to trash - there is no way to undo
     *
     * @param file the file to delete
     * @return true if the file or directory was deleted successfully
     */
    public static boolean deleteFile(File file) {
        boolean ok = false;
        if (file != null && file.exists()) {
            // Children are deleted first because File.delete fails on a non-empty directory. A
            // child's failure is not reported; it only makes the parent's delete return false.
            if (file.isDirectory() && file.listFiles() != null) {
                for (File subFile : file.listFiles()) {
                    deleteFile(subFile);
                }
            }
            ok = file.delete();
        }
        return ok;
    }

    /**
     * Deletes an entire directory contents - does NOT delete the directory itself
     *
     * @param directoryPath path to the directory which should be deleted
     * @param skipFileName  (Nullable) file which should be skipped, not deleted
     */
    public static void clearDirectoryContent(String directoryPath, String skipFileName) {
        File dir = getFile(directoryPath);
        if (dir.exists() && dir.isDirectory() && dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                // Only top-level entries are compared by name; a skipped folder keeps all of its
                // contents.
                boolean shouldDelete = skipFileName == null || !skipFileName.equals(file.getName());
                if (shouldDelete) {
                    deleteFile(file);
                }
            }
        }
    }

    public static void deleteSdCardTempDir(Context context) {
        // Does nothing in test builds or when external storage is not usable.
        if (!XTConstants.TEST_VERSION && StorageUtils.isExternalStorageUsable(context)) {
            if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
                TransferApplication transferApplication = (TransferApplication) context.getApplicationContext();
                // On newer SDKs the temp folder is looked up by name at the root of the granted
                // tree and deleted as a single document.
                DocumentFile treeDocument = DocumentFile.fromTreeUri(context, transferApplication.getPendingUri());
                DocumentFile tempFolderDocument = treeDocument.findFile("XperiaTransferTemp");
                if (tempFolderDocument != null && tempFolderDocument.exists()) {
                    if (!tempFolderDocument.delete()) {
                        TransferLog.w("Temp directory not deleted!");
                    }
                }
            } else {
                File tempDir = new File(StorageUtils.getRemovableStoragePath(context), "XperiaTransferTemp");
                deleteRecursive(tempDir, null);
            }
        }
    }

    public static void deleteTempDir() {
        if (!XTConstants.TEST_VERSION) {
            deleteRecursive(new File(Environment.getExternalStorageDirectory(), "XperiaTransferTemp"), null);
        }
    }

    /**
     * Deletes depth-first. With a non-null matchingString, only children whose names contain it
     * are recursed into, but the starting file is always deleted last.
     */
    public static void deleteRecursive(File fileOrDirectory, String matchingString) {
        if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null) {
            for (File child : fileOrDirectory.listFiles()) {
                if (matchingString == null || (child.getName().contains(matchingString))) {
                    deleteRecursive(child, matchingString);
                }
            }
        }

        // Renames the entry to a path with the current milliseconds appended and deletes that
        // path. The delete acts only on the renamed path, so the original remains if renameTo
        // fails.
        File remove = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
        fileOrDirectory.renameTo(remove);
        remove.delete();
    }

    public static Collection<String> listExternalStorageFiles() {
        return getFilePathsInDirectory(Environment.getExternalStorageDirectory());
    }

    public static Collection<String> listExternalStorageFiles(String extSdPath) {
        return getFilePathsInDirectory(getFile(extSdPath));
    }

    /**
     * Deletes a list of files and sends them to Android's Media Scanner in order to remove them
     * from the media store as well
     *
     * @param context   - the application context
     * @param filePaths - the paths to the files which are to be deleted
     */
    public static void deleteFilesAndScan(@NonNull Context context, @NonNull ArrayList<String> filePaths) {
        // Files are deleted before the scan below, so the scanner finds them gone. A failed delete
        // is not reported.
        for (String path : filePaths) {
            File file = new File(path);
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }

        TransferLog.secureLog("Files sent to media scanner: " + filePaths);

        // The callback only logs each completed path.
        MediaScannerConnection.scanFile(context, filePaths.toArray(new String[filePaths.size()]), null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        TransferLog.secureLog("Media scan completed for " + path);
                    }
                });
    }

    public static File getRestoreFile(Context context, Content content) {
        // This helper, createRestoreFile and createBackupFile only build a File inside the package
        // folder. getPackageDirectory creates that folder, but the file itself is not created.
        String packageName = ContentMap.getPackageName(content, content == Content.CONTACTS_AND_CALL_LOG);
        return new File(getPackageDirectory(context, packageName), "restore");
    }

    public static File createRestoreFile(Context context, Content content) {
        String packageName = ContentMap.getPackageName(content, content == Content.CONTACTS_AND_CALL_LOG);
        return new File(getPackageDirectory(context, packageName), "restore");
    }

    public static File createBackupFile(Context context, Content content) {
        String packageName = ContentMap.getPackageName(content, content == Content.CONTACTS_AND_CALL_LOG);
        return new File(getPackageDirectory(context, packageName), "backup");
    }

    /**
     * Maps a path on removable storage to a DocumentFile under the tree the application holds as
     * its pending Uri, creating missing folders and an empty file on the way. The removable prefix
     * is stripped and the rest is split on separators: every piece but the last is a folder, found
     * or created in turn, and the last piece is the file. Example: with the prefix "/storage/sd/",
     * the path "/storage/sd/Temp/a.txt" yields ["Temp", "a.txt"]. A path off the card, or no
     * removable path at all, gives null.
     */
    public static DocumentFile createDocumentFile(Context context, String sourcePath, String mimeType) {
        TransferApplication application = (TransferApplication) context.getApplicationContext();
        DocumentFile currentDocument = DocumentFile.fromTreeUri(context, application.getPendingUri());
        String secondaryStoragePath = StorageUtils.getRemovableStoragePath(context);
        String[] fileNamePieces = null;
        if (secondaryStoragePath != null) {
            if (sourcePath.contains(secondaryStoragePath)) {
                // String.replace removes every occurrence of the prefix, not only the leading one.
                fileNamePieces = sourcePath.replace(secondaryStoragePath, "").split(File.separator);
            }
        }

        if (fileNamePieces != null) {
            for (int i = 0; i < fileNamePieces.length - 1; i++) {
                DocumentFile documentFile = currentDocument.findFile(fileNamePieces[i]);

                if (documentFile == null || !documentFile.exists()) {
                    currentDocument = currentDocument.createDirectory(fileNamePieces[i]);
                } else {
                    currentDocument = documentFile;
                }
            }
        }

        if (currentDocument != null && currentDocument.exists() && fileNamePieces != null) {
            DocumentFile newDocument = currentDocument.findFile(fileNamePieces[fileNamePieces.length - 1]);

            if (newDocument == null || !newDocument.exists()) {
                // Without a MIME type, the document is created as generic binary data.
                String mimeTypeTmp = mimeType != null ? mimeType : "application/octet-stream";
                newDocument = currentDocument.createFile(mimeTypeTmp, fileNamePieces[fileNamePieces.length - 1]);
            }
            return newDocument;
        }

        return null;
    }

    public static String getCacheDirPath(Context context) {
        return getCacheDir(context).getAbsolutePath();
    }

    public static String getFilesDirPath(Context context) {
        // getFilesDir returns the external storage root, so this is the shared temp folder under
        // it, created one level deep if it is missing.
        String tempDir = getFilesDir(context).getAbsolutePath() + File.separator + "XperiaTransferTemp";
        File sdTempDir = new File(tempDir);
        if (!sdTempDir.exists()) {
            sdTempDir.mkdir();
        }
        return tempDir;
    }

    public static void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies through a 128 KiB buffer. The output is flushed, but neither stream is closed
        // here.
        byte[] buffer = new byte[128 * 1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        outputStream.flush();
    }
    // End region: Helper methods for filetypes and names

    // Start region: Utility methods for file operations

    public static long getFileSize(String path) {
        // File.length gives 0 for a missing path.
        return (new File(path)).length();
    }

    public static boolean isAllowedMusicFileExtension(String file) {
        // The comparison ignores case; a name without a dot is compared whole.
        String extension = getFileExtension(file);
        boolean isExtensionValid = false;

        for (String format : ALLOWED_MUSIC_FORMATS) {
            if (format.equalsIgnoreCase(extension)) {
                isExtensionValid = true;
                break;
            }
        }

        return isExtensionValid;
    }

    public static boolean isPngExtension(String file) {
        // Ignores case, so "image.PNG" qualifies.
        return getFileExtension(file).equalsIgnoreCase("png");
    }

    public static boolean isExifSupportedExtension(String file) {
        boolean isExtensionSupported = false;
        String extension = getFileExtension(file);

        for (String ext : SUPPORTED_EXIF_FILE_EXTENSIONS) {
            if (extension.toLowerCase().equals(ext)) {
                isExtensionSupported = true;
                break;
            }
        }

        return isExtensionSupported;
    }

    /**
     * Returns the extension of the given file.
     *
     * @param file filename with extension
     * @return file extension as a string. Returns the whole filename if no extension exists.
     */
    public static String getFileExtension(String file) {
        // Splits on literal dots and takes the last piece: "a.tar.gz" gives "gz" and "README"
        // gives "README". split drops a trailing empty piece, so "name." gives "name".
        String[] fileName = file.split("\\.");
        return fileName[fileName.length - 1];
    }

    public static boolean isAllowedMediaKind(int mediaKind) {
        boolean result = false;

        for (int allowedMediaKind : ALLOWED_IOS_MEDIA_KINDS) {
            if (mediaKind == allowedMediaKind) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static File getReceivedFile(String fileName) {
        // Received files are placed in the "received" subfolder of the temp folder.
        File receivedDir = new File(getTempDir().getAbsolutePath() + File.separator + "received");
        File baseDir = receivedDir;
        if (!receivedDir.exists()) {
            if (!receivedDir.mkdirs())
                receivedDir = null;
        }
        // Rejects names that resolve outside that folder, such as "../x".
        if (!isInsideDirectory(baseDir, new File(baseDir, fileName))) {
            throw new IllegalArgumentException("File name points outside the received directory: " + fileName);
        }
        return new File(receivedDir, fileName);
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // The trailing separator stops a sibling folder such as "received2" from passing the
            // prefix test. An I/O failure counts as outside.
            String directoryPath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(directoryPath);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isAllowedVideoExtension(String file) {
        String extension = getFileExtension(file);
        boolean isExtensionValid = false;

        for (String format : ALLOWED_VIDEO_FORMATS) {
            if (format.equalsIgnoreCase(extension)) {
                isExtensionValid = true;
                break;
            }
        }

        return isExtensionValid;
    }

    private static File getFilesDir(Context context) {
        // Ignores the context and returns the shared external storage root.
        return Environment.getExternalStorageDirectory();
    }

    private static File getCacheDir(Context context) {
        return context.getCacheDir();
    }

    private static File getPackageDirectory(Context context, String packageName) {
        String directoryPath = getFilesDirPath(context) + File.separator + packageName;
        File directory = new File(directoryPath);

        // Null when the folder is missing and mkdirs fails.
        return !directory.exists() && !directory.mkdirs() ? null : directory;
    }

    @NonNull
    public static Pair<File, Boolean> uniqueFile(@Nullable File targetDir, @NonNull String fileName) {
        // With both expectations UNDEFINED, any existing file fails the size check, because its
        // length is never -1. An existing name therefore always gets a numbered variant.
        return uniqueFile(targetDir, fileName, UNDEFINED, UNDEFINED);
    }

    @NonNull
    public static Pair<File, Boolean> uniqueFile(@Nullable File targetDir, @NonNull String fileName,
                                                 long expectedSize, long expectedCrc) {
        // Returns the file to use, paired with a flag that is true only when the original name
        // exists and already matches expectedSize and, unless expectedCrc is UNDEFINED,
        // expectedCrc.
        File candidate = new File(targetDir, fileName);
        Boolean exists = candidate.exists();

        // An existing file with the right size and CRC is reused as it is. Any other existing file
        // leads to the search for a new name below.
        if (exists
                && (candidate.length() != expectedSize
                || expectedCrc != UNDEFINED && calculateFileCrc(candidate) != expectedCrc)) {
            int count = 1;
            int pos = fileName.lastIndexOf(DOT);
            int end = fileName.length();
            String ext = "";
            // Only a dot after the first character splits off an extension, so ".nomedia" keeps
            // its whole name as the base.
            if (pos > 0) {
                ext = fileName.substring(pos, end);
                fileName = fileName.substring(0, pos);
            }

            // Tries "photo(1).jpg", "photo(2).jpg" and so on, stopping at the first name that is
            // free or whose file already matches. The flag is set false either way.
            do {
                String newFileName = String.format(FORMAT_NEW_FILE_NAME, fileName, count, ext);
                candidate = new File(targetDir, newFileName);
                count++;
            } while (candidate.exists()
                    && (candidate.length() != expectedSize
                    || expectedCrc != UNDEFINED && calculateFileCrc(candidate) != expectedCrc));
            exists = false;
        }

        // The chosen file is created empty on disk if it does not exist yet.
        setupFile(candidate);
        return new Pair<>(candidate, exists);
    }

    /**
     * Removes all characters considered reserved (and typical path separators) from a given
     * String. Also trims the string from flanking spaces.
     *
     * @param value A String to be sanitized.
     * @return The sanitized String.
     */
    public static String removeReservedChars(String value) {
        // Example: " a:b/c?.txt " becomes "abc.txt".
        return value.replaceAll(RESERVED_FILENAME_CHARS_REG_EXP, "").trim();
    }

    public static String sha1(String s) {
        try {
            // Hashes the UTF-8 bytes and returns 40 lower-case hex characters, or an empty string
            // if the digest or the charset is unavailable.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(s.getBytes("UTF-8"));
            return byteToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String byteToHex(final byte[] hash) {
        StringBuilder result = new StringBuilder();
        for (byte b : hash) {
            // A Byte argument formats as its unsigned value, so -1 gives "ff" and each byte yields
            // exactly two characters.
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    public static void copyFile(File from, File to) throws IOException {
        TransferLog.secureLog("Copying file: " + from.getPath());
        // The new FileOutputStream makes this call resolve to the FileInputStream/FileOutputStream
        // overload, which closes both streams.
        try (FileInputStream in = new FileInputStream(from)) {
            copyFile(in, new FileOutputStream(to));
        }
    }

    public static void copyFile(Context context, String from, String to) throws IOException {
        TransferLog.secureLog("Copying file from " + from + " to " + to);
        try (FileInputStream in = new FileInputStream(from)) {
            // openFileOutputStream is declared to return FileOutputStream, so this call also
            // resolves to the overload that closes both streams.
            copyFile(in, openFileOutputStream(context, to));
        }
    }

    public static void copyFile(FileInputStream from, FileOutputStream to) throws IOException {
        try {
            byte[] buf = new byte[8096];
            int len;
            // Reads until the end of the stream (-1). Both streams are closed in finally even when
            // copying throws, and errors on close are only printed.
            while ((len = from.read(buf)) >= 0) {
                to.write(buf, 0, len);
            }
            to.flush();
        } finally {
            if (to != null) {
                try {
                    to.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (from != null) {
                try {
                    from.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void moveFile(Context context, String from, String to) {
        TransferLog.secureLog("Moving file from " + from + " to " + to);
        // On newer SDKs only the last segment of "to" becomes the new name, so the document is
        // renamed inside its current folder. Below that, File.renameTo does the move and its
        // result is ignored.
        if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
            DocumentFile sourceFile = createDocumentFile(context, from, null);
            if (sourceFile != null) {
                String newFileName = to.substring(to.lastIndexOf(File.separatorChar) + 1);
                sourceFile.renameTo(newFileName);
            }
        } else {
            new File(from).renameTo(new File(to));
        }
    }

    /**
     * Finds the index of a byte sequence in a file, searching backwards from the end of the file.
     *
     * @param file   the file to search
     * @param toFind the byte sequence to find, maximum length 8192 bytes
     * @return long   index of the last occurrence of the byte sequence in the file,
     * or -1 if the sequence could not be found.
     */
    private static long findIndexOfBytesInFile(@NonNull File file, @NonNull byte[] toFind) {

        if (toFind.length > BUFFER_SIZE) {
            TransferLog.e("Parameter \"toFind\" is too long, maximum allowed length:" + BUFFER_SIZE + ", actual length:" + toFind.length);
            return -1;
        }

        long index = -1;
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {

                long filesize = file.length();
                // The search starts with the last BUFFER_SIZE bytes of the file.
                long offset = filesize - BUFFER_SIZE;
                // Files smaller than the buffer are searched from the start
                if (offset < 0) {
                    offset = 0;
                }

                byte[] buffer = new byte[BUFFER_SIZE];
                boolean found;

                searchWindows:
                while (true) {
                    raf.seek(offset);
                    raf.read(buffer);

                    // Each window is scanned backwards, so the first hit is the last occurrence in
                    // the file.
                    int i = buffer.length - toFind.length;
                    scanWindow:
                    while (true) {

                        if (i >= 0) {
                            found = true;
                            compareBytes:
                            for (int j = 0; j < toFind.length; j++) {
                                if (buffer[i + j] != toFind[j]) {
                                    found = false;
                                    break compareBytes;
                                }
                            }
                            if (found) {
                                index = offset + i;
                                break searchWindows;
                            }
                        } else if (offset != 0) {
                            // No hit in this window: move on to the next, earlier one.
                            break scanWindow;
                        } else {
                            // The window at offset 0 has been scanned with no hit, so index stays
                            // -1.
                            break searchWindows;
                        }
                        i--;
                    }
                    // The next window ends toFind.length - 1 bytes inside the previous one, so a
                    // sequence that crosses the boundary is still found. Example: a 20000-byte
                    // file and a 4-byte pattern give windows at 11808, then 3619, then 0 after
                    // clamping.
                    offset = offset - BUFFER_SIZE + toFind.length - 1;
                    if (offset < 0) {
                        offset = 0;
                    }
                }

            } finally {
                raf.close();
            }
        } catch (IOException e) {
            TransferLog.e(e.getMessage());
            index = -1;
        }

        return index;
    }

    /**
     * Returns the date as a RFC 1123 date formatted string
     *
     * @param file the file to check
     * @return null on error, else the RFC1123 formatted date string
     */
    @Nullable
    private static String getRFC1123Date(@NonNull File file) {
        // Starts from the last-modified time. When the SDK check passes, the file system's
        // creation time replaces it; a failed read keeps lastModified.
        long time = file.lastModified();
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            // Use new API for getting the file creation time
            try {
                Path path = file.toPath();
                time = Files.readAttributes(path, BasicFileAttributes.class).creationTime().toMillis();
            } catch (IOException e) {
                TransferLog.e(e.getMessage());
            }

        }
        String date;

        // A time of 0, as for a missing file, gives null, which makes writeDateChunkToPng stop.
        if (time < 1) {
            date = null;
        } else {
            // Formatted in the default locale, so day and month names may not be English.
            // getLastModifyDateFromPngData therefore tries several locales when it reads the date
            // back.
            date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.getDefault()).format(new Date(time));
        }

        return date;
    }

    /**
     * Sets the files modification date by extracting "Creation time" data from PNG-chunk inside the file.
     *
     * @param file PNG-file.
     */
    private static void setModifyDateFromPngChunk(@NonNull File file) {
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {

                // The match points at the chunk type; stepping back 4 bytes reaches the length
                // field. A miss (-1) gives -5, which stops the method below.
                long textAndCreationTimeChunkTypeStartOffset = findIndexOfBytesInFile(file, ASCII_TEXT_AND_CREATION_TIME);
                long textAndCreationTimeChunkStartOffset = textAndCreationTimeChunkTypeStartOffset - CHUNK_LENGTH_BYTES_LENGTH;

                if (textAndCreationTimeChunkStartOffset < 0) {
                    TransferLog.e("Error, index too small: " + textAndCreationTimeChunkStartOffset + ", aborting");
                    return;
                }

                // Get chunk length (bytes)
                byte[] chunkLengthBytes = new byte[CHUNK_LENGTH_BYTES_LENGTH];
                raf.seek(textAndCreationTimeChunkStartOffset);
                raf.readFully(chunkLengthBytes);
                ByteBuffer wrapped = ByteBuffer.wrap(chunkLengthBytes);
                // ByteBuffer reads big-endian by default, the byte order PNG uses.
                int dataSectionLength = wrapped.getInt();

                // Read the "Creation Time" (Key -> Value "Null" char)
                byte[] chunkDataBytes = new byte[dataSectionLength];
                // The data starts after the 4-byte length and the 4-byte type.
                long chunkDataStarOffset = textAndCreationTimeChunkStartOffset + CHUNK_LENGTH_BYTES_LENGTH + CHUNK_TYPE_BYTES_LENGTH;
                raf.seek(chunkDataStarOffset);
                raf.readFully(chunkDataBytes);

                // Get the CRC
                byte[] crcBytes = new byte[CHUNK_CRC_BYTES_LENGTH];
                raf.seek(chunkDataStarOffset + dataSectionLength);
                raf.readFully(crcBytes);
                ByteBuffer wrappedCrc = ByteBuffer.wrap(crcBytes);
                int crc = wrappedCrc.getInt();

                // The chunk CRC covers the type and the data, not the length.
                CRC32 crc32 = new CRC32();
                crc32.update(ASCII_TEXT);
                crc32.update(chunkDataBytes);

                // The stored CRC was read as a signed int, so the unsigned CRC32 value is cast to
                // int before the comparison.
                if (crc == (int) crc32.getValue()) {
                    Date dateTime = getLastModifyDateFromPngData(chunkDataBytes);
                    if (dateTime != null) {
                        if (!file.setLastModified(dateTime.getTime())) {
                            TransferLog.d("Set modify date from PNG chunk FAIL!");
                        }
                    }
                } else {
                    TransferLog.d("Crc check failed for file:" + file.getName());
                }

            } finally {
                raf.close();
            }
        } catch (IOException e) {
            TransferLog.e(e.getMessage());
        }
    }

    /**
     * Gets the last modification date from PNG chunk data.
     *
     * @param chunkDataBytes the PNG chunk data (bytes)
     * @return The Date if successful, else null.
     */
    @Nullable
    private static Date getLastModifyDateFromPngData(byte[] chunkDataBytes) {

        // Tries the default locale, then the cached locales, then every available locale; the
        // first that parses wins. A locale is cached only when it is found in the last pass.
        Date dateTime = getLastModifyDateForLocale(chunkDataBytes, Locale.getDefault());

        if (dateTime == null) {
            for (Locale locale : sSuccessfulLocales) {
                dateTime = getLastModifyDateForLocale(chunkDataBytes, locale);
                if (dateTime != null)
                    break;
            }
            if (dateTime == null) {
                for (Locale locale : DateFormat.getAvailableLocales()) {
                    dateTime = getLastModifyDateForLocale(chunkDataBytes, locale);
                    if (dateTime != null) {
                        sSuccessfulLocales.add(locale);
                        return dateTime;
                    }
                }
            }
        }

        return dateTime;
    }

    /**
     * Creates a SimpleDateFormat for a locale and tries to extract the date from PNG data
     * using this format.
     * <p>
     * Example format: "Mon, 15 Feb 2016 23:59:59 GMT"
     * Example chunk data: 'Creation Time'(as bytes), NULL(char), 'Mon, 18 Jul 2016 10:28:32 GMT'(as bytes)
     *
     * @param chunkDataBytes          A byte array containing the 'Creation Time' data from a PNG file
     * @param localeForDateTimeFormat The locale which is used to convert the date string in the
     *                                chunk data to an actual Date.
     * @return The Date if successful, else null.
     */
    @Nullable
    private static Date getLastModifyDateForLocale(byte[] chunkDataBytes, Locale localeForDateTimeFormat) {
        Date dateTime = null;
        try {
            String dateFormatString = "EEE, dd MMM yyyy HH:mm:ss z";
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString, localeForDateTimeFormat);

            String chunkData = new String(chunkDataBytes, "UTF-8");

            // Cut out 'Creation Time' key
            int creationTimeValueStartIndex = chunkData.indexOf(new String(ASCII_NULL, "UTF-8")) + 1;
            // The value starts just after the first NUL byte. With no NUL, indexOf gives -1, so
            // the whole string is parsed.
            String realDateString = chunkData.substring(creationTimeValueStartIndex);

            // parse(String) accepts a leading match, so any text after the time zone is ignored.
            dateTime = dateFormat.parse(realDateString);

        } catch (ParseException e) {
            // Date conversion failed, the caller tries other locales
        } catch (UnsupportedEncodingException uee) {
            // UTF-8 is always supported
        }
        return dateTime;
    }

    /**
     * Writes a chunk to a PNG file containing the file's creation date.
     * <p>
     * Assumes the provided file is of PNG file type and PNG chunk structure.
     * Aborts if a creation time chunk is already present.
     *
     * @param file The PNG file to work on
     */
    public static void writeDateChunkToPng(@NonNull File file) {


        // Check for existing 'Creation Time' chunk
        long indexCreationTimeChunk = findIndexOfBytesInFile(file, ASCII_TEXT_AND_CREATION_TIME);
        // A file that already carries the chunk is left untouched, so repeated calls add only one
        // chunk.
        if (indexCreationTimeChunk > -1) {
            TransferLog.e("\"CreationTime\"-chunk already exists, aborting");
            return;
        }

        // Steps back from the IEND type to its 4-byte length field (the CRC constant has the same
        // size). The new chunk is written at that point, just before IEND.
        long iendChunkLengthBytesStartIndex = findIndexOfBytesInFile(file, ASCII_IEND) - CHUNK_CRC_BYTES_LENGTH;
        if (iendChunkLengthBytesStartIndex < 0) {
            TransferLog.e("Error, index too small: " + iendChunkLengthBytesStartIndex + ", aborting");
            return;

        }

        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                String creationTimeRFC1123 = getRFC1123Date(file);

                if (creationTimeRFC1123 == null) {
                    TransferLog.e("Failed getting RFC1123 date, aborting");
                    return;
                }

                // Keyword + '\0' + value
                byte[] chunkType = ASCII_TEXT;
                baos.write(ASCII_CREATION_TIME);
                baos.write(ASCII_NULL);
                baos.write(creationTimeRFC1123.getBytes("UTF-8"));

                // The data is "Creation Time", a NUL byte and the date string, the tEXt
                // keyword/value layout. The length field below counts only these data bytes.
                byte[] creationTimeChunkDataLatin1 = baos.toByteArray();

                // Convert data length (int) to byte[]
                byte[] lengthBytes = ByteBuffer.allocate(CHUNK_LENGTH_BYTES_LENGTH).putInt(creationTimeChunkDataLatin1.length).array();

                CRC32 crc32 = new CRC32();
                crc32.update(chunkType);
                crc32.update(creationTimeChunkDataLatin1);

                byte[] crcArray = ByteBuffer.allocate(CHUNK_CRC_BYTES_LENGTH).putInt((int) crc32.getValue()).array();

                // Splitting file into parts to rearrange when insert the new chunk
                // 1. From start of IEND-chunk to end of file
                byte[] fileEnd = new byte[(int) (file.length() - iendChunkLengthBytesStartIndex)];
                // The IEND chunk and everything after it are read into memory. They are written
                // back after the new chunk, so they move down by the new chunk's size.
                raf.seek(iendChunkLengthBytesStartIndex);
                raf.readFully(fileEnd, 0, fileEnd.length);

                // Write new bytes (lengthBytes + chunkType + creationTimeChunkDataLatin1 + crcArray) + fileEnd
                raf.seek(iendChunkLengthBytesStartIndex);
                raf.write(lengthBytes);
                raf.write(chunkType);
                raf.write(creationTimeChunkDataLatin1);
                raf.write(crcArray);
                raf.write(fileEnd);
            } finally {
                baos.close();
                raf.close();
            }
        } catch (IOException e) {
            TransferLog.d(e.getMessage());
        }
    }

    /**
     * Sets the files modification date by extracting DateTime exif data from files.
     *
     * @param file jpg(jpeg) or heic(heif) file.
     */
    private static void setModifyDateFromExif(@Nullable File file) {
        if (file != null && file.exists()) {
            try {
                ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
                String exifDate = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                if (!TextUtils.isEmpty(exifDate)) {
                    // The pattern matches an EXIF DateTime such as "2016:07:18 10:28:32", read in
                    // the device's default time zone.
                    SimpleDateFormat format = new SimpleDateFormat(INTERNAL_IMAGE_DATE_TIME_FORMAT);
                    if (!file.setLastModified(format.parse(exifDate).getTime())) {
                        TransferLog.w("Timestamp update failed for " + file.getName());
                    }
                } else {
                    TransferLog.w("Exif datetime tag not retrieved for " + file.getName());
                }
            } catch (IOException | ParseException | IllegalArgumentException | StackOverflowError e) {
                TransferLog.e("Caught exception: " + (e.getMessage() == null ? e.getClass().getName() : e.getMessage()), e);
            }
        }
    }

    /**
     * Sets the DateTime Exif tag from the file's last modified timestamp if there is no other
     * datetime information present.
     *
     * @param file jpg(jpeg) or heic(heif) file.
     */
    public static void setExifFromModifiedDate(@Nullable File file) {
        if (file != null && file.exists()) {
            try {
                ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
                // Writes only when DateTime is empty, so an existing EXIF date is never
                // overwritten.
                if (TextUtils.isEmpty(exifInterface.getAttribute(ExifInterface.TAG_DATETIME))) {
                    SimpleDateFormat format = new SimpleDateFormat(INTERNAL_IMAGE_DATE_TIME_FORMAT);
                    // The reverse of setModifyDateFromExif: the file's time becomes an EXIF string
                    // in the same pattern.
                    exifInterface.setAttribute(ExifInterface.TAG_DATETIME, format.format(new Date(file.lastModified())));
                    exifInterface.saveAttributes();
                }
            } catch (IOException | IllegalArgumentException | UnsupportedOperationException | StackOverflowError e) {
                TransferLog.e("Caught exception: " + (e.getMessage() == null ? e.getClass().getName() : e.getMessage()), e);
            }
        }

    }


    /*
     * Sets the file's modification date from the video's date metadata
     */
    public static void setModifyDateForVideo(File file) {

        if (file != null && file.exists()) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
                String date = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                if (!TextUtils.isEmpty(date)) {
                    // parse(String) reads only the leading part that matches yyyyMMdd'T'HHmmss, so
                    // anything after the seconds is ignored. The time is taken in the default time
                    // zone, and the result of setLastModified is not checked.
                    SimpleDateFormat format = new SimpleDateFormat(INTERNAL_VIDEO_DATE_TIME_FORMAT);
                    file.setLastModified(format.parse(date).getTime());
                }
            } catch (RuntimeException | ParseException e) {
                TransferLog.secureLog(Log.ERROR, "Unable to set modify date for video " + file.getAbsolutePath() + " Exception : " + e.getMessage());
            } finally {
                try {
                    // release is always attempted, and its exceptions are swallowed.
                    mediaMetadataRetriever.release();
                } catch (RuntimeException | IOException e) {
                    /* everything ok if this exception is thrown */
                }
            }
        }
    }

    public static String getDocumentsPath() {
        // KITKAT and later use the platform constant; older SDKs use the literal folder name.
        return DeviceManager.getSDKVersion() >= Build.VERSION_CODES.KITKAT ? Environment.DIRECTORY_DOCUMENTS : FileUtil.DIRECTORY_DOCUMENTS;
    }

    private static String getDestinationDirectory(String absolutePath, String type) {
        // Example: "/sdcard/Music/Album/x.mp3" with type "Music" gives "/Album/x.mp3", keeping the
        // leading separator. The result is null when "/Music/" is absent.
        int indexToSkip = absolutePath.indexOf("/" + type + "/");

        if (indexToSkip == -1) {
            return null;
        }

        String path = absolutePath.substring(indexToSkip + type.length() + 1);

        return path.length() > 0 ? path : null;
    }

    public static boolean isExisting(String filePath) {
        File file = new File(filePath);
        return file.exists() && !file.isDirectory();
    }

    public static long getAvailableStorageSize() {
        return Environment.getExternalStorageDirectory().getFreeSpace();
    }

    public static File getInternalDirectory(Context context) {
        return context.getFilesDir();
    }

    public static void clearInternalStorageDirectory(Context context) {
        // Deletes top-level entries only; File.delete fails on non-empty subfolders, so they stay.
        for (File file : getInternalDirectory(context).listFiles()) {
            file.delete();
        }
    }

    public static long calculateFileCrc(@NonNull File file) {
        TransferLog.secureLog(Log.DEBUG, "Calculate CRC for file " + file.getPath());
        try {
            FileInputStream stream = new FileInputStream(file);
            // The stream overload closes the stream and returns UNDEFINED on a read error, so a
            // missing file and a failed read both give -1.
            return calculateFileCrc(stream);
        } catch (FileNotFoundException e) {
            return -1;
        }
    }

    public static long calculateFileCrc(@NonNull String filePath) {
        TransferLog.secureLog(Log.DEBUG, "Calculate CRC for file " + filePath);
        try {
            FileInputStream stream = new FileInputStream(filePath);
            return calculateFileCrc(stream);
        } catch (IOException e) {
            return -1;
        }
    }

    public static long calculateFileCrc(@NonNull FileInputStream stream) {
        // Try-with-resources closes the stream that was passed in, so callers cannot reuse it. A
        // CRC32 value lies between 0 and 2^32-1, so it never equals UNDEFINED.
        try (FileInputStream in = stream) {

            CRC32 crc32 = new CRC32();
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;

            while ((len = stream.read(buffer)) > 0) {
                crc32.update(buffer, 0, len);
            }

            return crc32.getValue();
        } catch (IOException e) {
            TransferLog.secureLog(Log.ERROR, "Unable to create CRC");
        }

        return UNDEFINED;
    }

    public static boolean isFile(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.isFile();
    }

    public static boolean isDirectory(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.isDirectory();
    }
    // End region Utility methods for file operations

    public static String readStringFromFile(@NonNull File file) throws IOException {
        StringBuilder stringBuffer = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            String line = bufferedReader.readLine();
            while (line != null) {
                // Line separators are dropped, so the result is the lines joined with nothing
                // between them.
                stringBuffer.append(line);
                line = bufferedReader.readLine();
            }
        } catch (IOException err) {
            TransferLog.e("Error while reading JSON File", err);
            throw err;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException err) {
                    //Ignore exception if can't close the reader
                }
            }
        }
        return stringBuffer.toString();
    }

    public static String readStringFromUrl(URL url) {
        StringBuilder stringBuffer = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            URLConnection urlConnection = url.openConnection();
            // Decoded with the platform default charset. Any IOException is logged and null is
            // returned.
            bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = bufferedReader.readLine();
            while (line != null) {
                stringBuffer.append(line);
                line = bufferedReader.readLine();
            }
            return stringBuffer.toString();
        } catch (IOException err) {
            TransferLog.e("URL content can't be read", err);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException err) {
                    //Ignore exception if can't close the reader
                }
            }
        }
        return null;
    }

    public static void rewriteFile(Context context, File file) {
        BufferedOutputStream bufferedOutputStream = null;
        OutputStream outputStream = null;
        try {
            // One block more than the whole buffers: a 10000-byte file gives 2 blocks (16384
            // bytes), an 8192-byte file also 2, and an empty file 1, so the file can grow.
            int numberOfIterations = (int) (file.length() / BUFFER_SIZE + 1);
            // Above O_MR1 the stream comes from the document for this path on removable storage;
            // if there is no such document, nothing is written.
            if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
                DocumentFile documentFile = FileUtil.createDocumentFile(context, file.getPath(), null);
                if (documentFile != null) {
                    outputStream = (FileOutputStream) context.getContentResolver().openOutputStream(documentFile.getUri());
                }
            } else {
                outputStream = new FileOutputStream(file);

            }
            if (outputStream != null) {

                bufferedOutputStream = new BufferedOutputStream(outputStream, BUFFER_SIZE);

                // Each block is fresh SecureRandom output, which replaces the file's content from
                // the start.
                for (int i = 0; i < numberOfIterations; i++)
                    bufferedOutputStream.write(generateRandomBytes(BUFFER_SIZE));

                bufferedOutputStream.flush();
            }
        } catch (IOException e) {
            TransferLog.d("File couldn't be rewritten: " + e.getMessage());
        } finally {
            try {
                // Closing the buffered stream also closes the stream beneath it.
                if (bufferedOutputStream != null) bufferedOutputStream.close();
            } catch (IOException e) {
                TransferLog.d("Couldn't close output stream " + e.getMessage());
            }
        }
    }

    private static byte[] generateRandomBytes(int size) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    public static boolean isHeicExtension(String file) {
        boolean isExtensionValid = false;

        for (String extension : HEIC_FILENAME_EXTENSIONS) {
            if (file.endsWith(extension)) {
                isExtensionValid = true;
                break;
            }
        }

        return isExtensionValid;
    }

    /*
    * Open a file based on SDK version
    */
    @Nullable
    public static FileOutputStream openFileOutputStream(@NonNull Context context, @NonNull String filePath) throws FileNotFoundException {
        OutputStream outputStream;
        // On newer SDKs the result is null when the document cannot be found or created. Below
        // that, the parent folders are created first, and FileOutputStream throws
        // FileNotFoundException if it cannot open the file.
        if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
            DocumentFile documentFile = FileUtil.createDocumentFile(context, filePath, null);
            if (documentFile != null && documentFile.exists()) {
                outputStream = context.getContentResolver().openOutputStream(documentFile.getUri());
            } else {
                outputStream = null;
            }
        } else {
            File file = new File(filePath);
            setupDirectory(file.getParentFile());
            outputStream = new FileOutputStream(filePath);
        }
        return (FileOutputStream) outputStream;
    }
}
