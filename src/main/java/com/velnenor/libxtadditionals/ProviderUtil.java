package com.velnenor.libxtadditionals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

/**
 * Utility class to handle content providers.
 */
public class ProviderUtil {
    /**
     * Constant to use when column is not found.
     */
    public static final int NON_EXISTING_COLUMN = -1;

    /**
     * Get a cursor over all rows and columns of a content provider uri.
     *
     * @param context A context for fetching content provider.
     * @param uri The uri used in content provider.
     * @return A cursor or null if something went wrong.
     */
    public static Cursor getTableCursor(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try {
            // Projection, selection and sort order are all null, so every row and column is
            // returned. The caller owns the cursor and must close it. ContentResolver may also
            // return null, for example when the provider is unknown.
            return resolver.query(uri, null, null, null, null);
        } catch (SQLiteException|IllegalArgumentException e) {
            LibLog.e("Error querying db", e);
            return null;
        }
    }

    /**
     * Check if content provider exists by trying to fetch a cursor for a provider uri.
     *
     * @param context A context for fetching content provider.
     * @param uri The uri used in content provider.
     * @return true If content provider exists
     */
    public static boolean isProviderAccessible(Context context, Uri uri) {
        // getTableCursor does not catch SecurityException, so a provider that refuses access
        // reaches this catch and counts as inaccessible. A null cursor counts the same way.
        try {
            Cursor cursor = getTableCursor(context, uri);
            if (cursor != null) {
                // The cursor is only a probe, so it is closed at once.
                cursor.close();
                return true;
            }
        } catch (SecurityException e) {
            return false;
        }
        return false;
    }
}
