/*
 * Saves received photo files in the background, then reloads the cached photo list. Each file's
 * backup entry decides the path: an unselected entry is decrypted into a folder under the app's
 * media pictures directory and its input deleted, a selected one is moved into a folder under the
 * public pictures directory. Each folder is looked up once, a failing file is recorded and
 * skipped, and one result for the whole list is reported before both folders are scanned.
 */
package com.velnenor.xperiatransfermobile.content.receiver.storage;

import android.os.AsyncTask;
import android.os.Environment;

import com.velnenor.xperiatransfermobile.content.ContentCache;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.extraction.BackupCache;
import com.velnenor.xperiatransfermobile.content.extraction.BackupItem;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Writes a list of received photo files to external storage.
 * Each file is either decrypted into the media pictures directory or moved to the public pictures directory.
 */

class PhotoWriteTask extends AsyncTask<List<IosMediaScanner.MediaFile>, Integer, Void> {

    final IosMediaScanner receiver;
    final ContentType2 contentType;

    PhotoWriteTask(IosMediaScanner receiver, ContentType2 contentType) {
        this.receiver = receiver;
        this.contentType = contentType;
    }

    @Override
    protected void onPostExecute(Void result) {
        onStorageUpdated(result);
    }

    protected Void saveFiles(List<IosMediaScanner.MediaFile>... params) {
        BackupCache cache = BackupCache.getInstance();
        File defaultStorage = null;
        File secondaryStorage = null;
        // The flags stop a folder lookup from repeating for every file even when it returned null.
        boolean mediaDirSet = false;
        boolean publicDirSet = false;
        int savedItems = 0;

        List<IosMediaScanner.MediaFile> toSave = params[0];
        for (IosMediaScanner.MediaFile curItem : toSave) {
            try {
                BackupItem backupInfo = cache.getItem(curItem.path);
                // A file with no backup entry goes to the catch block and is recorded as failed.
                if (backupInfo == null) throw new IOException("backupInfo null for " + curItem.name);
                File inputFile = new File(backupInfo.getLocalDir(), curItem.path);
                if (!backupInfo.isSelected()) {
                    if (!mediaDirSet) {
                        File mediaDir = StorageUtils.getMediaDirectory(
                                receiver.context, Environment.DIRECTORY_PICTURES, 0L);
                        secondaryStorage = IosMediaScanner.createIphoneFolder(mediaDir);
                        mediaDirSet = true;
                    }
                    // Without a media folder the file is skipped silently and not counted.
                    if (secondaryStorage != null) {
                        File outputFile = resolveInside(secondaryStorage, curItem.name);
                        cache.getEncryption().decrypt(inputFile, outputFile);
                        ContentCache.INSTANCE.insertFile(ContentType2.PHOTOS, outputFile.getAbsolutePath());
                        inputFile.delete();
                        savedItems++;
                    }
                } else {
                    if (!publicDirSet) {
                        defaultStorage = IosMediaScanner.createIphoneFolder(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                        publicDirSet = true;
                    }

                    if (defaultStorage != null) {
                        File outputFile = resolveInside(defaultStorage, curItem.name);
                        // Only a successful move is registered and counted.
                        if (IosMediaScanner.moveFile(inputFile, outputFile)) {
                            ContentCache.INSTANCE.insertFile(ContentType2.PHOTOS, outputFile.getAbsolutePath());
                            savedItems++;
                        }
                    }
                }
            } catch (IOException e) {
                // continue processing, but log error
                receiver.paths.add(curItem.toString());
                TransferLogger.error("ExternalStorage> Error writing " + curItem.name, e);
            }
        }

        if (receiver.listeners != null) {
            boolean allCopied = savedItems >= toSave.size();
            // All files saved gives SUCCESS if a folder was found, else ERROR_STORAGE_REMOVED;
            // fewer gives ERROR_NOT_ALL_FILES_TRANSFERRED. Two of three saved reports the latter;
            // an empty list saves 0 of 0, looks up no folder, and reports ERROR_STORAGE_REMOVED.
            TransferResult result = allCopied ? (defaultStorage != null || secondaryStorage != null) ?
                    TransferResult.SUCCESS : TransferResult.ERROR_STORAGE_REMOVED :
                    TransferResult.ERROR_NOT_ALL_FILES_TRANSFERRED;
            receiver.notifyProgress(result, savedItems, receiver.paths, contentType);
        }

        if (defaultStorage != null) {
            StorageFileUtils.scanMediaFiles(receiver.context, defaultStorage);
        }
        if (secondaryStorage != null) {
            StorageFileUtils.scanMediaFiles(receiver.context, secondaryStorage);
        }
        return null;
    }

    @Override
    protected Void doInBackground(List<IosMediaScanner.MediaFile>... params) {
        return saveFiles(params);
    }

    /**
     * Returns dir/name only if its canonical path stays inside dir, else throws so the file counts
     * as failed. The separator stops /pics2 passing a prefix check against /pics; ../a.jpg in
     * /pics resolves to /a.jpg and is rejected.
     */
    private static File resolveInside(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name " + name);
        }
        return file;
    }

    /**
     * Called from onPostExecute() after the task finishes, reloading photos in ContentCache.
     */
    protected void onStorageUpdated(Void result) {
        ContentCache.INSTANCE.startLoading(receiver.context, ContentType2.PHOTOS);
    }
}
