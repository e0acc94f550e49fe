package com.velnenor.xperiatransfermobile.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velnenor.libxtadditionals.reflection.StorageManagerHelper;
import com.velnenor.libxtadditionals.reflection.StorageTypeHelper;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.database.SystemPropertiesHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Helper methods to handle storage and storage volumes.
 */
public class StorageUtils {
    /** Data column of Media store */
    private static String dataColumn;

    /**
     * Holding information of one storage volume on the device.
     * Hides the new and old android APIs with a common reference.
     */
    public static class StorageVolumeInfo {

        /**
         * The canonical absolute file path where this storage can be accessed.
         */
        public final String path;

        /**
         * Location in the file system of the path above.
         */
        public File directory;

        /**
         * if true this storage is read only
         */
        public final boolean readOnly;

        /**
         * Whether this is a removable storage
         */
        public final boolean removable;

        /**
         * The physical volume number
         */
        public final int number;

        /**
         * Construct a new storage volume info
         *
         * @param path The absolute path of this storage volume.
         * @param readOnly if true then this volume is read only
         * @param removable true if this is a removable volume; otherwise false
         * @param number the physical volume number
         */
        StorageVolumeInfo(String path, boolean readOnly, boolean removable, int number) {
            // The path is fixed at construction, but directory is set afterwards and only on the
            // KitKat+ path; older devices leave it null.
            this.path = path;
            this.readOnly = readOnly;
            this.removable = removable;
            this.number = number;
        }

        @Override
        public String toString() {
            return "path = [" + path + "], readonly = [" + readOnly + "], removable = [" +
                    removable + "], number = [" + number + "]";
        }

    }

    /**
     * Gets all added storage volumes on a device
     *
     * @param context
     *            Method context. This should not be null
     * @return a {@link List <StorageVolumeInfo>} containing all storage volumes
     *         on a device
     */
    public static List<StorageVolumeInfo> getStorageVolumes(Context context) {
        // From KitKat on, volumes come from the app's external cache dirs. Below that,
        // /proc/mounts is parsed and the primary volume is added first when mounted.
        List<StorageVolumeInfo> volumes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            volumes = getExternalCacheVolumes(context);
        } else {
            /**
             * In this device API is too low. Use the old implementation of
             * this method
             */
            volumes = new ArrayList<StorageVolumeInfo>();
            String primaryMountPoint = Environment.getExternalStorageDirectory().getPath();
            boolean primaryRemovable = Environment.isExternalStorageRemovable();

            // Checking state of primary volume
            String state = Environment.getExternalStorageState();
            boolean primaryIsMounted = state.equals(Environment.MEDIA_MOUNTED)
                    || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);

