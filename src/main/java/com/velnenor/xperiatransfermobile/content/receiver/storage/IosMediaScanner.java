/*
 * Finds photos and videos on a connected iOS device. scanFiles walks the device over AFC, while
 * startScan parses the local backup through BackupParseTask. transferFiles hands chosen files to
 * PhotoWriteTask for writing. The scan paths and domain are chosen from the device's major version
 * each time they are needed. Results go to the registered ScanListeners. Music parse results from
 * the ResultNotifier, and a failed library load, are forwarded through onError.
 */
package com.velnenor.xperiatransfermobile.content.receiver.storage;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ios.iossync.afc.AfcClient;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.app.ResultNotifier;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.ios.musicdb.MusicParser;
import com.velnenor.xperiatransfermobile.ios.musicdb.MusicTrack;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Scans an iOS device or its backup for photos and videos and reports them to listeners.
 */
public class IosMediaScanner implements ResultNotifier.ResultListener {

    /**
     * Notified in the order they were added. The list is package-visible so BackupParseTask can
     * check it.
     */
    List<ScanListener> listeners;

    List<String> paths;
    // iOS major versions from which other photo directories are scanned
    private final int iosVersionHigh = 11;
    /**
     * Thresholds for getScanPaths: 11 and above selects modernPaths, 5 to 10 selects dcimPaths,
     * and below 5 selects legacyPaths.
     */
    private final int iosVersionLow = 5;

    Context context;

    private final String[] legacyPaths = {
            "Media/DCIM/100APPLE"
    };
    private final String[] dcimPaths = {
            "Media/DCIM"
    };
    private final String[] modernPaths = {
            "Media/DCIM",
            "Media/PhotoData/CPLAssets"
    };

    public interface ScanListener {
        void onFilesFound(List<MediaFile> files);
        void onProgress(TransferResult result, int percent, List<String> paths, ContentType2 contentType);
        void onError(Pair<TransferResult, List<MusicTrack>> value);
    }

    /**
     * For backup entries, path is the backup file name. For entries found over AFC, it is a SHA-1
     * hex of the domain, directory and name.
     */
    public static class MediaFile {

        String name;
        String directory;
        String domain;
        public String path;
        public long modifiedTime;
        public long size;
        public ContentType2 mediaType;

        // Backup folder the file is read from, null when it is read from the device
        String root;

        MediaFile(String path, String name, String directory, String domain, String root, long size) {
            this.path = path;
            this.name = name;
            this.directory = directory;
            this.domain = domain;
            this.root = root;
            this.size = size;
            // The type comes from the name: a video if isVideoFile says so, otherwise a photo.
            setMediaType(name);
        }

