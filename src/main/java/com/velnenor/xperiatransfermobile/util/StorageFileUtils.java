/*
 * Static helpers for file handling during a transfer: sorting paths by extension, choosing
 * category, restore and temporary directories, creating, copying, moving, deleting and overwriting
 * files, and computing CRC32 and SHA-1 values. When DeviceManager.isBuildSdkHigher(O_MR1) holds,
 * writes, deletes and moves go through DocumentFile nodes under the tree URI from
 * TransferApplication.getPendingUri(), reached by resolveDocumentFile; otherwise plain
 * java.io.File calls are used. After files arrive, scanMediaFiles sets each file's last-modified
 * time from a PNG tEXt chunk, Exif DateTime or video metadata, then hands all paths to the media
 * scanner. writePngCreationTime and writeExifDateTime write such timestamps into files. The one
 * piece of mutable shared state is knownLocales, a static list that grows whenever
 * parseDateFromChunk finds a new locale that parses a chunk date.
 */
package com.velnenor.xperiatransfermobile.util;

import android.support.v4.provider.DocumentFile;
import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentType2;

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
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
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

public class StorageFileUtils {

    // Size of the blocks read when searching files and written when overwriting them.
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Standard public directory names; resolveRestoreDirectory and getPathSuffixAfter look for
     * them as path segments in source paths.
     */
    public static final String MUSIC_DIRECTORY = Environment.DIRECTORY_MUSIC;
    public static final String PICTURES_DIRECTORY = Environment.DIRECTORY_PICTURES;
    public static final String MOVIES_DIRECTORY = Environment.DIRECTORY_MOVIES;

    /**
     * Lengths of the suffixes ".pt", ".size" and ".crc", dot included: 3, 5 and 4 characters.
     */
    public static final int PT_LENGTH  = ".pt".length();
    public static final int SIZE_LENGTH  = ".size".length();
    public static final int CRC_LENGTH  = ".crc".length();

    /**
     * Extensions without a dot, compared case-insensitively with the result of getExtension by
     * isAudioFile.
     */
    private static final String[] AUDIO_EXTENSIONS = {
            "mp3",
            "m4a",
            "aac",
            "flac"
    };

    /**
     * Dot-less extensions compared case-insensitively by isVideoFile.
     */
    private static final String[] VIDEO_EXTENSIONS = {
            "mov",
            "mp4",
            "m4v",
            "avi"
    };