            boolean primaryIsReadOnly = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED_READ_ONLY);
            int volumeNumber = 1;

            // Mount points already added, so a mount line that repeats the primary or an earlier
            // volume is skipped.
            Set<String> paths = new HashSet<String>();
            if (primaryIsMounted) {
                // Add primary volume
                paths.add(primaryMountPoint);
                // A non-removable primary volume gets number -1. A removable primary takes number
                // 1, and secondary volumes then start at 2.
                int primaryVolumeNumber = -1;
                if (primaryRemovable) {
                    primaryVolumeNumber = 1;
                    volumeNumber = 2;
                }
                volumes.add(0, new StorageVolumeInfo(primaryMountPoint, primaryIsReadOnly,
                        primaryRemovable, primaryVolumeNumber));
            }

            BufferedReader bufferReader = null;
            try {
                bufferReader = new BufferedReader(new FileReader("/proc/mounts"));
                String line;
                /**
                 * Adding all secondary volumes found in /proc/mounts
                 */
                while ((line = bufferReader.readLine()) != null) {
                    // This is a cheap pre-filter only. The vold check below decides which lines
                    // become volumes.
                    if (line.contains("vfat") || line.contains("/mnt")) {
                        StringTokenizer tokens = new StringTokenizer(line, " ");
                        // The /proc/mounts fields are, in order, device, mount point, file system
                        // type and comma-separated options. Only the options are used, and "ro"
                        // marks a volume read only.
                        String unused = tokens.nextToken(); // device
                        String mountPoint = tokens.nextToken(); // mount point
                        if (paths.contains(mountPoint)) {
                            continue;
                        }
                        unused = tokens.nextToken(); // file system
                        List<String> flags = Arrays.asList(tokens.nextToken().split(",")); // flags
                        boolean readonly = flags.contains("ro");

                        // Only vold-managed block devices count, and secure, asec, obb,
                        // device-mapper and tmpfs mounts are excluded. Every volume found here is
                        // marked removable.
                        if (line.contains("/dev/block/vold") && !line.contains("/mnt/secure")
                                && !line.contains("/mnt/asec") && !line.contains("/mnt/obb")
                                && !line.contains("/dev/mapper") && !line.contains("tmpfs")) {
                            paths.add(mountPoint);
                            volumes.add(new StorageVolumeInfo(mountPoint, readonly, true,
                                    volumeNumber++));
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // On a read failure the list holds what was gathered so far, possibly just the
                // primary volume or nothing.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bufferReader != null) {
                    try {
                        bufferReader.close();
                    } catch (IOException ioe) {
                        // Ignore close failure
                    }
                }
            }
        }
        return volumes;
    }

    /**
     * Gives the path of the first removable and writable storage volume found
     *
     * @param context
     *            This should not be NULL
     * @return the path with removable storage volume. If no removable storage is
     *         found then it return NULL
     */
    public static String getRemovableStoragePath(Context context) {
        // On KitKat+ the first entry is never marked removable, so this returns a secondary volume
        // root. That root is the cache path with the app folder stripped and keeps a trailing
        // separator.
        List<StorageVolumeInfo> volumes = getStorageVolumes(context);
        for (StorageVolumeInfo volume : volumes) {
            if (volume.removable && !volume.readOnly) {
                return volume.path;
            }
        }
        return null;
    }

    /**
     * Gives path to the temporary folder on available storage.
     *
     * @param context This should not be NULL
     * @return the path to temp directory where temporary content will be saved
     */
    public static String getTempDirectory(Context context) {
        File tempDirectory;
        // For iPhone transfers the temp folder goes under the removable volume when one is
        // available, otherwise under primary external storage. The mkdirs result is not checked,
        // so the path is returned whether or not the folder exists.
        if (AppPreferences.isTransferTypeIphone(context)) {
            String removablePath = StorageUtils.getRemovableStoragePath(context);
            if (removablePath == null) {
                removablePath = Environment.getExternalStorageDirectory().getPath();
            }
            tempDirectory = new File(
                    removablePath + File.separator
                            + "XperiaTransferTemp", "ExtractedAppsTemp");
        } else {
            tempDirectory = new File(Environment.getExternalStorageDirectory(),
                    "XperiaTransferTemp");
        }
        tempDirectory.mkdirs();
        return tempDirectory.getPath();
    }

    /**
     * Gives the File of the first removable and writable storage volume found
     *
     * @param context
     *            This should not be NULL
     * @return the removable storage volume directory. If no removable storage
     *         is found then it return NULL
     */
    public static File getRemovableStorageDir(Context context) {
        List<StorageVolumeInfo> volumes = getStorageVolumes(context);
        for (StorageVolumeInfo volume : volumes) {
            if (volume.removable && !volume.readOnly) {
                // On KitKat+ this is the app's own cache directory on the card, not the volume
                // root returned by getRemovableStoragePath.
                return volume.directory == null ? new File(volume.path) : volume.directory;
            }
        }
        return null;
    }

    /**
     * Method checks if the external storage is mounted
     *
     * @return true when the external storage is mounted
     */
    public static boolean isExternalStorageMounted() {
        // A read-only mount counts as not mounted here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Method return free space in external storage. Make sure that external
     * storage is mounted
     *
     * @return Free space of externalStorage
     */
    public static long getExternalFreeSpace() {
        return Environment.getExternalStorageDirectory().getFreeSpace();
    }

    /**
     * Returns free space available in the external storage
     *
     * @param context
     *            this should not be null
     * @return The available space in the removable storage. If non available
     *         then it returns 0
     */
    public static long getAvailableSpace(Context context) {
        String path = getRemovableStoragePath(context);
        if (path != null) {
            StatFs statFs = new StatFs(path);
            long availableSpace;
            // Both factors are cast to long before multiplying. With 4096-byte blocks, 1,000,000
            // free blocks is 4,096,000,000 bytes, past the int range.
            if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                availableSpace = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
            } else {
                availableSpace = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
            }
            return availableSpace;
        }
        // Returns 0 both when there is no writable removable volume and when it is full.
        return 0;
    }

    /**
     * Checks whether device's encryption settings is enable or not
     *
     * @param context
     *            the context, from which this method is calling.
     * @return true if device encryption settings is enable otherwise false.
     */
    public static boolean isStorageEncrypted(Context context) {
        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isEncrypted;
        // Encryption still in progress counts as encrypted, as does active encryption.
        switch (devicePolicyManager.getStorageEncryptionStatus()) {
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
                isEncrypted = true;
                break;
            default:
                isEncrypted = false;
                break;
        }
        return isEncrypted;
    }

    /**
     * Checks whether device is a legacy device or not.
     *
     * @param context
     *            from which this method is calling
     * @return true when the device is legacy otherwise false.
     */
    public static boolean isLegacyDevice(Context context) {
        int readValue = SystemPropertiesHelper.readSdcardEncryptionStatus(context);
        // A value of -1 means the property could not be read, and that is treated as not legacy.
        if (readValue != -1) {
            if (readValue == SystemPropertiesHelper.sdcardEncryptionActive) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if external storage is usable in a robust way
     */
    public static boolean isExternalStorageUsable(Context context) {
        boolean isUsable;
        // Read-only or other non-MEDIA_MOUNTED states make the SD card unusable here. The fallback
        // only checks that some removable volume exists, even a read-only one.
        if (DeviceManager.isSonyXperiaPlatform(context)) {
            isUsable = isSdCardMounted(context);
        } else {
            // fallback in case it was impossible to query the SD card
            isUsable = hasRemovableVolume(context);
        }
        return isUsable;
    }

    /**
     * Create or retrieve the directory to save the file.
     *
     * @param context
     *            context
     * @param directoryType
     *            type of directory to create or retrieve, ex:
     *            Environment.DIRECTORY_PICTURES
     * @param sizeOfData
     *            the size of the data to be stored
     * @return the directory created
     */
    public static final File getMediaDirectory(Context context, String directoryType, long sizeOfData) {
        File privateDirectory;
        File directoryToUse = null;
        String sdPath = getRemovableStoragePath(context);
        // The SD card is used only if it has at least sizeOfData free bytes; otherwise the public
        // directory on primary storage is returned.
        if (sdPath != null && getAvailableBytes(sdPath) >= sizeOfData) {
            privateDirectory = new File(sdPath);
            // On the SD card only music, pictures, movies and (API 19+) documents are mapped. Any
            // other type yields null.
            if (Environment.DIRECTORY_MUSIC.equals(directoryType)) {
                directoryToUse = new File(privateDirectory, "Music");
            } else if (Environment.DIRECTORY_PICTURES.equals(directoryType)) {
                directoryToUse = new File(privateDirectory, "Pictures");
            } else if (Environment.DIRECTORY_MOVIES.equals(directoryType)) {
                directoryToUse = new File(privateDirectory, "Movies");
            } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    && (Environment.DIRECTORY_DOCUMENTS.equals(directoryType))) {
                directoryToUse = new File(privateDirectory, "Documents");
            }
        } else {
            directoryToUse = Environment.getExternalStoragePublicDirectory(directoryType);
        }

        return directoryToUse;
    }

    /**
     * Returns the number of available bytes in file system at a given path
     *
     * @param path The target path
     * @return the number of available bytes in filesystem
     */
    public static long getAvailableBytes(String path) {
        // if file does not exist, use parent
        File target = new File(path);
        // Walks up to the nearest existing ancestor, so a folder not yet created reports the free
        // space of its file system. Returns 0 if no ancestor exists.
        while (!target.exists() && target.getParentFile() != null) {
            target = target.getParentFile();
        }
        if (!target.exists()) {
            return 0;
        }

        // StatFs implementation
        StatFs statfsTarget = new StatFs(target.getPath());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statfsTarget.getAvailableBytes();
        } else {
            return (long) ((double) statfsTarget.getAvailableBlocks() * statfsTarget.getBlockSize());
        }
    }

    /**
     * Returns the public DCIM directory
     * @return the path to DCIM directory,
     *          e.g /storage/emulated/0/DCIM
     */
    public static File getDcimDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    /**
     * Returns the public directory where the pictures are saved
     * @return the path to pictures directory,
     *          e.g /storage/emulated/0/Pictures
     */
    public static File getPicturesDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Returns the public movie directory
     * @return the path to movie directory
     */
    public static File getMoviesDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    /**
     * Returns the path to the music directory
     * @return the path to music directory
     */
    public static File getMusicDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    /**
     * Returns the path to the documents directory on the external storage
     * @return the path to documents directory
     */
    public static File getDocumentsDirectory() {
        // Built from a literal name so it does not depend on Environment.DIRECTORY_DOCUMENTS,
        // which getMediaDirectory guards to API 19+.
        return new File(Environment.getExternalStorageDirectory(), "Documents");
    }

    /**
     * Performs a query media store for a given content type
     *
     * @param context This should not be NULL
     * @return the cursor containing all queried media
     */
    public static Cursor queryMediaStore(Context context, ContentType2 type) {
        // Also records which data column applies, read back through getDataColumnName. An
        // unsupported type returns null and leaves the previous column in place.
        Uri uri;
        switch (type) {
            case PHOTOS:
                dataColumn = MediaStore.Images.Media.DATA;
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case VIDEO:
                dataColumn = MediaStore.Video.Media.DATA;
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case MUSIC:
                dataColumn = MediaStore.Audio.Media.DATA;
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            default:
                return null;
        }

        String[] projection = new String[] {
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
        };

        return context.getContentResolver().query(uri, projection, "", null, null);
    }

    /**
     * Null until queryMediaStore has succeeded once; after that, the column of the most recent
     * supported query.
     */
    public static String getDataColumnName() {
        return dataColumn;
    }

    /**
     * This method returns a List of StorageVolumeInfo built from
     * getExternalCacheDirs(). It works only for KitKat+.
     *
     * @param context of the fragment
     * @return a {@link List <StorageVolumeInfo>} of available storage volumes
     *         on a device
     */
    @SuppressLint("NewApi")
    private static List<StorageVolumeInfo> getExternalCacheVolumes(Context context) {
        List<StorageVolumeInfo> volumes = new ArrayList<StorageVolumeInfo>();
        // Entry 0 is the primary volume and is marked non-removable. Later entries are marked
        // removable. A null entry, such as an unmounted volume, is skipped without taking a
        // number.
        File[] externalCacheDirs = context.getExternalCacheDirs();
        if (externalCacheDirs != null) {
            int maxIndex = 0;
            for (File cacheFile : externalCacheDirs) {
                if (cacheFile != null) {
                    // This is replaced as plain text, not as a regex. For example,
                    // /storage/emulated/0/Android/data/<package>/cache becomes
                    // /storage/emulated/0/.
                    String regexToReplace = "Android/data/" + context.getPackageName() + "/cache";
                    StorageVolumeInfo storageVolumeInfo = new StorageVolumeInfo(cacheFile
                            .getAbsolutePath().replace(regexToReplace, ""),
                            !cacheFile.canWrite(),
                            maxIndex != 0,
                            maxIndex++);
                    storageVolumeInfo.directory = cacheFile;
                    volumes.add(storageVolumeInfo);
                }
            }
        }
        return volumes;
    }

    /**
     * Gets the state of a volume via its mountPoint.
     *
     * @param mountPoint - the mount point of the volume.
     * @return the state of the volume (one of the MEDIA_* constants defined in
     *         Environment)
     */
    private static String getVolumeState(Context context, String mountPoint) {
        StorageManager storageManager =
                (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        return StorageManagerHelper.getVolumeState(storageManager, mountPoint);
    }

    /**
     * Gets the path of the SD card.
     *
     * @return the media card mount point path, or null on failure
     */
    private static String getSdCardPath(Context context) {
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String path;
        try {
            Enum storageTypeEnum = StorageTypeHelper.getTypeExternalCard();
            path = StorageManagerHelper.getVolumePath(manager, storageTypeEnum);
        } catch (IllegalArgumentException e) {
            // A lookup failure is logged and reported as null. isSdCardMounted then treats it as
            // not mounted.
            path = null;
            TransferLogger.error("Error getting sdcard mount point: " + e.getMessage());
        }

        return path;
    }

    /**
     * Checks media card state.
     *
     * @return true if media is inserted and mounted
     */
    private static boolean isSdCardMounted(Context context) {
        String mountPoint = getSdCardPath(context);

        if (TextUtils.isEmpty(mountPoint)) {
            return false;
        }

        String state = getVolumeState(context, mountPoint);

        // Only MEDIA_MOUNTED counts; read-only and other states return false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * Checks whether there is a removable volume
     * @param context the app context
     * @return true if there is a removable volume, otherwise false
     */
    private static boolean hasRemovableVolume(Context context) {
        List<StorageVolumeInfo> volumes = getStorageVolumes(context);

        for (StorageVolumeInfo volume : volumes) {
            // Unlike getRemovableStoragePath, read-only removable volumes also count.
            if (volume.removable) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires API 24 (N). Returns the first removable volume regardless of its state, or null.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static StorageVolume getRemovableStorageVolume(Context context) {
        List<StorageVolume> storageVolumes =
                context.getSystemService(StorageManager.class).getStorageVolumes();

        for (StorageVolume volume : storageVolumes) {
            if (volume != null && volume.isRemovable()) {
                return volume;
            }
        }

        return null;
    }
}
