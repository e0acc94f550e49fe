/*
 * Reads hidden platform values by reflection: system properties through
 * android.os.SystemProperties, and SD card encryption values through an enterprise SecureStorage
 * class. The encryption-active constant is read once when the class initializes and kept in a
 * static final field. The current status is read fresh on each call. Both give -1 when
 * SecureStorage cannot be reached.
 */
package com.velnenor.xperiatransfermobile.database;

import android.content.Context;

import com.velnenor.libxtadditionals.reflection.ReflectionHelper;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflective helper for hidden Android system properties and SecureStorage constants.
 */
public class SystemPropertiesHelper extends ReflectionHelper {

    /**
     * Set once at class load; -1 when the SecureStorage class or its constant cannot be read.
     */
    public static final int sdcardEncryptionActive;

    static {
        sdcardEncryptionActive = getSdcardEncryptionActive();
    }

    /**
     * Reflective lookup of a system property.
     */
    public static String getSystemProperty(String key) {
        try {
            Class clazz = Class.forName("android.os.SystemProperties");

            Method get = getMethod(clazz, "get", new Class[]{String.class});
            return (String) invokeMethod(get, clazz, key);

        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);

        } catch (IllegalArgumentException e) {
            TransferLogger.error("Error accessing method: get", e);
            throw e;
        }
    }

    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Class clazz = Class.forName("android.os.SystemProperties");

            // Looks up the two-String get overload, a separate method from the one above, and
            // passes defaultValue straight through to it.
            Method get = getMethod(clazz, "get", new Class[]{String.class, String.class});
            return (String) invokeMethod(get, clazz, key, defaultValue);

        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);

        } catch (IllegalArgumentException e) {
            TransferLogger.error("Error accessing method: get", e);
            throw e;
        }
    }

    /**
     * Reads current SD card encryption status via SecureStorage.
     * Returns -1 if unavailable.
     */
    public static int readSdcardEncryptionStatus(Context context) {
        try {
            Class clazz = Class.forName("com.velnenor.enterprise.SecureStorage");

            Constructor constructor = clazz.getConstructor(Context.class);
            // A new SecureStorage is built from the given context on every call; nothing is
            // cached.
            Object secureStorage = constructor.newInstance(context);
            clazz.cast(secureStorage);

            Method getSdcardEncryptionStatus = getMethod(clazz, "getSdcardEncryptionStatus", null);
            return (Integer) invokeMethod(getSdcardEncryptionStatus, secureStorage, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private static int getSdcardEncryptionActive() {
        try {
            Class clazz = Class.forName("com.velnenor.enterprise.SecureStorage");

            return (Integer) getField(clazz, "SDCARD_ENCRYPTION_STATUS_ACTIVE", null);

        } catch (ClassNotFoundException | IllegalArgumentException e) {
            TransferLogger.error("Error accessing field: SDCARD_ENCRYPTION_STATUS_ACTIVE", e);
        }
        return -1;
    }
}