    /**
     * Unlike the audio, video and image lists, these keep the leading dot, because isDocumentFile
     * matches them with endsWith on the whole lower-cased path.
     */
    public static final String[] DOCUMENT_EXTENSIONS = {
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
     * Dot-less, lower-case entries; isImageFile lower-cases the extension before comparing, so
     * "JPG" matches. PNG is absent because scanMediaFiles handles it through isPngFile first.
     */
    public static final String[] IMAGE_EXTENSIONS = {
            "jpg",
            "jpeg",
            "heic",
            "heif"
    };

    /**
     * With a leading dot; hasImageSuffix compares case-sensitively with endsWith.
     */
    public static final String[] HEIC_EXTENSIONS = {
            ".heic",
            ".heif"
    };

    /**
     * Only these media-kind codes make isAllowedMediaKind return true.
     */
    private static final int[] ALLOWED_IOS_MEDIA_KINDS = {
            XTConstants.IOS_MEDIA_KIND_MUSIC,
            XTConstants.IOS_MEDIA_KIND_AUDIOBOOK,
            XTConstants.IOS_MEDIA_KIND_ITUNES_UNIVERSITY
    };

    /**
     * Type of the PNG chunk that ends the image; writePngCreationTime inserts its new chunk right
     * before this chunk's 4-byte length field.
     */
    private static final byte[] IEND_CHUNK_TYPE = "IEND".getBytes();

    /**
     * Type of a PNG textual chunk; generateCrcFromChunk also feeds it into the CRC, because a PNG
     * chunk CRC covers type plus data.
     */
    private static final byte[] TEXT_CHUNK_TYPE = "tEXt".getBytes();

    /**
     * Keyword written at the start of the tEXt data, followed by NULL_SEPARATOR and the date text.
     */
    private static final byte[] CREATION_TIME_KEY = "Creation Time".getBytes();

    /**
     * Single zero byte that separates a tEXt keyword from its text.
     */
    private static final byte[] NULL_SEPARATOR = new byte[]{ 0 };

    /**
     * Chunk type followed directly by the keyword, the byte run at the start of a written
     * creation-time chunk; findOffset searches for it to detect or read that chunk.
     */
    private static final byte[] TEXT_CREATION_TIME_CHUNK =
            "tEXtCreation Time".getBytes();

    // Name of the temporary directory used during transfer.
    private static final String EXTERNAL_TEMP_DIR_NAME = "XperiaTransferTemp";

    // List of all Locale:s known to parse timestamp for specific png chunk-type.
    private static List<Locale> knownLocales = new ArrayList<>();


    /**
     * Returns false for null. Otherwise returns true when the lower-cased path ends with any
     * DOCUMENT_EXTENSIONS entry; for example "Report.PDF" becomes "report.pdf" and matches ".pdf".
     * The match is on the suffix only, so a directory path ending in ".pdf" also counts.
     */
    public static boolean isDocumentFile(String pathName) {
        if (pathName != null) {
            pathName = pathName.toLowerCase(Locale.US);
            for (String ex : DOCUMENT_EXTENSIONS) {
                if (pathName.toLowerCase().endsWith(ex)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the primary external storage root, not the removable storage path that
     * getAppTempDirectory uses. mkdir creates only the last level and its result is ignored, so
     * the returned folder may not exist.
     */
    public static File getTempDirectory() {
        File folder = new File(Environment.getExternalStorageDirectory(), EXTERNAL_TEMP_DIR_NAME);
        folder.mkdir();
        return folder;
    }

    /**
     * Maps each media category to its public directory from StorageUtils; any other type falls
     * back to the external temp directory. A missing directory is created with a single-level
     * mkdir, and a null from StorageUtils is returned as null.
     */
    public static File getCategoryDirectory(ContentType2 type) {
        final File result;
        switch (type) {
            case PHOTOS:
                result = StorageUtils.getPicturesDirectory();
                break;
            case MUSIC:
                result = StorageUtils.getMusicDirectory();
                break;
            case VIDEO:
                result = StorageUtils.getMoviesDirectory();
                break;
            case DOCUMENTS:
                result = StorageUtils.getDocumentsDirectory();
                break;
            default:
                result = getTempDirectory();
        }

        if (result != null && !result.exists()) {
            result.mkdir();
        }
        return result;
    }

    /**
     * The child name comes from getCategoryName, which only has a name for the four media
     * categories.
     */
    public static File getContextCategoryFile(Context context, ContentType2 type) {
        File temp = getAppTempDirectory(context);
        return new File(temp, getCategoryName(type));
    }

    /**
     * Folder names for the four media categories; every other type returns null, which callers
     * have to handle.
     */
    public static String getCategoryName(ContentType2 type) {
        switch(type) {
            case PHOTOS:
                return "Photos";
            case MUSIC:
                return "Music";
            case VIDEO:
                return "Videos";
            case DOCUMENTS:
                return "Documents";
            default:
                return null;
        }
    }

    /**
     * Null-safe. mkdirs creates all missing parents but its result is ignored, so the directory is
     * not guaranteed to exist afterwards. The argument is returned, which lets callers such as
     * getAppTempDirectory chain the call.
     */
    public static File ensureDirectory(File dir) {
        if (dir != null) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return dir;
    }

    /**
     * Creates the parent directories, then an empty file if none exists. An IOException from
     * createNewFile is swallowed, so the caller gets the File either way and must check exists()
     * if that matters.
     */
    public static File createFileIfMissing(File file) {
        if (file != null) {
            try {
                ensureDirectory(file.getParentFile());
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException ex) { }
        }
        return file;
    }

    /**
     * Picks the local folder for a received file from where it lived on the source device. For
     * photos and video, whichever of Download, DCIM and the category's own directory comes first
     * in src decides: Download keeps extRoot with no subfolder, DCIM switches the root to the
     * local DCIM directory, and the category directory keeps extRoot. Music and documents look
     * only for their own directory. The text after that directory, cut before the last occurrence
     * of rootDir, becomes a subfolder that is created under the chosen root.
     */
    public static File resolveRestoreDirectory(String src, String rootDir, File extRoot, ContentType2
            contentType) {
        String media = null;
        File restoreRoot = extRoot;
        switch (contentType) {
            case PHOTOS:
            case VIDEO:
                String privateRootDir = contentType == ContentType2.PHOTOS ? PICTURES_DIRECTORY : MOVIES_DIRECTORY;
                int downloadsIndex = src.indexOf(File.separator + Environment.DIRECTORY_DOWNLOADS);
                int dcimIndex = src.indexOf(File.separator + Environment.DIRECTORY_DCIM);
                int privateRootIndex = src.indexOf(File.separator + privateRootDir);

                // Download wins only when it appears before a DCIM or category directory that is
                // also present. When it is the only one found, neither later branch matches
                // either, media stays null, and extRoot is returned just the same. Example:
                // "/sdcard/DCIM/Camera/x.jpg" has dcimIndex 7 and downloadsIndex -1, so the DCIM
                // branch is taken and media becomes "/Camera/x.jpg".
                if (downloadsIndex != -1 && (downloadsIndex < dcimIndex || downloadsIndex < privateRootIndex)) {
                    // save content directly under the given root
                } else if (dcimIndex != -1 && (privateRootIndex == -1 || dcimIndex < privateRootIndex)) {
                    media = getPathSuffixAfter(src, Environment.DIRECTORY_DCIM);
                    restoreRoot = StorageUtils.getDcimDirectory();
                } else if (privateRootIndex != -1 && (dcimIndex == -1 || privateRootIndex < dcimIndex)) {
                    media = getPathSuffixAfter(src, privateRootDir);
                }
                break;
            case MUSIC:
                media = getPathSuffixAfter(src, MUSIC_DIRECTORY);
                break;
            case DOCUMENTS:
                media = getPathSuffixAfter(src, getDocumentsDirectoryName());
                break;
        }

        // rootDirIndex must be above 0. If rootDir is missing from media or stands at its very
        // start, the file goes straight into restoreRoot. Continuing the DCIM example with rootDir
        // "x.jpg": its last index is 8, subDir is "/Camera/", and the result is DCIM/Camera.
        if (media != null) {
            int rootDirIndex = media.lastIndexOf(rootDir);
            if (rootDirIndex > 0) {
                String subDir = media.substring(0, rootDirIndex);
                return ensureDirectory(new File(restoreRoot, subDir));
            }
        }
        return restoreRoot;
    }

    public static File toFile(String file) {
        return new File(file);
    }

    /**
     * Walks the tree depth-first and returns absolute paths of non-directory entries only;
     * directories themselves are never listed. A null argument, a plain file (listFiles returns
     * null for it) or an unreadable directory yields an empty list.
     */
    public static Collection<String> listFilesRecursive(File f) {
        ArrayList<String> files = new ArrayList<>();
        if (f != null) {
            File[] children = f.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    File child = children[i];
                    if (child != null) {
                        if (child.isDirectory()) {
                            files.addAll(listFilesRecursive(child));
                        } else {
                            files.add(child.getAbsolutePath());
                        }
                    }
                }
            }
        }
        return files;

    }

    /**
     * Same directory name as getTempDirectory, but placed under
     * StorageUtils.getRemovableStoragePath instead of the primary external root.
     */
    public static File getAppTempDirectory(Context context) {
        File appTempDirectory = new File(StorageUtils.getRemovableStoragePath(context), EXTERNAL_TEMP_DIR_NAME);
        return ensureDirectory(appTempDirectory);
    }

    /**
     * Probes write access to removable storage with a throwaway file. On newer builds
     * String.format joins root and name with no separator; resolveDocumentFile strips the root
     * prefix, finds or creates the file under the tree root, and success means it exists, after
     * which it is deleted. On older builds any outcome without an IOException counts as writable,
     * including the case where the file already existed and createNewFile returned false.
     */
    public static boolean canWriteToTemp(Context context) {
        if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
            DocumentFile docFile = resolveDocumentFile(context, String.format("%s%s", StorageUtils.getRemovableStoragePath(context),
                    "XperiaTransferTempFile"), "text/plain");

            if (docFile != null && docFile.exists()) {
                docFile.delete();
                return true;
            } else {
                return false;
            }
        }
        else {
            File testFile = new File(StorageUtils.getRemovableStoragePath(context), "XperiaTransferTempFile");
            try {
                if (testFile.createNewFile()) {
                    testFile.delete();
                }
                return true;
            }
            catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * True when the removable-storage temp directory exists and lists at least one entry; a null
     * listing counts as empty.
     */
    public static boolean hasTempFiles(Context context) {
        File temp = new File(StorageUtils.getRemovableStoragePath(context), EXTERNAL_TEMP_DIR_NAME);
        return temp.exists() && temp.listFiles() != null && temp.listFiles().length > 0;
    }

    /**
     * receivedFile should be a directory, because listFilesRecursive returns nothing for a single
     * file and then nothing is scanned. PNG is tested before isImageFile, and each file gets at
     * most one timestamp source. Timestamps are restored before scanFile is called, so they are
     * already in place when the scanner reads the files.
     */
    public static void scanMediaFiles(Context context, File receivedFile) {
        Collection<String> files = listFilesRecursive(receivedFile);
        if (!files.isEmpty()) {
            String[] fileArray = new String[files.size()];
            fileArray = files.toArray(fileArray);
            for (String file : fileArray) {
                if (isPngFile(file)) {
                    setDateFromPngChunk(new File(file));
                }
                else if (isImageFile(file)) {
                    setDateFromExif(new File(file));
                }
                else if (isVideoFile(file)) {
                    setDateFromVideoMetadata(new File(file));
                }
            }
            // With null MIME types and a null callback, the scanner infers the types itself and no
            // completion is reported.
            MediaScannerConnection.scanFile(context, fileArray, null, null);
        }
    }

    /**
     * Hands the context to a new CleanupTask and returns without waiting for it.
     */
    public static void runAsyncCleanup(Context context) {
        new CleanupTask().execute(context);
    }

    /**
     * Returns false when nothing exists at the path.
     */
    public static boolean deletePath(String path) {
        return deleteRecursively(new File(path));
    }

    /**
     * On newer builds the path goes through resolveDocumentFile, which creates any missing parent
     * folders and an empty file before the delete; a path outside the removable storage root
     * resolves to null and gives false. On older builds the path is deleted recursively.
     */
    public static boolean deleteFileAt(Context context, String fileUri) {
        if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
            DocumentFile documentFile = resolveDocumentFile(context, fileUri, null);

            if (documentFile != null) {
                return documentFile.delete();
            } else {
                return false;
            }
        } else {
            File file = new File(fileUri);
            return deleteRecursively(file);
        }
    }

    /**
     * Deletes children depth-first, then the node itself. The result reflects only the top-level
     * delete, so a child that could not be removed makes its directory's delete fail and return
     * false. A null or missing file gives false.
     */
    public static boolean deleteRecursively(File file) {
        boolean succeeded = false;
        if (file != null && file.exists()) {
            // The children are listed once: another thread may remove the directory meanwhile.
            File[] children = file.listFiles();
            if (file.isDirectory() && children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
            succeeded = file.delete();
        }
        return succeeded;
    }

    /**
     * A null excludedFileName deletes every child. Otherwise only the direct child whose name
     * equals it exactly (case-sensitive) is kept. A missing path or a non-directory does nothing,
     * since listFiles then returns null.
     */
    public static void deleteChildrenExcept(String subPath, String excludedFileName) {
        File parent = toFile(subPath);
        File[] children = parent.listFiles();
        if (parent.exists() && parent.isDirectory() && children != null) {
            for (File child : children) {
                boolean shouldDelete = excludedFileName == null || !excludedFileName.equals(child.getName());
                if (shouldDelete) {
                    StorageFileUtils.deleteRecursively(child);
                }
            }
        }
    }

    /**
     * Skipped when AppConfig.keepTempFiles is set or StorageUtils reports external storage as
     * unusable. Newer builds delete the temp directory document under the pending tree URI and log
     * a warning if the delete reports failure. Older builds call deleteMatching with null, which
     * tries to remove everything under the temp directory.
     */
    public static void cleanupTempDirectory(Context context) {
        boolean shouldCleanupTemp = !AppConfig.keepTempFiles && StorageUtils.isExternalStorageUsable(context);
        if (shouldCleanupTemp) {
            if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
                TransferApplication app = (TransferApplication) context.getApplicationContext();

                // findFile searches only the direct children of the tree root, so only a temp
                // directory sitting directly under it is found.
                DocumentFile dir = DocumentFile.fromTreeUri(context, app.getPendingUri()).findFile(EXTERNAL_TEMP_DIR_NAME);
                if (dir != null && dir.exists()) {
                    if (!dir.delete()) {
                        TransferLogger.warn("Temp directory not deleted!");
                    }
                }

            } else {
                File temp = new File(StorageUtils.getRemovableStoragePath(context), EXTERNAL_TEMP_DIR_NAME);
                deleteMatching(temp, null);
            }

        }
    }

    /**
     * Same as the older-build branch of cleanupTempDirectory, but on the primary external storage
     * root and without checking storage usability.
     */
    public static void clearExternalTemp() {
        boolean shouldCleanupTemp = !AppConfig.keepTempFiles;
        if (shouldCleanupTemp) {
            File temp = new File(Environment.getExternalStorageDirectory(), EXTERNAL_TEMP_DIR_NAME);
            deleteMatching(temp, null);
        }
    }

    /**
     * Recurses into children whose name contains matchingString (null matches all), then tries to
     * delete the file itself, whatever its name. The file is first renamed with the current millis
     * appended; if the delete fails, it is renamed back. If that first rename fails, deleting the
     * new name fails too, and the file stays where it was. Example: with "tmp", directory "a"
     * holding "x.tmp" and "y.jpg" loses x.tmp, then cannot be deleted because y.jpg remains, and
     * is restored to "a".
     */
    public static void deleteMatching(File file, String matchingString) {
        if (file.isDirectory() && file.listFiles() != null) {
            for (File child : file.listFiles()) {
                if (matchingString == null || child.getName().contains(matchingString)) {
                    deleteMatching(child, matchingString);
                }
            }
        }

        File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
        file.renameTo(to);
        // A directory that still holds unmatched children is not removed, because deleting a
        // non-empty directory fails. It then gets its original name back.
        if (!to.delete()) {
            to.renameTo(file);
        }
    }

    /**
     * Returns every non-directory file under the primary external storage root, recursively.
     */
    public static Collection<String> listExternalFiles() {
        return listFilesRecursive(Environment.getExternalStorageDirectory());
    }

    public static Collection<String> listFilesAt(String path) {
        return listFilesRecursive(toFile(path));
    }

    /**
     * Deletion comes first, so every path is already gone when the media scanner processes it, and
     * MediaScanListener receives the scan callbacks. Missing files are skipped and delete results
     * are ignored.
     */
    public static void scanAndDeleteFiles(Context activityContext, ArrayList<String> fileToScan) {
        for (String filePath : fileToScan) {
            File file = new File(filePath);
            if(file.exists()){
                file.delete();
            }
        }
        TransferLogger.debugLocally("Files sent to media scanner: " + fileToScan);
        String[] paths = new String[fileToScan.size()];
        paths = fileToScan.toArray(paths);
        MediaScannerConnection.scanFile(activityContext, paths, null, new MediaScanListener());
    }

    /**
     * Builds <external temp>/<backup package>/restore. The second argument to getBackupPackage is
     * true only for CONTACTS_AND_CALL_LOG. The "restore" folder itself is not created, and if
     * ensureCategoryDirectory returns null, the File constructor treats "restore" as a relative
     * path.
     */
    public static File getRestoreDirectory(Context context, ContentType2 contentType) {
        String catName = ContentTypeMapper.getBackupPackage(contentType, contentType == ContentType2.CONTACTS_AND_CALL_LOG);
        File catDir = ensureCategoryDirectory(context, catName);
        return new File(catDir,"restore");
    }

    /**
     * Yields the same path as getRestoreDirectory for the same arguments.
     */
    public static File getRestoreDirectoryCopy(Context context, ContentType2 contentType) {
        String catName = ContentTypeMapper.getBackupPackage(contentType, contentType == ContentType2.CONTACTS_AND_CALL_LOG);
        File catDir = ensureCategoryDirectory(context, catName);
        return new File(catDir,"restore");
    }

    /**
     * Same layout as getRestoreDirectory, with "backup" as the leaf folder.
     */
    public static File getBackupDirectory(Context context, ContentType2 contentType) {
        String catName = ContentTypeMapper.getBackupPackage(contentType, contentType == ContentType2.CONTACTS_AND_CALL_LOG);
        File catDir = ensureCategoryDirectory(context, catName);
        return new File(catDir, "backup");
    }

    /**
     * Maps a file-system path under the removable storage root onto the DocumentFile tree granted
     * by getPendingUri. The root is removed and the rest is split on the separator. Each folder
     * segment is looked up and created when missing, and the last segment is found or created as a
     * file with mimeType, which defaults to application/octet-stream. A path that does not contain
     * the root gives null. Example with a root of "/r/": "/r/T/x.bin" becomes "T/x.bin", "T" is
     * found or created under the tree root, and "x.bin" inside it.
     */
    public static DocumentFile resolveDocumentFile(Context context, String fileDir, String mimeType) {
        TransferApplication app = (TransferApplication) context.getApplicationContext();
        DocumentFile docFile;
        docFile = DocumentFile.fromTreeUri(context, app.getPendingUri());

        String root = StorageUtils.getRemovableStoragePath(context);
        String filePath[] = null;

        // The root may appear anywhere in fileDir, and replace strips every occurrence of it.
        if (root != null && fileDir.contains(root)) {
            fileDir = fileDir.replace(root, "");
            filePath = fileDir.split(File.separator);
        }

        if (filePath != null) {
            for (int i = 0; i < filePath.length - 1; i++) {
                DocumentFile childDoc = docFile.findFile(filePath[i]);
                if (childDoc != null && childDoc.exists()) {
                    docFile = childDoc;
                } else docFile = docFile.createDirectory(filePath[i]);
            }
        }

        if (docFile != null && docFile.exists() && filePath != null) {
            DocumentFile addDocFile = docFile.findFile(filePath[filePath.length - 1]);

            // An existing document with that name is returned as is, so writers go to its current
            // content; createFile returns null when creation fails.
            if (addDocFile == null || !addDocFile.exists())
                addDocFile = docFile.createFile(mimeType != null ? mimeType : "application/octet-stream", filePath[filePath.length - 1]);
            return addDocFile;
        }

        return null;
    }

    public static String getCacheDirectoryPath(Context context) {
        return getCacheRoot(context).getAbsolutePath();
    }

    /**
     * Primary external storage root plus the temp directory name. It creates one level with mkdir
     * and returns the path string even if that failed; ensureCategoryDirectory builds on this
     * path.
     */
    public static String getExternalTempPath(Context context) {
        String path = getExternalRoot(context).getAbsolutePath() + File.separator
                + EXTERNAL_TEMP_DIR_NAME;

        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return path;
    }

    /**
     * Copies through a 128 KiB buffer until end of stream. Neither stream is closed here; that
     * stays with the caller.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[128 * 1024];
        int length;
        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }

        // Ensure that all data has really been written before returning.
        output.flush();
    }

    /**
     * Compares the text after the last dot with AUDIO_EXTENSIONS, ignoring case. A name without a
     * dot is compared whole, so a file named just "mp3" counts as audio.
     */
    public static boolean isAudioFile(String file) {
        String ext = getExtension(file);
        boolean retVal = false;
        for (String extension : AUDIO_EXTENSIONS) {
            if (extension.equalsIgnoreCase(ext)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    /**
     * Case-insensitive check that the getExtension result is "png".
     */
    public static boolean isPngFile(String file) {
        String ext = getExtension(file);
        return ext.equalsIgnoreCase("png");

    }

    /**
     * @param name file name of the file we want to check if of image type
     * @return true if the extension of the file name is one of IMAGE_EXTENSIONS
     */
    public static boolean isImageFile(String name) {
        String ext = getExtension(name);
        boolean retVal = false;
            for (String extension : IMAGE_EXTENSIONS) {
                if (ext.toLowerCase().equals(extension)) {
                    retVal = true;
                    break;
                }
            }
        return retVal;
    }

    /**
     * Returns the last dot-separated piece: "a.tar.gz" gives "gz", and a name with no dot comes
     * back whole. "name." gives "name" because split drops trailing empty strings.
     */
    public static String getExtension(String fileName) {
        String[] nameArray = fileName.split("\\.");
        return nameArray[nameArray.length - 1];
    }

    /**
     * Linear search of ALLOWED_IOS_MEDIA_KINDS.
     */
    public static boolean isAllowedMediaKind(int mediaKind) {
        for (int allowedMediaKind : ALLOWED_IOS_MEDIA_KINDS) {
            if (mediaKind == allowedMediaKind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scheme as isAudioFile, using VIDEO_EXTENSIONS.
     */
    public static boolean isVideoFile(String file) {
        String ext = getExtension(file);

        boolean retVal = false;
        for (String extension : VIDEO_EXTENSIONS) {
            if (extension.equalsIgnoreCase(ext)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    private static File getExternalRoot(Context context) {
        return Environment.getExternalStorageDirectory();
    }

    private static File getCacheRoot(Context context) {
        return context.getCacheDir();
    }

    /**
     * Creates <external temp>/<category> with all parents. Returns null when the directory was
     * missing and mkdirs failed, so callers have to cope with null.
     */
    private static File ensureCategoryDirectory(Context context, String category) {
        String path = getExternalTempPath(context)
                + File.separator + category;
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                file = null;
            }
        }
        return file;
    }

    /**
     * With size and crc of -1, an existing file never matches, because no length is -1. The result
     * is therefore always a file that did not exist before the call, paired with false.
     */
    public static Pair<File, Boolean> getOrCreateUniqueFile(File dirName, String fileName) {
        return resolveUniqueFile(dirName, fileName, -1, -1);
    }

    /**
     * Returns the file to write and whether a matching copy already existed. A free fileName is
     * created empty and returned with false. An existing file that matches size (and crc, unless
     * it is -1) is reused and returned with true. Otherwise numbered names base(1).ext,
     * base(2).ext and so on are tried until one is free or matches; either way the result carries
     * false. Example: "photo.jpg" taken with a different size leads to "photo(1).jpg".
     */
    public static Pair<File, Boolean> resolveUniqueFile(final File dir, final String fileName, final long size, final long crc) {
        File file = new File(dir, fileName);
        Boolean exists = file.exists();

        // An existing file is kept when its length equals size and, unless crc is -1, its CRC
        // equals crc. With the -1 values from getOrCreateUniqueFile, the length never matches.
        if (exists && (file.length() != size || crc != -1 && getFileCrc(file) != crc)) {
            String baseName = fileName;
            String extension = "";
            int foundPointer = fileName.lastIndexOf(".");
            int length = fileName.length();
            // foundPointer > 0 keeps a leading-dot name such as ".nomedia" whole as the base,
            // giving ".nomedia(1)".
            if (foundPointer > 0) {
                extension = fileName.substring(foundPointer, length);
                baseName = fileName.substring(0, foundPointer);
            }

            int number = 1;
            do {
                file = new File(dir, String.format("%s(%d)%s", baseName, number++, extension));
            } while (file.exists()
                    && (file.length() != size || crc != -1 && getFileCrc(file) != crc));
            exists = false;
        }

        // Creates the chosen file empty when it is absent, which reserves the name. A reused or
        // matching numbered file is left untouched.
        createFileIfMissing(file);
        return new Pair<>(file, exists);
    }

    /**
     * Removes the characters | \ ? * < " : > / wherever they occur, then trims leading and
     * trailing whitespace.
     */
    public static String sanitizeFileName(String dirtyFileName) {
        String sanitisedFileName = dirtyFileName.replaceAll("[|\\\\?\\*<\":>/]", "");
        return sanitisedFileName.trim();
    }

    /**
     * Hashes the UTF-8 bytes with SHA-1 and returns 40 lowercase hex digits. Either checked
     * exception only prints a stack trace, after which the method falls through to return an empty
     * string.
     */
    public static String sha1Hex(String msg) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
            md.reset();
            md.update(msg.getBytes("UTF-8"));
            return toHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Two lowercase hex digits per byte; %02x formats a Byte as its unsigned value, so -1 becomes
     * "ff".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Copies the file src to dest
     * 
     * @param src
     *            the file to copy
     * @param dest
     *            the file to where the src shall be copied to
     * @throws IOException
     */
    public static void copyFile(File src, File dest) throws IOException {
        // If opening dest fails, the already open input is closed before the exception is
        // rethrown. From the copyStreams call on, both streams are closed there.
        TransferLogger.debugLocally("Copying file: " + src.getPath());
        FileInputStream fis = new FileInputStream(src);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(dest);
        } catch (IOException e) {
            fis.close();
            throw e;
        }
        copyStreams(fis, fos);
    }

    /**
     * destPath goes through openFileOutput, so on newer builds it has to lie under the removable
     * storage root to resolve. A null stream becomes an IOException after the input is closed.
     */
    public static void copyFileToDocument(Context context, String srcPath, String destPath) throws IOException {
        TransferLogger.debugLocally("Copying file from " + srcPath + " to " + destPath);
        FileInputStream fis = new FileInputStream(srcPath);
        FileOutputStream fos = openFileOutput(context, destPath);
        if (fos == null) {
            fis.close();
            throw new IOException("Unable to open output for " + destPath);
        }
        copyStreams(fis, fos);
    }

    /**
     * Copies through an 8096-byte buffer and always closes both streams in the finally block,
     * output first, even when the copy throws. Close failures are only printed.
     */
    public static void copyStreams(FileInputStream fis, FileOutputStream fos) throws IOException {
        try {
            int bytesRead = 0;
            byte[] buf = new byte[8096];
            while ((bytesRead = fis.read(buf)) >= 0) {
                fos.write(buf, 0, bytesRead);
            }
            fos.flush();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * On newer builds only the display name changes: DocumentFile.renameTo gets the last segment
     * of destPath, so the document stays in its source folder, and resolveDocumentFile creates
     * srcPath first if it is missing. On older builds File.renameTo is used and its result is
     * ignored, so a failed move is not reported.
     */
    public static void moveFile(Context context, String srcPath, String destPath) {
        TransferLogger.debugLocally("Moving file from " + srcPath + " to " + destPath);
        if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
            DocumentFile srcDoc = resolveDocumentFile(context, srcPath, null);
            if (srcDoc != null) {
                int offset = destPath.lastIndexOf(File.separatorChar);
                srcDoc.renameTo(destPath.substring(offset+1)); //+1 to remove /
            }
        } else {
            File srcFile = new File(srcPath);
            File dstFile = new File(destPath);
            srcFile.renameTo(dstFile);
        }
    }

    /**
     * @return the offset in |file| where the last occurrence of the sequence "toFind" starts,
     * returns -1 if toFind is not found.
     */
    private static long findOffset(File file, byte[] toFind) {
        // Scans backwards in BUFFER_SIZE windows, so the occurrence closest to the end of the file
        // is the one returned. A pattern longer than one window cannot be found and gives -1.
        if (toFind.length > BUFFER_SIZE) {
            TransferLogger.error("Parameter \"toFind\" is too long, maximum allowed length:" +
                    BUFFER_SIZE + ", actual length:" + toFind.length);
            return -1;
        }
        try {
            RandomAccessFile r = new RandomAccessFile(file, "r");
            try {
                // Example for toFind of 17 bytes in a 20000-byte file: the first window starts at
                // 11808; the next at 11808 - 8192 + 16 = 3632, overlapping 16 bytes so a match
                // that straddles 11808 is still seen; the next computes -4544, clamped to 0, after
                // which the loop ends.
                long offset = Math.max(0, file.length() - BUFFER_SIZE); // the offset in the file to start
                byte[] chunk = new byte[BUFFER_SIZE]; // the chunk of bytes read from the file
                for(;/* ever */;) {
                    r.seek(offset); // go to the offset of the first byte to read
                    // The return value of read is not checked. For a file shorter than
                    // BUFFER_SIZE, the tail of chunk keeps zero bytes, which a pattern without
                    // zero bytes cannot match.
                    r.read(chunk); // read BUFFER_SIZE bytes in to chunk
                    // index will hold the index of next possible successful match if
                    // the rest of the toFind is not found in chunk.
                    int index = chunk.length - toFind.length;
                    while (index >= 0) {
                        boolean match = true;
                        for (int j = 0; j < toFind.length; j++) {
                            if (chunk[index + j] != toFind[j]) {
                                match = false;
                                break;
                            }
                        }
                        if (match) {
                            return offset + index; // return offset for the match
                        } else {
                            index--;
                        }
                    }
                    if (offset != 0) {
                        // We need to make sure that there is no found occurrence that
                        // spreads between BUFFER_SIZE chunks.
                        // We do that by calculate a new offset for the next iteration,
                        // backing off enough to make sure we read the start of a
                        // possible occurrence.
                        offset = (offset - BUFFER_SIZE) + toFind.length - 1;
                        // Make sure that we don't get smaller than than zero since that
                        // breaks match offset calculation.
                        if (offset < 0)
                            offset = 0;
                    } else {
                        break;
                    }
                }
                return -1; // search could not find sequence in file
            } finally {
                r.close();
            }
        } catch (IOException ex) {
            TransferLogger.error(ex.getMessage());
        }
        return -1;
    }

    /**
     * Starts from lastModified. When DeviceManager.isTargetSdkOrHigher(O) holds, the creation time
     * from BasicFileAttributes replaces it, and an IOException keeps lastModified. A time below 1
     * ms gives null. The pattern is formatted in the default locale, which is why
     * parseDateFromChunk tries the default locale first.
     */
    private static String formatModifiedDate(File file) {
        long time = file.lastModified();

        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            try {
                BasicFileAttributes attr = Files.readAttributes(file.toPath(),
                        BasicFileAttributes.class);

                time = attr.creationTime().toMillis();

            } catch (IOException ex) {
                TransferLogger.error(ex.getMessage());
            }
        }

        if (time < 1) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.getDefault()); //RFC1123 spec
        return sdf.format(new Date(time));
    }
    /**
     * Sets the last-modified time of a png file from its "Creation Time" tEXt chunk.
     * @param file the source png-file to read time-stamp from.
     */
    private static void setDateFromPngChunk(File file) {

        // Locates the last "tEXtCreation Time" run and reads three things: the 4-byte length just
        // before it, the data after the 4-byte type, and the 4-byte CRC after the data.
        // lastModified is set from the parsed date only when the CRC matches. A findOffset result
        // of -1 gives chunkEnd -5, which stops the method early.
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(file,
                    "r");
            try {

                long timeChunkStart = findOffset(file,TEXT_CREATION_TIME_CHUNK);
                long chunkEnd = timeChunkStart - 4;
                if (chunkEnd < 0) { //can't be less than zero
                    TransferLogger.error("Error, index too small: " + chunkEnd + ", aborting");
                    return;
                }
                // Chunk data starts after the 4-byte chunk type.
                chunkEnd = timeChunkStart +  TEXT_CHUNK_TYPE.length;

                byte[] lengthBytes = new byte[4];

                randomAccessFile.seek(timeChunkStart - 4);
                randomAccessFile.readFully(lengthBytes);

                // ByteBuffer reads big-endian by default, which matches PNG's byte order.
                int chunkSize = ByteBuffer.wrap(lengthBytes).getInt();
                // The chunk data and its 4-byte crc must fit inside the file.
                if (chunkSize < 0 || chunkSize > randomAccessFile.length() - chunkEnd - 4) {
                    TransferLogger.error("Error, invalid chunk length: " + chunkSize + ", aborting");
                    return;
                }

                byte[] chunkData = new byte[chunkSize];

                randomAccessFile.seek(chunkEnd);
                randomAccessFile.readFully(chunkData);

                byte[] crcBytes = new byte[4];
                // This equals chunkEnd + chunkSize; the size check above ensures the 4 CRC bytes
                // exist.
                long crcStart = chunkEnd + chunkData.length;

                randomAccessFile.seek(crcStart);
                randomAccessFile.readFully(crcBytes);

                // The stored CRC is read as a signed int, and generateCrcFromChunk narrows its
                // CRC32 value the same way, so equal bit patterns compare equal.
                int crc = ByteBuffer.wrap(crcBytes).getInt();

                if (crc == generateCrcFromChunk(chunkData)) {
                    Date timeStampDate = parseDateFromChunk(chunkData);
                    // A date that parses in no locale leaves the timestamp unchanged.
                    if (timeStampDate != null && !file.setLastModified(timeStampDate.getTime())) {
                        TransferLogger.debug("Set modify date from PNG chunk FAIL!");
                    }
                } else {
                    TransferLogger.debug("Crc check failed for file:" + file.getName());
                }
            } finally {
                randomAccessFile.close();
            }
        } catch (IOException ex) {
            TransferLogger.error(ex.getMessage());
        }
    }

    /**
     * A PNG chunk CRC covers type and data but not the length. The long CRC32 value is cast to int
     * to compare with the signed value read from the file.
     */
    private static int generateCrcFromChunk(byte[] textCrcData) {
        CRC32 crc = new CRC32();
        crc.update(TEXT_CHUNK_TYPE);
        crc.update(textCrcData);
        return (int) crc.getValue();
    }

    private static Date parseDateFromChunk(byte[] chunkData) {
        Date parsedDate = null;
        /* Use the default locale first, as it has the
        *  most chances of providing the correct result.
        *  If that fails then use list of known locales otherwise
        *  do full iteration for available locales.*/
        parsedDate = parseChunkDate(chunkData, Locale.getDefault());
        if (parsedDate != null) {
            return parsedDate;
        }

        for (Locale locale : knownLocales) {
            parsedDate = parseChunkDate(chunkData, locale);
            if (parsedDate != null) {
                return parsedDate;
            }
        }

        // A locale found only by this full scan is appended to knownLocales, so later files try it
        // in the second step. In this code the list only grows across calls.
        for (Locale locale : DateFormat.getAvailableLocales()) {
            parsedDate = parseChunkDate(chunkData, locale);
            if (parsedDate != null) {
                knownLocales.add(locale);
                return parsedDate;
            }
        }
        return parsedDate;
    }

    /**
     * Decodes the whole chunk as UTF-8 and keeps the text after the first zero byte, which is the
     * part after the keyword. With no zero byte, indexOf gives -1 and the whole text is parsed.
     * SimpleDateFormat.parse may stop before the end of the text, so trailing characters are
     * ignored; a ParseException yields null.
     */
    private static Date parseChunkDate(byte[] chunkData, Locale locale) {
        Date parsedDate = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", locale);
            String creationTime = new String(chunkData, "UTF-8");
            String nullChar = new String(NULL_SEPARATOR, "UTF-8");
            int nullCharIndex = creationTime.indexOf(nullChar);
            creationTime = creationTime.substring(nullCharIndex + 1);

            parsedDate = sdf.parse(creationTime);
        } catch (ParseException | UnsupportedEncodingException ignore) { }
        return parsedDate;
    }
    /**
     * This is a convenience method to write date as rfc1123 for given png file.
     * If our chunk already written to the 'file', this will abort.
     * @param file the destination file to write time-stamp.
     */
    public static void writePngCreationTime(File file) {

        // A creation-time chunk found anywhere in the file stops the write, so repeated calls add
        // at most one such chunk.
        long index = findOffset(file,TEXT_CREATION_TIME_CHUNK);
        if (index > -1) {
            TransferLogger.error("\"CreationTime\"-chunk already exists, aborting");
            return;
        }
        // Make index point at the 4 bytes before IEND start byte.
        index = findOffset(file,IEND_CHUNK_TYPE) - 4;
        // A missing IEND makes findOffset return -1, which becomes -5 and aborts here.
        if (index < 0) {  //index can't be less than zero
            TransferLogger.error("Error, index too small: " + index + ", aborting");
            return;
        }
        try {
            RandomAccessFile randomAccessOutputStream = new RandomAccessFile(file, "rw");
            /* This bytearray will hold our entry until
             * we can calculate crc and length */
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {

                // RFC1123 date:
                String rfc1123stamp = formatModifiedDate(file);
                // Null when no timestamp of at least 1 ms is available.
                if (rfc1123stamp == null) {
                    TransferLogger.error("Failed getting RFC1123 date, aborting");
                    return;
                }

                // 4 bytes = the chunk-type
                byte[] chunkType = TEXT_CHUNK_TYPE;
                // The data of this chunk, without 4-byte length and 4-byte crc.
                byte[] chunkData;

                baos.write(CREATION_TIME_KEY);
                // octet with all zero bits is null-separator
                baos.write(NULL_SEPARATOR);
                baos.write(rfc1123stamp.getBytes("UTF-8"));
                chunkData = baos.toByteArray();

                // Big-endian length of the data alone, as the PNG chunk layout requires.
                byte[] lengthbytes = ByteBuffer.allocate(4).putInt(chunkData.length).array();

                CRC32 crc = new CRC32();
                crc.update(chunkType);
                crc.update(chunkData);

                byte[] crcbytes = ByteBuffer.allocate(4).putInt((int) crc.getValue()).array();
                // Everything from the IEND length field to the end of the file is buffered, then
                // written back after the new chunk. The file grows by 12 + chunkData.length bytes,
                // and for a file ending with an empty IEND chunk, bufSize is 12.
                int bufSize = (int) (file.length() - index);
                byte[] buff = new byte[bufSize];
                randomAccessOutputStream.seek(index);
                randomAccessOutputStream.readFully(buff, 0, buff.length);
                // Writing starts at the old IEND position, so IEND moves after the new tEXt chunk
                // and stays last.
                randomAccessOutputStream.seek(index);
                randomAccessOutputStream.write(lengthbytes);
                randomAccessOutputStream.write(chunkType);
                randomAccessOutputStream.write(chunkData);
                randomAccessOutputStream.write(crcbytes);
                randomAccessOutputStream.write(buff);
            } finally {
                baos.close();
                randomAccessOutputStream.close();
            }
        } catch (IOException ex) {
            TransferLogger.debug(ex.getMessage());
        }
    }

    /**
     * Parses Exif DateTime with "yyyy:MM:dd HH:mm:ss" in the default time zone, since the tag
     * carries no zone, and applies it as lastModified. Failures, StackOverflowError included, are
     * logged and swallowed. A missing tag only logs a warning.
     */
    private static void setDateFromExif(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (!TextUtils.isEmpty(dateTime)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                if (!file.setLastModified(sdf.parse(dateTime).getTime())) {
                    TransferLogger.warn("Timestamp update failed for " + file.getName());
                }
            } else {
                TransferLogger.warn("Exif datetime tag not retrieved for " + file.getName());
            }
        } catch (IOException | ParseException | IllegalArgumentException | StackOverflowError e) {
            TransferLogger.error("Caught exception: " + (e.getMessage() == null ? e.getClass().getName() : e.getMessage()), e);
        }
    }

    // Writes the file's last-modified time as Exif DateTime when that tag is missing.
    public static void writeExifDateTime(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Only fills a missing or empty DateTime tag; an existing value is left alone. The value
        // comes from lastModified formatted in the default time zone, and saveAttributes writes it
        // back into the file. Any of the listed exceptions is logged and swallowed.
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (TextUtils.isEmpty(dateTime)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                exif.setAttribute(ExifInterface.TAG_DATETIME, sdf.format(new Date(file.lastModified())));
                exif.saveAttributes();
            }
        } catch (IOException | IllegalArgumentException | UnsupportedOperationException | StackOverflowError e) {
            TransferLogger.error("Caught exception: " + (e.getMessage() == null ? e.getClass().getName() : e.getMessage()), e);
        }
    }

    /**
     * This method uses MediaMetadataRetriever to extract the date
     * from a video file and sets it as the file's last-modified time.
     *
     * @param file The file to extract date info from
     * */
    public static void setDateFromVideoMetadata(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The date is parsed with "yyyyMMdd'T'HHmmss" in the default time zone. parse stops after
        // the seconds, so trailing characters such as a fraction or a zone letter are ignored. The
        // result of setLastModified is ignored, and release runs in every case with its exceptions
        // swallowed.
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String date = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (!TextUtils.isEmpty(date)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                file.setLastModified(sdf.parse(date).getTime());
            }
        } catch (RuntimeException | ParseException e) {
            TransferLogger.logLocally(Log.ERROR, "Unable to set modify date for video " + file
                    .getAbsolutePath() + " Exception : " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | java.io.IOException ignore) { }
        }
    }

    /**
     * resolveRestoreDirectory uses this name to find the documents folder in source paths.
     */
    public static String getDocumentsDirectoryName() {
        if (DeviceManager.getSDKVersion() >= Build.VERSION_CODES.KITKAT) {
            return Environment.DIRECTORY_DOCUMENTS;
        } else {
            return "Documents";
        }
    }

    /**
     * Finds the first "/name/" in the path and returns everything from the slash after name
     * onward, or null if the segment is absent. Example: "/a/Music/b/c.mp3" with "Music" gives
     * "/b/c.mp3".
     */
    private static String getPathSuffixAfter(String filePath, String subFolderSuffix) {
        int subFolderIndex = filePath.indexOf("/" + subFolderSuffix + "/");
        if (subFolderIndex == -1) {
            return null;
        }
        String out = filePath.substring(subFolderIndex + subFolderSuffix.length() + 1);
        return out.length() > 0 ? out : null;
    }

    public static boolean isExistingFile(String filePath) {
        File file = new File(filePath);
        return file.exists() && !file.isDirectory();
    }

    public static long getExternalFreeSpace() {
        return Environment.getExternalStorageDirectory().getFreeSpace();
    }

    public static File getFilesDirectory(Context context) {
        return context.getFilesDir();
    }

    /**
     * Deletes direct children only: a non-empty subdirectory fails to delete and stays, and the
     * results are ignored.
     */
    public static void clearInternalFiles(Context context) {
        File filesDir = getFilesDirectory(context);
        for (File file : filesDir.listFiles()) {
            file.delete();
        }
    }

    /**
     * Returns -1 when the file cannot be opened. Otherwise computeCrc reads the whole file and
     * closes the stream. resolveUniqueFile compares this value with the expected crc.
     */
    public static long getFileCrc(File file) {

        TransferLogger.logLocally(Log.DEBUG, "Calculate CRC for file " + file.getPath());
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
            return computeCrc(inputStream);
        } catch (FileNotFoundException e) {
            return -1;
        }

    }

    /**
     * Same as getFileCrc, but for a path string.
     */
    public static long getPathCrc(String path) {

        TransferLogger.logLocally(Log.DEBUG, "Calculate CRC for file " + path);
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(path);
            return computeCrc(inputStream);
        } catch (IOException e) {
            return -1;
        }

    }

    /**
     * The stream is closed after the read, also a failed one. -1 signals failure and lies outside
     * the 0 to 2^32-1 range of real CRC32 values.
     */
    public static long computeCrc(FileInputStream inputStream){
        try (FileInputStream in = inputStream) {
            CRC32 crc = new CRC32();
            byte[] buffer = new byte[8192];
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                crc.update(buffer, 0, bytesRead);
            }
            return crc.getValue();
        } catch (IOException e){
            TransferLogger.logLocally(Log.ERROR, "Unable to create CRC");
            return -1;
        }
    }

