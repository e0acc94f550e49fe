package com.velnenor.xperiatransfermobile.content.file;

import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is the container for the information about the files of an iOS backup.
 */
public class IOSBackupFileManager {

    /**
     * The minimum amount of bytes we want to be available on the secondary external cache
     * before media is saved there.
     */
    private static final long MIN_FREE_SPACE_ON_SECONDARY = 400 * 1000 * 1000;
    /**
     * Single instance per process, created lazily by getInstance.
     */
    private static IOSBackupFileManager sInstance;

    /**
     * The primary cache is used for everything except images/videos if there is a secondary specified
     * {@link IOSBackupFileManager#mSecondaryBackupDir}.
     */
    private File mPrimaryBackupDir;

    /**
     * The secondary cache is used only for images/videos, and only while the minimum amount of
     * free space on it is still available.
     */
    private File mSecondaryBackupDir;

    /**
     * Maps {@link IOSBackupFileInfo#mXperiaFileName} to {@link IOSBackupFileInfo}.
     */
    private HashMap<String, IOSBackupFileInfo> backupFiles = new HashMap<>();

    /**
     * Device uuid saved in the path for media files.
     */
    private String mDeviceUuid = "";

    /**
     * Encryption object for this backup.
     */
    Encryption mEncryption;

    /**
     * Initialize instance.
     */
    private IOSBackupFileManager() {
        // One Encryption is shared by all backups. setDeviceUuid and clean do not replace it.
        mEncryption = new Encryption();
    }

    /**
     * Get instance.
     *
     * @return instance.
     */
    public static synchronized IOSBackupFileManager getInstance() {
        if (sInstance == null) {
            sInstance = new IOSBackupFileManager();
        }
        return sInstance;
    }

    public File getPrimaryBackupDir() {
        return mPrimaryBackupDir;
    }

    /**
     * Sets the top level of the backup directory containing
     * e.g. the backup folder from iOS.
     *
     * @param primaryBackupPath the primary backup directory.
     */
    public void setPrimaryBackupDir(File primaryBackupPath) {
        TransferLog.secureLog(4, "primaryBackupPath = [" + primaryBackupPath + "]");
        mPrimaryBackupDir = primaryBackupPath;
    }

    /**
     * Gets the directory for media files on the primary storage.
     *
     * @return primary dir for media.
     */
    public File getPrimaryMediaBackupDir() {
        // with uuid added as subdirectory
        return new File(mPrimaryBackupDir, mDeviceUuid);
    }

    public File getSecondaryBackupDir() {
        return mSecondaryBackupDir;
    }

    /**
     * Sets the path to the secondary storage where media should be saved.
     *
     * @param secondaryCacheDir the secondary cache directory, or null if there is none.
     */
    public void setSecondaryCacheDir(File secondaryCacheDir) {
        TransferLog.secureLog(4, "secondaryCacheDir = [" + secondaryCacheDir + "]");
        if (secondaryCacheDir == null) {
            mSecondaryBackupDir = null;
        } else {
            // the backup is kept in its own subdirectory of the secondary cache
            mSecondaryBackupDir = new File(secondaryCacheDir, "/iosbackup/");
        }
    }

    /**
     * Gets the secondary external storage directory for media.
     *
     * @return secondary dir for media.
     */
    public File getSecondaryMediaBackupDir() {
        // Null when no secondary dir is configured.
        if (mSecondaryBackupDir != null && mDeviceUuid != null) {
            return new File(mSecondaryBackupDir, mDeviceUuid);
        }
        return null;
    }

    /**
     * Gets a copy of the list with all the new contents from the newly processed backup
     * which we need to extract/transfer.
     *
     * @return list of backup file infos.
     */
    public List<IOSBackupFileInfo> getBackupFiles() {
        // A new list, so clearing the map does not change it. The info objects inside are shared,
        // not copied.
        return new ArrayList<>(backupFiles.values());
    }

    public String getDeviceUuid() {
        return mDeviceUuid;
    }

    public void setDeviceUuid(String mDeviceUuid) {
        // A null argument throws. Setting the same uuid keeps the entries; a different one clears
        // them, so set the uuid before calling addNew.
        if (!mDeviceUuid.equals(this.mDeviceUuid)) {
            this.mDeviceUuid = mDeviceUuid;
            clean(); // resets infos as its a new backup/device
        }
    }

    /**
     * Gets the encryption in charge of encrypting all content from this backup.
     *
     * @return the encryption.
     */
    public Encryption getEncryption() {
        return mEncryption;
    }

    /**
     * Retrieves the {@link IOSBackupFileInfo} for the file name of the specified path.
     *
     * @param path path to search for.
     * @return the info object, or null if there is none.
     */
    public IOSBackupFileInfo getInfoFromPath(String path) {
        // Only the last segment is used as the key. Two files with the same name in different
        // directories resolve to the same entry.
        String[] splitPath = path.split("/");
        String fileName = splitPath[splitPath.length - 1];
        return get(fileName);
    }

