/*
 * Collects photo and video entries from a connected iOS device, then copies them into Android
 * picture folders and reports each stage to registered listeners. Items come either from a live
 * AFC directory walk (getMediaItems) or from the local device backup's file list (parseMedia). The
 * iOS version from CommandCenter selects the media directories and backup domain in both paths.
 * moveMediaToExternalStoragePublicPicture takes items whose backup file is known to
 * IOSBackupFileManager, decrypts or moves each one, and signals a BackupResult. Music parsing is
 * started alongside media parsing, and its result reaches listeners through the IOSBackupHelper
 * callback registered in the context constructor.
 */
package com.velnenor.xperiatransfermobile.content.receiver.ios;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.velnenor.xperiatransfer.libxt.IPhoneBackupHelper;
import com.velnenor.xperiatransfer.libxt.IPhoneBackupInfo;
import com.velnenor.xperiatransfer.libxt.IPhoneFileInfo;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.TransferredContent;
import com.velnenor.xperiatransfermobile.content.file.IOSBackupFileInfo;
import com.velnenor.xperiatransfermobile.content.file.IOSBackupFileManager;
import com.velnenor.xperiatransfermobile.ios.backup.Backups;
import com.velnenor.xperiatransfermobile.ios.backup.music.MusicParser;
import com.velnenor.xperiatransfermobile.ios.backup.music.Track;
import com.velnenor.xperiatransfermobile.ios.iossync.afc.AfcClient;
import com.velnenor.xperiatransfermobile.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IOSBackupHelper;
import com.velnenor.xperiatransfermobile.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLog;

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
 * Listener lists and skippedFiles are shared between the background tasks and the caller, with no
 * synchronization.
 */
public class IOSMediaReceiver implements IOSBackupHelper.Callback {
    List<IOSMediaListener> mListeners = new ArrayList<>();
    //hold the skipped since there is an issue during copy
    List<String> skippedFiles = new ArrayList<>();

    /**
     * Null when the no-argument constructor is used, which the move task needs for storage paths
     * and the media scan.
     */
    Context mContext;
	/*
	 * Media directories of an iOS device older than iOS 5.
	 */
    private final String[] IOS_MEDIA_DIRS = {"Media/DCIM/100APPLE"};

    /*
	 * Media directories from iOS 5 up to iOS 10.
	 */
    private final String[] IOS5_MEDIA_DIRS = {"Media/DCIM"};

    /*
	 * Media directories from iOS 11 on.
	 */
    private final String[] IOS11_MEDIA_DIRS = {"Media/DCIM", "Media/PhotoData/CPLAssets"};

    private final int IOS11 = 11;
    private final int IOS5 = 5;

    public void addIOSMediaListener(IOSMediaListener listener) {
        mListeners.add(listener);
    }

    public void removeIOSMediaListener(IOSMediaListener listener) {
        mListeners.remove(listener);
    }

    public List<IOSMediaItem> getMediaItems(AfcClient afc) {
        List<IOSMediaItem> items = new ArrayList<>();
        // Each directory is walked on its own, so on version 11 or later "DCIM" and
        // "PhotoData/CPLAssets" results are appended into the same list.
        String[] mediaDirs = getMediaDirs();
        for (String mediaDir : mediaDirs) {
            // AFC paths here are used without the "Media/" prefix; createItem puts it back so
            // fullDir has the same form as iphoneDirectory in parseMedia's backup items.
            String mediaPath = mediaDir.replaceFirst("Media/", "");
            parseDirectory(afc, mediaPath, items);
        }
        return items;
    }