        private void setMediaType(String name) {
            if (StorageFileUtils.isVideoFile(name)) {
                mediaType = ContentType2.VIDEO;
            } else {
                mediaType = ContentType2.PHOTOS;
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * This constructor does not register with the ResultNotifier, and context stays null.
     */
    public IosMediaScanner() {
        listeners = new ArrayList<>();
        paths = new ArrayList<>();
    }

    public IosMediaScanner(Context context) {
        listeners = new ArrayList<>();
        paths = new ArrayList<>();
        this.context = context;
        // The registration is what routes onResult calls to this scanner's listeners.
        IosSyncManager.getInstance().getResultNotifier().addListener(this);
    }

    public void addListener(ScanListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ScanListener listener) {
        listeners.remove(listener);
    }

    public List<MediaFile> scanFiles(AfcClient afc) {
        List<MediaFile> files = new ArrayList<>();

        String[] scanPaths = getScanPaths();
        for (String path : scanPaths) {
            // AFC paths are relative to Media, so "Media/DCIM" is scanned as "DCIM".
            scanPath(afc, path.replaceFirst("Media/", ""), files);
        }

        return files;
    }

    /**
     * Walks the directory depth-first. An unreadable directory or entry is logged and skipped, so
     * one error never ends the scan.
     */
    private void scanPath(AfcClient afc, String path, List<MediaFile> files) {
        List<String> dirItems;
        try {
            dirItems = afc.listDirectory(path);
        } catch (IOException e) {
            TransferLogger.logLocally(Log.ERROR, "Skipping directory: " + path + "\n" +
                    "Error when reading the directory");
            return;
        }
        TransferLogger.debugLocally("AFC readDirectory " + path);

        for (String item : dirItems) {
            // Ignore dots and other hidden files
            if (item.startsWith(".")) {
                continue;
            }

            String itemPath = path + "/" + item;
            TransferLogger.debugLocally("file: " + itemPath);
            Map<String, String> itemInfo;
            try {
                itemInfo = afc.getFileInfo(itemPath);
            } catch (IOException e) {
                TransferLogger.logLocally(Log.ERROR, "Skipping file/dir with path: "
                        + itemPath + "\nError reading file/dir trying next one instead");
                continue;
            }

            // The entry type comes from st_ifmt. Directories are scanned recursively, regular
            // files are added, and other types are ignored.
            if ("S_IFDIR".equals(itemInfo.get("st_ifmt"))) {
                scanPath(afc, itemPath, files);
            } else if ("S_IFREG".equals(itemInfo.get("st_ifmt"))) {
                files.add(createMediaFile(path, item, itemInfo));
            }
        }
    }

    /**
     * "Media/" is added back so the directory matches the backup layout. The hash input is, for
     * example, "CameraRollDomain-Media/DCIM/100APPLE/IMG_0001.JPG". A missing or non-numeric
     * st_size or st_mtime throws NumberFormatException.
     */
    private MediaFile createMediaFile(String path, String fileName, Map<String, String> fileInfo) {
        String domain = getDomain();
        String directory = "Media/" + path;
        String pathHash = StorageFileUtils.sha1Hex(domain + "-" + directory + "/" + fileName);
        long size = Long.parseLong(fileInfo.get("st_size"));

        MediaFile mediaFile = new MediaFile(pathHash, fileName, directory, domain, null, size);
        mediaFile.modifiedTime = Long.parseLong(fileInfo.get("st_mtime"));
        return mediaFile;
    }

    final String getDomain() {
        int majorVersion = IosSyncManager.getInstance().getProductMajorVersion();

        // Major version 5 and above gives CameraRollDomain; version 4 and below gives MediaDomain.
        return majorVersion > 4 ? "CameraRollDomain" : "MediaDomain";
    }

    /**
     * For example, version 12 gives modernPaths, 7 gives dcimPaths and 4 gives legacyPaths.
     */
    final String[] getScanPaths() {
        int majorVersion = IosSyncManager.getInstance().getProductMajorVersion();

        if (majorVersion >= iosVersionHigh) {
            return modernPaths;
        } else if (majorVersion >= iosVersionLow) {
            return dcimPaths;
        } else {
            return legacyPaths;
        }
    }

    public void startScan() {
        // The backup parse runs asynchronously, while loadLibrary runs on the caller's thread. The
        // error below can therefore reach listeners before the files do.
        new BackupParseTask(this).execute();
        if (!IosSyncManager.getInstance().loadLibrary()) {
            List<MusicTrack> tracks = new ArrayList<>();
            // A failed library load is reported as ERROR_OTHER with an empty track list.
            Pair<TransferResult, List<MusicTrack>> value = Pair.create(TransferResult.ERROR_OTHER, tracks);
            notifyError(value);
        }
    }

    public void transferFiles(List<MediaFile> files, ContentType2 contentType) {
        new PhotoWriteTask(this, contentType).execute(files);
    }

    /**
     * Moves a file to a new location by copying its data and deleting the original.
     * If there is not enough free space the original is deleted and false is returned.
     *
     * @param src The original file to be moved.
     * @param dest Target for the new file. This is a complete filepath and not just a directory.
     */
    public static boolean moveFile(File src, File dest) throws IOException {
        // The source length is compared with external free space; a source larger than that is
        // deleted without being copied.
        if (src.length() > StorageUtils.getExternalFreeSpace()) {
            src.delete();
            return false;
        }

        boolean destCreated = false;
        InputStream input = null;
        OutputStream output = null;

        try {
            input = new FileInputStream(src);
            output = new FileOutputStream(dest);

            StorageFileUtils.copyStream(input, output);

            // Set only after the copy finishes. If copyStream throws, the finally block deletes
            // the partial destination.
            destCreated = true;

            // Delete file of original
            src.delete();

        } finally {
            // close files
            if (input != null) input.close();

            // Delete the new file in case of error
            if (output != null) {
                output.close();
                // The destination is removed only when the copy did not finish and a file was
                // created.
                if (!destCreated && dest.exists()) {
                    dest.delete();
                }
            }
        }

        return true;
    }

    /**
     * Creates a folder named iPhone, or iPhone(n) if that one can't be created, in the given directory.
     *
     * @return The created folder, or null when too many names were tried.
     */
    static File createIphoneFolder(File mediaFolder) {
        File folder = null;
        String iphoneFolder = "iPhone";
        int n = 2;
        boolean isCreated = false;

        // Tries "iPhone", then "iPhone(2)" through "iPhone(99)", and returns null after those 99
        // failures. mkdirs also returns false when the folder already exists, so an existing
        // "iPhone" folder leads to "iPhone(2)".
        while (!isCreated) {
            folder = new File(mediaFolder.getAbsolutePath(), iphoneFolder);
            isCreated = folder.mkdirs();

            if (!isCreated) {
                iphoneFolder = "iPhone(" + n + ")";
                n += 1;
            }

            if (n > 100) {
                TransferLogger.error("ExternalStorage> Exceeded the " +
                        " number of tries to make a new folder for photos");
                folder = null;
                break;
            }
        }
        return folder;
    }

    /**
     * Package-visible so BackupParseTask can deliver its result on the main thread.
     */
    void notifyFilesFound(List<MediaFile> files) {
        for (ScanListener l : listeners) {
            l.onFilesFound(files);
        }
    }

    final void notifyProgress(TransferResult result,
                              int percent,
                              List<String> count,
                              ContentType2 type) {
        for (ScanListener l : listeners) {
            l.onProgress(result, percent, count, type);
        }
    }

    private void notifyError(Pair<TransferResult, List<MusicTrack>> value) {
        for (ScanListener l : listeners) {
            l.onError(value);
        }
    }

    @Override
    public void onResult(MusicParser parser) {
        // Every parse result goes to listeners through onError, whatever its TransferResult;
        // listeners tell success from failure by that value.
        Pair<TransferResult, List<MusicTrack>> value = parser.parseTracks();

        notifyError(value);
    }

}
