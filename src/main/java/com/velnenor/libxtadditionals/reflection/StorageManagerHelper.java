package com.velnenor.libxtadditionals.reflection;

import android.os.storage.StorageManager;

import com.velnenor.libxtadditionals.LibLog;

import java.lang.reflect.Method;

/**
 * Helper class to access StorageManager stuff.
 */
public class StorageManagerHelper extends ReflectionHelper {

    private static final String METHOD_GET_VOLUME_PATH = "getVolumePath";
    private static final String METHOD_GET_VOLUME_STATE = "getVolumeState";

    /**
     * Prevent instantiation
     */
    private StorageManagerHelper() {
        // nothing to do
    }

    /**
     * See {@link android.os.storage.StorageManager#getVolumePath(Enum)}.
     * Returns the filesystem path for the directory containing content files
     * on a volume that corresponds to the requested type.
     *
     * @param storageType the type of storage that has the volume to query.
     * @return path for the content files on the volume.
     */
    @SuppressWarnings("rawtypes")
    public static String getVolumePath(StorageManager storageManager, Enum storageType) {
        try {
            // The parameter type comes from StorageTypeHelper. When the StorageType enum is
            // missing, that is Object.class, and this lookup targets getVolumePath(Object).
            Method m = getMethod(StorageManager.class, METHOD_GET_VOLUME_PATH,
                    new Class[] { StorageTypeHelper.getStorageTypeClass() });
            // storageType must be a constant of the same enum class, for example from
            // StorageTypeHelper.getTypeInternal().
            return (String) invokeMethod(m, storageManager, storageType);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + METHOD_GET_VOLUME_PATH, e);
            throw e;
        }
    }

    /**
     * See {@link android.os.storage.StorageManager#getVolumeState(String)}.
     * Get the state of a volume via its mountpoint.
     * see android.os.Environment#MEDIA_MOUNTED and other
     * android.os.Environment#MEDIA_* fields for possible values.
     *
     * @param mountPoint The path to a volume's mountpoint.
     * @return String containing the state of the volume.
     */
    public static String getVolumeState(StorageManager storageManager, String mountPoint) {
        try {
            // Failures are logged under the method name and rethrown unchanged.
            Method m = getMethod(StorageManager.class, METHOD_GET_VOLUME_STATE,
                    new Class[] { String.class });
            // The returned state string is passed through as is and compared against the
            // Environment MEDIA_* values by callers.
            return (String) invokeMethod(m, storageManager, mountPoint);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + METHOD_GET_VOLUME_STATE, e);
            throw e;
        }
    }

}