    /**
     * Walks depth first and appends to the caller's list. A failed listing skips only that
     * directory, while a failed stat skips only that entry and the loop goes on.
     */
    private void parseDirectory(AfcClient afc, String mediaDir, List<IOSMediaItem> items) {
        List<String> files;
        try {
            files = afc.listDirectory(mediaDir);
        } catch (IOException e) {
            TransferLog.secureLog(Log.ERROR, "Skipping directory: " + mediaDir + "\nError when reading the directory");
            return;
        }
        TransferLog.secureLog("AFC readDirectory " + mediaDir);
        for (String file : files) {
            if (file.startsWith(".")) {
                continue; // ignore hidden files
            }
            String filePath = mediaDir + "/" + file;
            TransferLog.secureLog("file: " + filePath);
            try {
                Map<String, String> info = afc.getFileInfo(filePath);
                // Only directories and regular files are handled; any other st_ifmt value, such as
                // a link, is ignored without a log.
                if ("S_IFDIR".equals(info.get("st_ifmt"))) {
                    parseDirectory(afc, filePath, items);
                } else if ("S_IFREG".equals(info.get("st_ifmt"))) {
                    items.add(createItem(mediaDir, file, info));
                }
            } catch (IOException e) {
                TransferLog.secureLog(Log.ERROR, "Skipping file/dir with path: " + filePath + "\nError reading file/dir trying next one instead");
            }
        }
    }

    private IOSMediaItem createItem(String mediaDir, String filename, Map<String, String> info) {
        String domain = getMediaDomain();
        String fullDir = "Media/" + mediaDir;
        // The id is the SHA-1 of domain, "-", the directory and the file name. For example,
        // "DCIM/100APPLE" and "IMG_1.JPG" hash "CameraRollDomain-Media/DCIM/100APPLE/IMG_1.JPG".
        String fileId = FileUtil.sha1(domain + "-" + fullDir + "/" + filename);
        // st_size and st_mtime are parsed as plain decimal longs, so a missing or non-numeric
        // value throws NumberFormatException, which the IOException handler in parseDirectory does
        // not catch.
        long fileSize = Long.parseLong(info.get("st_size"));
        // backupPath is null for items found over AFC, since no local backup copy exists yet.
        IOSMediaItem item = new IOSMediaItem(fileId, filename, fullDir, domain, null, fileSize);
        item.lastModifiedTime = Long.parseLong(info.get("st_mtime"));
        return item;
    }

    /*
    * check product version
    * return "CameraRollDomain" above iOS 4, else "MediaDomain"
	*/
    final String getMediaDomain() {
        // Example: a version of 4 gives "MediaDomain", and 5 or higher gives "CameraRollDomain".
        return CommandCenter.getInstance().getProductVersionInt() > 4 ? "CameraRollDomain" : "MediaDomain";
    }

    final String[] getMediaDirs() {
        int version = CommandCenter.getInstance().getProductVersionInt();
        // Example: version 12 gives both DCIM and CPLAssets, version 7 gives only DCIM, and
        // version 4 gives only DCIM/100APPLE.
        return version >= IOS11 ? IOS11_MEDIA_DIRS : version >= IOS5 ? IOS5_MEDIA_DIRS : IOS_MEDIA_DIRS;
    }