    public static boolean isRegularFile(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.isFile();
    }

    public static boolean isDirectoryPath(String dirPath) {
        File directory = new File(dirPath);
        return directory.exists() && directory.isDirectory();
    }

    /**
     * Appends lines with their terminators removed, so multi-line text comes back as a single
     * line. An IOException is logged and rethrown, and a close failure is ignored. FileReader
     * decodes with the platform default charset.
     */
    public static String readTextFile(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            TransferLogger.error("Error while reading JSON File", e);
            throw e;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return text.toString();
    }

    // Overwrites the file content with random bytes.
    public static void overwriteWithRandom(Context context, File file) {
        // Writes whole BUFFER_SIZE blocks of SecureRandom bytes, one more block than length /
        // BUFFER_SIZE, so the file ends up a multiple of 8192 bytes and at least as long as
        // before. Example: a 10000-byte file gives blkCount 2 and becomes 16384 bytes; an empty
        // file gets one block.
        BufferedOutputStream bos = null;
        try {
            FileOutputStream fos = null;
            int blkCount = (int) (file.length() / BUFFER_SIZE + 1);
            if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
                // resolveDocumentFile creates the document when it is absent, so this branch can
                // write a new file instead of failing.
                DocumentFile srcDoc = resolveDocumentFile(context, file.getPath(), null);
                if (srcDoc != null) {
                    fos = (FileOutputStream) context.getContentResolver().openOutputStream(srcDoc.getUri());
                }
            } else {
                fos = new FileOutputStream(file);
            }
            if (fos != null) {
                bos = new BufferedOutputStream(fos, BUFFER_SIZE);
                int i = 0;
                while (i < blkCount) {
                    bos.write(randomBytes(BUFFER_SIZE));
                    ++i;
                }
                bos.flush();
            }
        } catch (IOException e) {
            TransferLogger.debug("File couldn't be rewritten: " + e.getMessage());
        } finally {
            // Closing bos also closes the FileOutputStream it wraps.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    TransferLogger.debug("Couldn't close output stream " + e.getMessage());
                }
            }
        }
    }

    /**
     * Creates a new SecureRandom for each block.
     */
    private static byte[] randomBytes(int blockSize) {
        SecureRandom rng = new SecureRandom();
        byte[] bytes = new byte[blockSize];
        rng.nextBytes(bytes);
        return bytes;
    }

    /**
     * Checks only the dotted HEIC and HEIF suffixes, case-sensitively, so "a.HEIC" returns false.
     */
    public static boolean hasImageSuffix(String path) {
        for (String suffix : HEIC_EXTENSIONS) {
            if (path.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * On newer builds the document is found or created through resolveDocumentFile and opened
     * through the content resolver; null comes back when it cannot be resolved. On older builds
     * the parent directories are created and the file is opened, which truncates it. The caller
     * owns and must close the returned stream.
     */
    public static FileOutputStream openFileOutput(Context context, String fileDir) throws FileNotFoundException {
        FileOutputStream fos = null;
        if (DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)) {
            DocumentFile file = resolveDocumentFile(context, fileDir, null);
            if (file != null && file.exists()) {
                fos = (FileOutputStream) context.getContentResolver().openOutputStream(file.getUri());
            }
        } else {
            File outputFile = new File(fileDir);
            ensureDirectory(outputFile.getParentFile());
            fos = new FileOutputStream(fileDir);
        }
        return fos;
    }
}