    /**
     * Returns info object with the specified file name.
     *
     * @param fileName fileName to search for.
     * @return file information.
     */
    public IOSBackupFileInfo get(String fileName) {
        return backupFiles.get(fileName);
    }

    /**
     * Adds a new {@link #backupFiles} for the specified path.
     *
     * @param iphonePath     {@link IOSBackupFileInfo#mIphonePath}
     * @param xperiaRelPath {@link IOSBackupFileInfo#mXperiaLocalPath}
     * @return the new {@link IOSBackupFileInfo}.
     */
    public IOSBackupFileInfo addNew(String iphonePath, String xperiaRelPath) {
        IOSBackupFileInfo info = new IOSBackupFileInfo(iphonePath, xperiaRelPath);
        // Uses the primary and secondary dirs current at this moment, so they must be set before
        // addNew.
        determineBackupDir(info);
        // An existing entry with the same Xperia file name is replaced.
        backupFiles.put(info.getXperiaFileName(), info);
        TransferLog.d("added " + info);
        return info;
    }

    /**
     * Gets the file related to the the IphoneFileInfo.
     * This is just a shortcut method to use {@link #fileFromXperiaPath(String, String, boolean, boolean)}.
     *
     * @param info    {@link IOSBackupFileInfo}.
     * @param append  if we should create the file even if it exists.
     * @param replace if we should replace the file if it exists.
     * @return the file.
     * @throws IOException
     */
    public File getInfoAsFile(IOSBackupFileInfo info, boolean append, boolean replace) throws IOException {
        return fileFromXperiaPath(info.getXperiaDirPath(), info.getXperiaFileName(), append, replace);
    }

    /**
     * Returns a file in the specified directory, creating the directory if needed.
     *
     * @param dir      the directory of the file.
     * @param filename the name of the file.
     * @param append   if we should create the file even if it exists.
     * @param replace  if we should replace the file if it exists.
     * @return the file object to write to
     * @throws IOException
     */
    public File fileFromXperiaPath(String dir, String filename, boolean append, boolean replace) throws IOException {
        // The result of mkdirs is not checked. If the directory is still missing, createNewFile
        // throws IOException.
        new File(dir).mkdirs();
        File file = new File(dir, filename);
        // With replace set, an existing file is deleted and then recreated empty.
        if (replace) {
            if (file.exists()) {
                file.delete();
            }
        }
        // With append set and the file present, createNewFile does nothing. With both flags false,
        // an existing file is returned as is.
        if (append || !file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    /**
     * Clears the backup directories if enabled, and the map of backup files.
     */
    public void clearBackupContents() {
        TransferLog.i();
        // The directories are cleared only when CLEAR_BACKUP_DATA_IOS is set; the map is cleared
        // either way.
        if (XTConstants.CLEAR_BACKUP_DATA_IOS) {
            if (mPrimaryBackupDir != null) {
                FileUtil.clearDirectoryContent(mPrimaryBackupDir.getPath(), null);
            }
            if (mSecondaryBackupDir != null) {
                FileUtil.clearDirectoryContent(mSecondaryBackupDir.getPath(), null);
                // Only the secondary dir itself is removed; the primary dir stays in place and is
                // emptied.
                mSecondaryBackupDir.delete();
            }
        }
        clean();
    }

    /**
     * Cleans all the map of backup files.
     */
    public void clean() {
        backupFiles.clear();
    }

    /**
     * Determines which backup directory to save the file to.
     * Uses primary storage if there isn't enough free space on the secondary storage.
     *
     * @param info {@link IOSBackupFileInfo}.
     */
    private void determineBackupDir(IOSBackupFileInfo info) {
        boolean useSecondary = false;
        // Only image/video content goes to the secondary dir, and only while it has more than
        // 400,000,000 bytes free.
        if (mSecondaryBackupDir != null) {
            if (info.getContent().equals(IOSBackupFileInfo.CONTENT_IMAGE_VIDEO)) {
                // Free space is checked per file when it is added; the file's own size is not
                // counted.
                if (StorageUtils.getAvailableBytes(mSecondaryBackupDir.getPath()) > MIN_FREE_SPACE_ON_SECONDARY) {
                    useSecondary = true;
                }
            }
        }

        // set backup dir
        File backupDir;
        if (useSecondary) {
            backupDir = mSecondaryBackupDir;
        } else {
            backupDir = mPrimaryBackupDir;
        }

        TransferLog.secureLog(info.getIphoneFileName() + "/" + info.getContent() + " -> " + backupDir);
        info.setXperiaBackupDir(backupDir);
        // Also true when a secondary dir exists but the content is not media or space is short.
        info.setOnPrimaryStorage(!useSecondary);
    }
}