    /**
     * Parses the media items of the device backup in the background, then starts parsing music.
     */
    public void parseMedia() {
        // Reads the backup index on a worker thread and delivers the list on the main thread
        // through onPostExecute.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Integer, List<IOSMediaItem>> task = new AsyncTask<Void, Integer, List<IOSMediaItem>>() {

            @Override
            protected List<IOSMediaItem> doInBackground(Void... params) {
                List<IOSMediaItem> photos = new ArrayList<>();

                IOSDevice device = CommandCenter.getInstance().getDevice();

                // Without a connected device the empty list is still delivered, so listeners
                // always receive a completion call.
                if (device != null) {
                    String backupdir = TransferApplication.iosBackupDir + device.getUuid();
                    try {
                        IPhoneBackupInfo backupInfo = IPhoneBackupHelper.getBackupInfo(backupdir);
                        if (!backupInfo.valid) {
                            TransferLog.e("parseMedia> invalid backupInfo");
                        } else {
                            int total = backupInfo.files.size();
                            // Domain and directories are read once before the loop, so every entry
                            // is tested against the same version.
                            String mediaDomain = getMediaDomain();
                            String[] mediaDirs = getMediaDirs();
                            for (int i = 0; i < total; i++) {
                                IPhoneFileInfo info = backupInfo.files.get(i);
                                boolean filterDir = false;
                                for (String dir : mediaDirs) {
                                    // Prefix match, so any nested folder below a media directory
                                    // is included without a recursive walk.
                                    if (info.iphoneDirectory.startsWith(dir)) {
                                        filterDir = true;
                                        break;
                                    }
                                }
                                if (info.iphoneDomain.equals(mediaDomain) && filterDir) {
                                    // Here the backup file name serves as the item id and
                                    // backupPath points at the local backup folder, unlike the AFC
                                    // items built in createItem.
                                    IOSMediaItem item = new IOSMediaItem(info.backupFilename,
                                                                         info.iphoneFilename,
                                                                         info.iphoneDirectory,
                                                                         info.iphoneDomain,
                                                                         backupdir,
                                                                         info.filesize);
                                    photos.add(item);
                                }
                                //send the signal that you updated the progress
                                onProgressUpdate((int) ((double) i / (double) total * (double) 100));
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while reading the backup ends the scan, and the items
                        // collected so far are still returned.
                        e.printStackTrace();
                    }


                }
                return photos;
            }

            @Override
            protected void onPostExecute(List<IOSMediaItem> photos) {
                if (mListeners != null) {
                    signalOnMediaParsedComplete(photos);
                }
            }

        };
        // Music parsing is requested right after the task is queued, so media and music results
        // can reach listeners in either order.
        task.execute();
        //start parsing music also
        if(!CommandCenter.getInstance().parseMusic()){
            List<Track> tracks = new ArrayList<>();
            signalOnMusicParsedComplete(Pair.create(BackupResult.ERROR_OTHER, tracks));
        }
    }

    public void moveMediaToExternalStoragePublicPicture(final List<IOSMediaItem> items,
                                                        final Content transferContentType) {

        // Every item is handled on a worker thread, and the listeners are signalled from that
        // worker thread rather than the main thread.
        @SuppressLint("StaticFieldLeak") AsyncTask<List<IOSMediaItem>, Integer, Void> task = new AsyncTask<List<IOSMediaItem>, Integer, Void>() {
            @Override
            protected Void doInBackground(List<IOSMediaItem>... params) {
                int nbFileTransferred = 0;
                IOSBackupFileManager fileManager = IOSBackupFileManager.getInstance();
                //Public photo directory on external storage
                File photoDir = null;
                // Each target directory is created at most once per run; the tried flags stop a
                // failed creation, which leaves null, from being retried for later items.
                boolean triedPhotoPublicDir = false;

                //Photo directory for backup files that are not on primary storage
                File photoMediaDir = null;
                boolean triedPhotoMediaDir = false;
                for (IOSMediaItem item : params[0]) {
                    try {
                        IOSBackupFileInfo backupInfo = fileManager.get(item.backupFilename);
                        // An item unknown to the file manager is turned into an IOException so it
                        // lands in skippedFiles like any other failed copy.
                        if (backupInfo != null) {
                            File backupFile = new File(backupInfo.getXperiaDirPath(), item.backupFilename);
                            //not on primary storage: decrypt into the media directory
                            if (!backupInfo.isOnPrimaryStorage()) {
                                if (!triedPhotoMediaDir) {
                                    photoMediaDir = createPhotoDir(StorageUtils.getMediaDirectory(mContext, Environment
                                            .DIRECTORY_PICTURES, 0L));
                                    triedPhotoMediaDir = true;
                                }
                                // When the directory could not be made, the item is neither
                                // counted nor added to skippedFiles, but it still lowers the
                                // transferred count.
                                if (photoMediaDir != null) {
                                    File dest = resolveInside(photoMediaDir, item.iphoneFilename);
                                    fileManager.getEncryption().decrypt(backupFile, dest);
                                    TransferredContent.INSTANCE.insertImportedContent(Content.PHOTOS, dest.getAbsolutePath());
                                    backupFile.delete();
                                    nbFileTransferred++;

                                }
                            } else {
                                // Backup files on primary storage are copied as-is into a new
                                // folder under the public Pictures directory.
                                if (!triedPhotoPublicDir) {
                                    photoDir = createPhotoDir(Environment
                                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                                    triedPhotoPublicDir = true;
                                }
                                if (photoDir != null) {
                                    // resolveInside throws for a file name that escapes the
                                    // folder, so that item is skipped instead of written
                                    // elsewhere.
                                    File dest = resolveInside(photoDir, item.iphoneFilename);
                                    boolean success = moveFile(backupFile, dest);
                                    if (success) {
                                        TransferredContent.INSTANCE.insertImportedContent(Content.PHOTOS,
                                                                                          dest.getAbsolutePath());
                                        nbFileTransferred++;
                                    }
                                }
                            }
                        } else {
                            throw new IOException("backupInfo null for " + item.iphoneFilename);
                        }

                    } catch (IOException e) {
                        skippedFiles.add(item.toString());
                        TransferLog.e("ExternalStorage> Error writing " +
                                              item.iphoneFilename, e);
                    }

                }


                if (mListeners != null) {
                    // Example: with 3 items and 2 moved the result is
                    // ERROR_NOT_ALL_FILES_TRANSFERRED; with all moved and a folder created it is
                    // SUCCESS. An empty list moves 0 of 0 and creates no folder, giving
                    // ERROR_STORAGE_REMOVED.
                    BackupResult result = nbFileTransferred < params[0].size()  ? BackupResult
                            .ERROR_NOT_ALL_FILES_TRANSFERRED : (photoDir != null || photoMediaDir != null) ? BackupResult.SUCCESS
                                                         : BackupResult.ERROR_STORAGE_REMOVED;
                    signalOnMediaMovedComplete(result,
                                               nbFileTransferred,
                                               skippedFiles, transferContentType);
                }
                // The media scan runs after the listeners are told, and only for folders actually
                // created in this run.
                if (photoDir != null) {
                    FileUtil.updateMediaDatabaseForDirectory(mContext, photoDir);
                }
                if (photoMediaDir != null) {
                    FileUtil.updateMediaDatabaseForDirectory(mContext, photoMediaDir);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // Runs on the main thread after the whole background pass, including the media
                // scan.
                TransferredContent.INSTANCE.createMediaObject(mContext, Content.PHOTOS);
            }
        };
        task.execute(items);
    }

    /**
     * Moves the file to the destination. Returns true if succeed, otherwise false and deletes the source file if needed (no space)
     *
     * @param src  source file
     * @param dest destination where the file should be moved
     * @return if moving file succeeded or not
     * @throws IOException if something went very wrong
     */
    public static boolean moveFile(File src, File dest) throws IOException {
        // When the source is larger than StorageUtils.getExternalFreeSpace(), the backup copy is deleted
        // anyway. The item then counts as not transferred and cannot be retried.
        if (src.length() > StorageUtils.getExternalFreeSpace()) {
            src.delete();
            return false;
        }
        boolean success = false;
        InputStream fis = null;
        OutputStream fos = null;
        // The source is deleted only after the copy finished. If copyFile throws, success stays
        // false, the finally block closes both streams and removes the partial destination, and
        // the IOException reaches the caller.
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dest);
            FileUtil.copyFile(fis, fos);
            success = true;
            src.delete();
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.close();
                if (!success && dest.exists()) {
                    dest.delete();
                }
            }
        }
        return true;
    }

