/*
 * Content provider for shortcut icons: it opens a ShortcutIconDbOpenHelper when created and
 * answers only single-icon queries against the icons table. Delete and update change nothing and
 * report zero rows, and getType gives no MIME type. Insert writes nothing to the database; it
 * Base64-encodes the supplied icon bytes and returns them as the path of a new Uri.
 */
package com.velnenor.libxtadditionals.home;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

/**
 * The base content provider, implementation of the home icon provider.
 */
public class HomeIconProviderBase extends ContentProvider {

    // The incoming uri matches the icons URI pattern
    protected static final int ICONS = 1;

    // The incoming uri matches a single icon by its id
    protected static final int ICONS_ID = 2;

    protected static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private ShortcutIconDbOpenHelper mOpenHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        StringBuilder sb = new StringBuilder();
        // The "icon" value must be a byte array; any other type makes this cast throw
        // ClassCastException.
        byte[] byteArray = (byte[]) values.get("icon");
        sb.append(Base64.encodeToString(byteArray, Base64.DEFAULT));
        return new Uri.Builder().appendEncodedPath(sb.toString()).build();
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new ShortcutIconDbOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        String id;
        switch (sUriMatcher.match(uri)) {
            case ICONS_ID:
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // The id is the second path segment, so a path like icons/42 yields "42", which is
                // passed as a bound argument rather than spliced into the selection.
                id = uri.getPathSegments().get(1);
                cursor = db.query("icons", projection, "_id = ?", new String[]{id},
                        null, null, sortOrder);
                break;
        }
        // Null for any uri the matcher does not resolve to ICONS_ID, including the ICONS pattern.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
