package com.velnenor.libxtadditionals.reflection;

import android.content.Context;

import com.velnenor.libxtadditionals.LibLog;

/**
 * Helper class to access Context stuff.
 *
 */
public class ContextHelper extends ReflectionHelper {
    /** See {@link android.content.Context#BACKUP_SERVICE} */
    public static final String BACKUP_SERVICE = getBackupService();

    /**
     * As a compile-time constant this is inlined, so it is already set when the earlier
     * BACKUP_SERVICE initializer runs. Making it non-constant would break that order.
     */
    private static final String FIELD_BACKUP_SERVICE = "BACKUP_SERVICE";

    /**
     * Prevent instantiation
     */
    private ContextHelper() {
        // nothing to do
    }

    /**
     * See {@link android.content.Context#BACKUP_SERVICE}
     * @return BACKUP_SERVICE value as String.
     */
    private static String getBackupService() {
        try {
            // A static field is read, so no instance is passed. If this throws during class
            // initialisation, ContextHelper becomes unusable.
            return (String) getField(Context.class, FIELD_BACKUP_SERVICE, null);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing field: " + FIELD_BACKUP_SERVICE, e);
            throw e;
        }

   }
}