    /**
     * Compares canonical paths, with a trailing separator so a sibling such as "iPhone2" cannot
     * pass as "iPhone". Example: dir "/p/iPhone" and name "../a.jpg" resolve to "/p/a.jpg", which
     * does not start with "/p/iPhone/", so it throws.
     */
    private static File resolveInside(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String dirPath = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("Invalid file name " + name);
        }
        return file;
    }

    /**
     * mkdirs returns false when the folder already exists, so an existing "iPhone" makes it try
     * "iPhone(2)", "iPhone(3)" and so on, giving each transfer its own folder. After "iPhone(99)"
     * fails the counter reaches 101 and null is returned, so 99 names are tried in all.
     */
    static File createPhotoDir(File parent) {
        File photoDir = new File(parent.getAbsolutePath(), "iPhone");
        int counter = 2;
        boolean failed;
        do {
            failed = !photoDir.mkdirs();
            if (failed) {
                photoDir = new File(parent.getAbsolutePath(), "iPhone(" + counter + ")");
                counter++;
            }

            if (counter > 100) {
                TransferLog.e("ExternalStorage> Exceeded the  number of tries to make a new folder for photos");
                photoDir = null;
            }
        } while (failed && photoDir != null);
        return photoDir;
    }

    /**
     * Called from onPostExecute, so listeners get the parsed list on the main thread.
     */
    final void signalOnMediaParsedComplete(List<IOSMediaItem> items) {
        for (IOSMediaListener listener : mListeners) {
            listener.onMediaParsedComplete(items);
        }
    }

    final void signalOnMediaMovedComplete(BackupResult result, int movedFiles,
                                          List<String> skipedFiles, Content type) {
        for (IOSMediaListener listener : mListeners) {
            listener.onMediaMovedComplete(result, movedFiles, skipedFiles, type);
        }
    }

    /**
     * Also used for the immediate error result in parseMedia, where it runs on the caller's
     * thread.
     */
    private void signalOnMusicParsedComplete(@NonNull Pair<BackupResult, List<Track>> tracks) {
        for (IOSMediaListener listener : mListeners) {
            listener.onMusicParsedComplete(tracks);
        }
    }

    @Override
	public void onParsedMusic(MusicParser parser) {
        // Passes on whatever pair the parser holds, including its result code, without checking
        // it.
        signalOnMusicParsedComplete(parser.getTracks());
	}

	@Override
	public void onParsedBackups(List<Backups.Backup> backups) {
		//here we are not yet interested in this!
	}

    /**
     * Registering with the backup helper is what makes onParsedMusic reach this receiver; the
     * no-argument constructor skips both this and the context.
     */
    public IOSMediaReceiver(Context context) {
        mContext = context;
        CommandCenter.getInstance().getBackupHelper().addCallback(this);
    }

    public IOSMediaReceiver() {}

    /**
     * One photo or video, identified by backupFilename, which is the backup file's name for backup
     * items and a SHA-1 path id for AFC items.
     */
    public static class IOSMediaItem {

        String iphoneDomain;
        String iphoneDirectory;
        String iphoneFilename;
        public String backupFilename;
        String backupPath;
        public long fileSize;
        public long lastModifiedTime;


        public Content contentType;

        IOSMediaItem(String backupFilename, String iphoneFilename,
                     String iphoneDirectory, String iphoneDomain,
                     String backupPath, long fileSize) {

            this.backupFilename = backupFilename;
            this.iphoneFilename = iphoneFilename;
            this.iphoneDirectory = iphoneDirectory;
            this.iphoneDomain = iphoneDomain;
            this.backupPath = backupPath;
            this.fileSize = fileSize;
            // The type is fixed at construction from the file extension, and anything that is not
            // an allowed video extension counts as a photo.
            decideMediaType(iphoneFilename);
        }

        private void decideMediaType(String iphoneFilename) {
            this.contentType = FileUtil.isAllowedVideoExtension(iphoneFilename) ? Content.VIDEO : Content.PHOTOS;
        }

        @Override
        public String toString() {
            // Returns only the iPhone file name, which is the form stored in skippedFiles.
            return iphoneFilename;
        }
    }

    /**
     * Receives media parse results, media move results and music parse results, each possibly from
     * a different thread.
     */
    public interface IOSMediaListener {

        void onMediaParsedComplete(List<IOSMediaItem> items);

        void onMediaMovedComplete(BackupResult result, int movedFiles, List<String> skipedFiles, Content type);

        void onMusicParsedComplete(@NonNull Pair<BackupResult, List<Track>> tracks);
    }
}
