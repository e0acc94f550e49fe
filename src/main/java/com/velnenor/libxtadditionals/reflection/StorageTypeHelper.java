package com.velnenor.libxtadditionals.reflection;

import android.os.storage.StorageManager;

import com.velnenor.libxtadditionals.LibLog;

/**
 * Helper class to access StorageType stuff.
 */
public class StorageTypeHelper {

    @SuppressWarnings("rawtypes")
    private static Enum[] sStorageTypeEnumConstants;
    private static Class sStorageTypeClass;
    private static final String CLASS_STORAGE_TYPE =
            "android.os.storage.StorageManager$StorageType";
    private static final String INTERNAL = "INTERNAL";
    private static final String EXTERNAL_CARD = "EXTERNAL_CARD";


    static {
        // The enum is found by its binary name among StorageManager's nested classes, not by
        // Class.forName.
        Class[] declaredClasses = StorageManager.class.getDeclaredClasses();
        for (Class innerClass : declaredClasses) {
            if (CLASS_STORAGE_TYPE.equals(innerClass.getName())) {
                sStorageTypeClass = innerClass;
                sStorageTypeEnumConstants = (Enum[]) sStorageTypeClass.getEnumConstants();
                break;
            }
        }
        // The fallback keeps both fields non-null. Later name lookups then throw
        // IllegalArgumentException rather than NullPointerException.
        if (sStorageTypeEnumConstants == null) {
            LibLog.e("Unable to find StorageType enum in StorageManager!");
            // With Object.class as the type, StorageManagerHelper looks up getVolumePath(Object)
            // instead.
            sStorageTypeClass = Object.class;
            sStorageTypeEnumConstants = new Enum[0];
        }
    }
    /**
     * Prevent instantiation
     */
    private StorageTypeHelper() {
        // nothing to do
    }

    /**
     * See {@link android.os.storage.StorageManager$StorageType}.
     * @return StrageType class. If not found will return an Object class.
     */
    public static Class getStorageTypeClass() {
        return sStorageTypeClass;
    }

    /**
     * See {@link android.os.storage.StorageManager$StorageType}.
     * @return TYPE_INTERNAL.
     */
    @SuppressWarnings("unchecked")
    public static Enum getTypeInternal() {
        return getStorageTypeWithName(INTERNAL);
    }

    /**
     * See {@link android.os.storage.StorageManager$StorageType}.
     * @return TYPE_EXTERNAL_CARD.
     */
    @SuppressWarnings("unchecked")
    public static Enum getTypeExternalCard() {
        // This throws IllegalArgumentException when the platform enum has no EXTERNAL_CARD
        // constant.
        return getStorageTypeWithName(EXTERNAL_CARD);
    }


    /**
     * Helper method to get the enum.
     * {@link android.os.storage.StorageManager$StorageType}
     * @param name Name of the type that should be retrieved.
     * @return Storage type found.
     */
    @SuppressWarnings("rawtypes")
    private static Enum getStorageTypeWithName(String name) {

        // A null result covers both an unknown name and the empty fallback array.
        Enum storageType = getEnumConstWithName(sStorageTypeEnumConstants, name);
        if (storageType == null) {
            throw new IllegalArgumentException("Couldn't find StorageType: " + name);
        } else {
            return storageType;
        }
    }

    /**
     * Get storage type enum, by name.
     *
     * @param enumConsts enum fields.
     * @param name Name of the storage type to get enum for.
     * @return {@link Enum} for storage type.
     */
    @SuppressWarnings("rawtypes")
    private static Enum getEnumConstWithName(Enum[] enumConsts, String name) {
        Enum enumConst = null;
        // A null name or array gives null, and the caller turns that into an exception.
        if (name == null || enumConsts == null) {
            return null;
        }
        // The first constant whose name() equals name exactly (case-sensitive) wins.
        for (Enum constant : enumConsts) {
            if (name.equals(constant.name())) {
                enumConst = constant;
                break;
            }
        }
        return enumConst;
    }
}
