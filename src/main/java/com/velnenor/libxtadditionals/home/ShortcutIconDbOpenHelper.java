package com.velnenor.libxtadditionals.home;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * An open helper that handle migration.
 */
public class ShortcutIconDbOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "xperia_transfer_shortcut_icons.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which changes nothing. onCreate runs
     * only for a new database file.
     */
    private static final int DB_VERSION = 1;

    public static final String ICON_TABLE = "icons";
    /**
     * UriMatcher pattern where # matches one numeric row id, as in "icons/3".
     */
    public static final String ICON_TABLE_ID = ICON_TABLE + "/#";
    public static final String ICON_COLUMN = "icon";

    /**
     * AUTOINCREMENT keeps row ids from being reused after deletes.
     */
    private static final String SQL_CREATE_MAIN =
            "CREATE TABLE " + ICON_TABLE + " ( "
                    + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ICON_COLUMN + " BLOB DEFAULT NULL"
                    + ");";

    private static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + ICON_TABLE;

    /**
     * Creates the open helper for both cache and migration of shortcut data from the database
     * maintained by Home.
     *
     * @param context Context to access database
     */
    public ShortcutIconDbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_MAIN);
    }

    /**
     * Method to drop icon database
     * Will drop the table if exsisting.
     *
     * @param db The database.
     */
    public void dropIconsTable(SQLiteDatabase db) {
        // The table is not recreated here. Until onCreate runs again on a new file, queries on it
        // fail.
        db.execSQL(SQL_DROP_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No upgrades for now
    }
}
