/*
 * Process-wide registry of files being restored from a backup, reached through getInstance. It
 * keeps a primary and an optional secondary directory, one shared AppEncryption, and a map of
 * BackupItem entries keyed by each item's local file name, so a later item with the same name
 * replaces the earlier one. addItem places every new item in a directory before storing it, and
 * setBackupId empties the map whenever the id changes.
 */
package com.velnenor.xperiatransfermobile.content.extraction;

import android.util.Log;

import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.util.AppConfig;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BackupCache {
    private static BackupCache instance;
    AppEncryption encryption;
    private File primaryPath;
    private File secondaryPath;
    private HashMap<String, BackupItem> items = new HashMap<>();
    private String backupId = "";

    private BackupCache() {
        encryption = new AppEncryption();
    }

    public static synchronized BackupCache getInstance() {
        if (instance == null) {
            instance = new BackupCache();
        }
        return instance;
    }

    public File getPrimaryPath() {
        return primaryPath;
    }

    public void setPrimaryPath(File cacheDir) {
        TransferLogger.logLocally(Log.INFO, "primaryBackupPath = [" + cacheDir + "]");
        this.primaryPath = cacheDir;
    }

    public File getSecondaryPath() {
        return secondaryPath;
    }

    /**
     * A non-null base gets an iosbackup subdirectory appended. Null disables the secondary path,
     * which then sends every item to the primary path.
     */
    public void setSecondaryPath(File secondaryBase) {
        TransferLogger.logLocally(Log.INFO, "secondaryCacheDir = [" + secondaryBase + "]");
        if (secondaryBase == null) {
            secondaryPath = null;
        } else {
            secondaryPath = new File(secondaryBase, "/iosbackup/");
        }
    }

    /**
     * Null whenever the secondary path is unset.
     */
    public File getBackupDir() {
        if (secondaryPath == null || backupId == null) {
            return null;
        }
        return new File(secondaryPath, backupId);
    }

    /**
     * Returns a new list, so callers can change it without touching the map.
     */
    public List<BackupItem> getItems() {
        return new ArrayList<>(items.values());
    }

    public void setBackupId(String backupId) {
        if (!backupId.equals(this.backupId)) {
            this.backupId = backupId;
            clearItems();
        }
    }

    public AppEncryption getEncryption() {
        return encryption;
    }

    /**
     * Looks up by the last path segment only, matching how addItem keys items by local name.
     */
    public BackupItem getItemByPath(String path) {
        String[] segments = path.split("/");
        return getItem(segments[segments.length - 1]);
    }

    public BackupItem getItem(String target) {
        return items.get(target);
    }

    public BackupItem addItem(String iPhonePath, String xperiaFullPath) {
        BackupItem item = new BackupItem(iPhonePath, xperiaFullPath);
        assignDestination(item);
        items.put(item.getLocalName(), item);
        TransferLogger.debug("added " + item);
        return item;
    }

    public File createItemFile(BackupItem item, boolean cleanup, boolean delete)
            throws IOException {
        return createFile(item.getLocalDir(), item.getLocalName(), cleanup, delete);
    }

    /**
     * Creates missing parent directories first. With delete set, an existing file is removed and
     * recreated empty. With cleanup alone on an existing file, createNewFile leaves the file and
     * its content as they are.
     */
    public File createFile(String dir, String name, boolean cleanup, boolean delete)
            throws IOException {
        new File(dir).mkdirs();
        File outFile;
        outFile = new File(dir, name);
        if (delete && outFile.exists()) {
            outFile.delete();
        }
        if (cleanup || !outFile.exists()) {
            outFile.createNewFile();
        }
        return outFile;
    }

    /**
     * Deletes the contents of both directories, then the secondary directory itself, and finally
     * forgets all items.
     */
    public void clearBackup() {
        TransferLogger.info();
        if (AppConfig.alwaysTrue) {
            if (primaryPath != null) {
                StorageFileUtils.deleteChildrenExcept(primaryPath.getPath(), null);
            }
            if (secondaryPath != null) {
                StorageFileUtils.deleteChildrenExcept(secondaryPath.getPath(), null);
                secondaryPath.delete();
            }
        }
        clearItems();
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Only media items can go to the secondary path, and only when it is set and has more than
     * 400,000,000 bytes free; with 300,000,000 bytes free, media falls back to the primary path.
     * Items on the primary path are marked selected and those on the secondary path unselected.
     */
    private void assignDestination(BackupItem item) {
        boolean shouldUseMainPath = !(secondaryPath != null && item.getContent()
                .equals("Media"));
        if (!shouldUseMainPath) {
            // media goes to the secondary path only while it has enough free space
            shouldUseMainPath = StorageUtils.getAvailableBytes(secondaryPath.getPath())
                    <= 400000000L;
        }
        File targetDir = shouldUseMainPath ? primaryPath : secondaryPath;
        TransferLogger.debugLocally(item.getIosName() + "/" + item
                .getContent() + " -> " + targetDir);
        item.setDestDir(targetDir);
        item.setSelected(shouldUseMainPath);
    }
}
