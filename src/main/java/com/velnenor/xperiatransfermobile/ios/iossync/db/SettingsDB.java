package com.velnenor.xperiatransfermobile.ios.iossync.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import com.dd.plist.NSData;
import android.database.sqlite.SQLiteOpenHelper;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Database holding the host settings and the known devices.
 *
 * It handles two tables - SETTINGS which contains the host certificates, keys and
 * system BUID, and DEVICES which contains the paired devices.
 */
public class SettingsDB extends SQLiteOpenHelper {

    private static final boolean DEBUG = false;

    /** Local constant containing the actual DB file name. */
    private static final String DB_NAME = "settings.db";

    /** Local constant containing the actual DB version. */
    private static final int DB_VERSION = 17; // increment to trigger onUpgrade on older version

    /** Local constant containing the actual DB SETTINGS table name. */
    public static final String DB_TABLE_NAME = "settings";

    /** Local constant containing the actual DB DEVICE table name. */
    public static final String DB_TABLE_DEVICES_NAME = "devices";

    /**
     * SQL Create query.
     */
    public static final String SQL_CREATE = "CREATE TABLE " + SettingsDB.DB_TABLE_NAME + " ("
            + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + Columns.KEY_UUID + " TEXT, "
            + Columns.KEY_ROOT_CERT + " BLOB, "
            + Columns.KEY_ROOT_PRIVATE_KEY + " BLOB, "
            + Columns.KEY_HOST_CERT + " BLOB, "
            + Columns.KEY_HOST_PRIVATE_KEY + " BLOB, "
            + Columns.KEY_SYSTEM_BUID + " TEXT "
            + ");";

    /**
     * SQL Create query for devices table.
     */
    public static final String SQL_CREATE_DEVICES = "CREATE TABLE " + SettingsDB.DB_TABLE_DEVICES_NAME + " ("
            + ColumnsDevices._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + ColumnsDevices.KEY_UUID + " TEXT, "
            + ColumnsDevices.KEY_DEVICE_PUBLIC_KEY + " BLOB, "
            + ColumnsDevices.KEY_BONJOUR_FULL_SERVICE_NAME + " TEXT,"
            + ColumnsDevices.KEY_ESCROW_BAG + " TEXT "
            + ");";

    /**
     * Singleton instance.
     */
    private static SettingsDB mSettingsDB;

    private Context mContext;

    /**
     * Constructor.
     * @param context The Application context.
     */
    public SettingsDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * Creates a new SettingsDB instance and stores it as the shared one.
     * @param context Application context.
     * @return the new instance of SettingsDB.
     */
    public static synchronized SettingsDB getInstance(Context context) {
        // Each call builds a new helper and replaces the stored one, so a caller never receives an
        // instance made by an earlier call.
        mSettingsDB = new SettingsDB(context);
        return mSettingsDB;
    }

    /**
     * Called when there is no database.
     * Will populate the database.
     *
     * @param db SQLiteDatabase instance.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are always created together, and onUpgrade relies on this to rebuild them
        // after dropping them.
        db.execSQL(SettingsDB.SQL_CREATE);
        db.execSQL(SettingsDB.SQL_CREATE_DEVICES);
    }

    /**
     * Will inserts a {@link Device} settings to the database.
     * @param set The device to insert.
     */
    public void insertDevice(Device set) {
        SQLiteDatabase sqldb = null;
        ContentValues contentValues = new ContentValues();
        try {
            sqldb = getWritableDatabase();
            deviceToValues(set, contentValues);
            int res = (int)sqldb.insert(DB_TABLE_DEVICES_NAME, null, contentValues);
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that long is
            // narrowed to int here. Only an object whose id is still unset (-1) takes the new id,
            // so a failed insert leaves it at -1.
            if (set.get_id() == -1) {
                set.set_id(res);
            }
        } finally {
            if (sqldb != null) {
                sqldb.close();
            }
        }
    }

    /**
     * Will inserts a {@link Settings} setting to the database.
     * @param set The setting to insert.
     */
    public void insert(Settings set) {
        SQLiteDatabase sqldb = null;
        ContentValues contentValues = new ContentValues();
        try {
            sqldb = getWritableDatabase();
            settingsToValues(set, contentValues);
            int res = (int)sqldb.insert(DB_TABLE_NAME, null, contentValues);
            // Same rule as insertDevice: only an unset id (-1) takes the new row id, and it stays
            // -1 when the insert fails.
            if (set.get_id() == -1) {
                set.set_id(res);
            }
        } finally {
            if (sqldb != null) {
                sqldb.close();
            }
        }
    }

    /**
     * Query objects stored per UUID in the database.
     *
     * @param uuid UUID of device to query for.
     *
     * @return the matching device, or null.
     */
    public Device findByUuidDevice(String uuid) {
        // Unlike findByUuid, a null uuid returns null at once without opening the database.
        if (uuid == null) {
            return null;
        }
        SQLiteDatabase sqldb = null;
        try {
            sqldb = getWritableDatabase();

            String sql = ColumnsDevices.KEY_UUID + "=?";

            Cursor cursor = sqldb.query(DB_TABLE_DEVICES_NAME, null, sql, new String[] { uuid },
                    null, null, null);

            return createDevice(cursor, sqldb);
        } finally {
            if (sqldb != null) {
                sqldb.close();
            }
        }
    }

    /**
     * Query objects stored per Bonjour service name in the database.
     *
     * @param bonjourServiceName of device to query for.
     *
     * @return the matching device, or null.
     */
    public Device findByBonjourNameDevice(String bonjourServiceName) {
        SQLiteDatabase sqldb = null;
        try {
            sqldb = getWritableDatabase();

            TransferLog.i("Searching for: " + bonjourServiceName);

            String sql = ColumnsDevices.KEY_BONJOUR_FULL_SERVICE_NAME + "=?";

            Cursor cursor = sqldb.query(DB_TABLE_DEVICES_NAME, null, sql,
                    new String[] { String.valueOf(bonjourServiceName) }, null, null, null);

            // A SQLiteException ends in a null result instead of propagating; other exceptions
            // pass through. On success createDevice has already closed the database.
            return createDevice(cursor, sqldb);
        } catch (SQLiteException e) {
            if (sqldb != null) {
                sqldb.close();
            }
        }
        return null;
    }

    /**
     * Reads the first device of the cursor, then closes the cursor and the database.
     */
    private Device createDevice(Cursor cursor, SQLiteDatabase sqldb) {
        // Takes ownership of both the cursor and the database. Every path closes them, including a
        // null cursor and a query with no matching row, so callers must not use either afterwards.
        if (cursor != null) {
            try {
                int idColumn = cursor.getColumnIndex(ColumnsDevices._ID);
                int uuidColumn = cursor.getColumnIndex(ColumnsDevices.KEY_UUID);
                int pubKeyColumn = cursor.getColumnIndex(ColumnsDevices.KEY_DEVICE_PUBLIC_KEY);
                int bnameColumn = cursor.getColumnIndex(ColumnsDevices.KEY_BONJOUR_FULL_SERVICE_NAME);
                int escrowBagColumn = cursor.getColumnIndex(ColumnsDevices.KEY_ESCROW_BAG);

                // Neither uuid nor the service name has a UNIQUE constraint. With several matching
                // rows only the first one the query returns is used, and no row gives null.
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(idColumn);
                    String uuid = cursor.getString(uuidColumn);
                    byte[] pubKey = cursor.getBlob(pubKeyColumn);
                    String bonName = cursor.getString(bnameColumn);
                    NSData escrowBag = null;
                    // If a stored escrow bag fails to decode, the failure is only logged and the
                    // device is still returned with a null escrow bag.
                    try {
                        if (cursor.getString(escrowBagColumn) != null) {
                            escrowBag = new NSData(cursor.getString(escrowBagColumn));
                        }
                    } catch (IOException e) {
                        TransferLog.e("Failed to read escrow bag from db");
                    }

                    return new Device(id, uuid, pubKey, bonName, escrowBag);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (sqldb != null) {
                    sqldb.close();
                }
            }
        } else if (sqldb != null) {
            sqldb.close();
        }
        return null;
    }

    /**
     * Query for all device objects in the database.
     * @return a list of entries of the devices table.
     */
    public List<Device> getAllItemsDevices() {
        LinkedList<Device> results = new LinkedList<Device>();
        SQLiteDatabase sqldb = null;
        Cursor cursor = null;
        try {
            sqldb = getWritableDatabase();

            // A null projection returns every column, so each getColumnIndex below finds its
            // column.
            cursor = sqldb.query(DB_TABLE_DEVICES_NAME, null, null, null, null, null, null);

            if (cursor != null) {
                int idColumn = cursor.getColumnIndex(ColumnsDevices._ID);
                int uuidColumn = cursor.getColumnIndex(ColumnsDevices.KEY_UUID);
                int pubKeyColumn = cursor.getColumnIndex(ColumnsDevices.KEY_DEVICE_PUBLIC_KEY);
                int bnameColumn = cursor.getColumnIndex(ColumnsDevices.KEY_BONJOUR_FULL_SERVICE_NAME);
                int escrowBagColumn = cursor.getColumnIndex(ColumnsDevices.KEY_ESCROW_BAG);

                // An empty table gives an empty list, never null.
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(idColumn);
                    String uuid = cursor.getString(uuidColumn);
                    byte[] pubKey = cursor.getBlob(pubKeyColumn);
                    String bonName = cursor.getString(bnameColumn);
                    NSData escrowBag = null;
                    // Same rule as in createDevice: an undecodable escrow bag is logged and the
                    // device is still added with a null bag.
                    try {
                        if (cursor.getString(escrowBagColumn) != null) {
                            escrowBag = new NSData(cursor.getString(escrowBagColumn));
                        }
                    } catch (IOException e) {
                        TransferLog.e("Failed to read escrow bag from db");
                    }
                    results.add(new Device(id, uuid, pubKey, bonName, escrowBag));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqldb != null) {
                sqldb.close();
            }
        }
        return results;
    }

    /**
     * Query the database for a settings object per UUID.
     *
     * @param uuid UUID to query for
     * @return the matching settings object, or null.
     */
    public Settings findByUuid(String uuid) {
        SQLiteDatabase sqldb = null;
        Cursor cursor = null;
        try {
            sqldb = getWritableDatabase();

            String sql = Columns.KEY_UUID + "=?";

            // String.valueOf turns a null uuid into the text "null", so a null argument matches
            // only rows whose uuid is that literal text.
            cursor = sqldb.query(DB_TABLE_NAME, null, sql, new String[] { String.valueOf(uuid) },
                    null, null, null);

            if (cursor != null) {
                int idColumn = cursor.getColumnIndex(Columns._ID);
                int uuidColumn = cursor.getColumnIndex(Columns.KEY_UUID);
                int rootCertColumn = cursor.getColumnIndex(Columns.KEY_ROOT_CERT);
                int rootPKColumn = cursor.getColumnIndex(Columns.KEY_ROOT_PRIVATE_KEY);
                int hostCertColumn = cursor.getColumnIndex(Columns.KEY_HOST_CERT);
                int hostPKColumn = cursor.getColumnIndex(Columns.KEY_HOST_PRIVATE_KEY);
                int sysBUIDColumn = cursor.getColumnIndex(Columns.KEY_SYSTEM_BUID);

                // Settings rows can share a uuid, so only the first match is returned; no match
                // gives null.
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(idColumn);
                    String uu = cursor.getString(uuidColumn);
                    byte[] rootCert = cursor.getBlob(rootCertColumn);
                    byte[] rootPK = cursor.getBlob(rootPKColumn);
                    byte[] hostCert = cursor.getBlob(hostCertColumn);
                    byte[] hostPk = cursor.getBlob(hostPKColumn);
                    String systemBUID = cursor.getString(sysBUIDColumn);
                    return new Settings(id, uu, rootCert, rootPK, hostCert, hostPk, systemBUID);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqldb != null) {
                sqldb.close();
            }
        }
        return null;
    }

    /**
     * Query for all settings object in the database.
     * @return a list of entries of the settings table.
     */
    public List<Settings> getAllItems() {
        LinkedList<Settings> results = new LinkedList<Settings>();
        SQLiteDatabase sqldb = null;
        Cursor cursor = null;
        try {
            sqldb = getWritableDatabase();

            cursor = sqldb.query(DB_TABLE_NAME, null, null, null, null, null, null);

            if (cursor != null) {
                int idColumn = cursor.getColumnIndex(Columns._ID);
                int uuidColumn = cursor.getColumnIndex(Columns.KEY_UUID);
                int rootCertColumn = cursor.getColumnIndex(Columns.KEY_ROOT_CERT);
                int rootPKColumn = cursor.getColumnIndex(Columns.KEY_ROOT_PRIVATE_KEY);
                int hostCertColumn = cursor.getColumnIndex(Columns.KEY_HOST_CERT);
                int hostPKColumn = cursor.getColumnIndex(Columns.KEY_HOST_PRIVATE_KEY);
                int sysBUIDColumn = cursor.getColumnIndex(Columns.KEY_SYSTEM_BUID);

                // An empty table gives an empty list, which getSettings treats as the signal to
                // insert a new row.
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(idColumn);
                    String uuid = cursor.getString(uuidColumn);
                    byte[] rootCert = cursor.getBlob(rootCertColumn);
                    byte[] rootPK = cursor.getBlob(rootPKColumn);
                    byte[] hostCert = cursor.getBlob(hostCertColumn);
                    byte[] hostPk = cursor.getBlob(hostPKColumn);
                    String systemBUID = cursor.getString(sysBUIDColumn);
                    Settings tmp = new Settings(id, uuid, rootCert, rootPK, hostCert, hostPk, systemBUID);
                    results.add(tmp);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqldb != null) {
                sqldb.close();
            }
        }
        return results;
    }

    /**
     * Called when updating objects in the database.
     * Updates the database entry using a Java Object.
     *
     * @param sett Setting object carrying the new values to store in database.
     *
     */
    public void update(Settings sett) {
        SQLiteDatabase sqldb = null;
        ContentValues contentValues = new ContentValues();
        try {
            sqldb = getWritableDatabase();
            settingsToValues(sett, contentValues);
            // Rows are matched by _id only. An object whose id matches no row, such as an unset
            // -1, changes nothing and raises no error.
            sqldb.update(DB_TABLE_NAME, contentValues, Columns._ID + " = ?",
                    new String[] { String.valueOf(sett.get_id()) });
        } finally {
            if (sqldb != null) {
                sqldb.close();
            }
        }
    }

    /**
     * Called when updating devices objects in the database.
     * Updates the database entry using a Java Object.
     *
     * @param device Device object carrying the new values to store in database.
     *
     */
    public void updateDevice(Device device) {
        SQLiteDatabase sqldb = null;
        ContentValues contentValues = new ContentValues();
        try {
            sqldb = getWritableDatabase();
            deviceToValues(device, contentValues);
            // Matched by _id as in update; the uuid and service name are overwritten from the
            // object, not used for lookup.
            sqldb.update(DB_TABLE_DEVICES_NAME, contentValues, ColumnsDevices._ID + " = ?",
                    new String[] { String.valueOf(device.get_id()) });
        } finally {
            if (sqldb != null) {
                sqldb.close();
            }
        }
    }

    /**
     * Removes a settings entry in the database.
     *
     * @param sett Settings object used for lookup.
     *
     */
    public void remove(Settings sett) {
        SQLiteDatabase sqldb = null;
        try {
            sqldb = getWritableDatabase();
            // Deletes by _id; a settings object that was never inserted matches no row and nothing
            // is removed.
            sqldb.delete(DB_TABLE_NAME, Columns._ID + " = ?",
                    new String[] { String.valueOf(sett.get_id()) });
        } finally {
            if (sqldb != null) {
                sqldb.close();
            }
        }
    }


    /**
     * Removes a device entry in the database.
     *
     * @param sett Device object used for lookup.
     *
     */
    public void removeDevice(Device sett) {
        // A null device is ignored instead of failing.
        if (sett == null) {
            return;
        }
        SQLiteDatabase sqldb = null;
        try {
            sqldb = getWritableDatabase();
            sqldb.delete(DB_TABLE_DEVICES_NAME, ColumnsDevices._ID + " = ?",
                    new String[] { String.valueOf(sett.get_id()) });
        } finally {
            if (sqldb != null) {
                sqldb.close();
            }
        }
    }


    /**
     * Fills the content values of a row from a settings object.
     * @param sett Setting to read from.
     * @param contentValues a content values object.
     */
    private void settingsToValues(Settings sett, ContentValues contentValues) {
        // Cleared first so a reused ContentValues carries no keys from an earlier row. Every
        // column except _id is written, so an update replaces all of them.
        contentValues.clear();
        contentValues.put(Columns.KEY_UUID, sett.getUuid());
        contentValues.put(Columns.KEY_ROOT_CERT, sett.getRootCert());
        contentValues.put(Columns.KEY_ROOT_PRIVATE_KEY, sett.getRootPrivateKey());
        contentValues.put(Columns.KEY_HOST_CERT, sett.getHostCert());
        contentValues.put(Columns.KEY_HOST_PRIVATE_KEY, sett.getHostPrivateKey());
        contentValues.put(Columns.KEY_SYSTEM_BUID, sett.getSystemBuid());
    }

    /**
     * Fills the content values of a row from a device object.
     * @param device Device to read from.
     * @param contentValues a content values object.
     */
    private void deviceToValues(Device device, ContentValues contentValues) {
        contentValues.clear();
        contentValues.put(ColumnsDevices.KEY_UUID, device.getUuid());
        contentValues.put(ColumnsDevices.KEY_DEVICE_PUBLIC_KEY, device.getDevicePublicKey());
        contentValues.put(ColumnsDevices.KEY_BONJOUR_FULL_SERVICE_NAME, device.getBonjourFullServiceName());
        // An explicit null is written so that updateDevice clears an escrow bag stored earlier.
        // Leaving the key out of the values would keep the old bag in the row.
        if (device.getEscrowBag() == null) {
            contentValues.putNull(ColumnsDevices.KEY_ESCROW_BAG);
        } else {
            // The escrow bag is kept as Base64 text in a TEXT column, and the read paths decode it
            // again through NSData. The value must be an NSData, or this cast throws
            // ClassCastException.
            contentValues.put(ColumnsDevices.KEY_ESCROW_BAG, ((NSData) device.getEscrowBag()).getBase64EncodedData());
        }
    }

    /**
     * Called when upgrading DB version.
     * @param db SQLiteDatabase instance.
     * @param oldVersion old DB version.
     * @param newVersion new DB version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising DB_VERSION drops both tables with no migration. All stored host certificates,
        // private keys, the system BUID and every paired device are lost and must be created
        // again.
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_DEVICES_NAME);
        onCreate(db);
    }

    /**
     * Returns first element in settings database, inserting a new one if there is none.
     * @return first element in settings database.
     */
    public Settings getSettings() {
        List<Settings> settings = getAllItems();
        Settings toRet;
        // An empty table gets a fresh Settings row inserted, so later calls read that same row
        // back. With several rows only the first one read is returned.
        if (settings.size() == 0) {
            toRet = new Settings();
            insert(toRet);
        } else {
            toRet = settings.get(0);
        }
        return toRet;
    }

    /**
     * Return all the devices stored in the Database.
     * @return a list of {@link Device}.
     */
    public List<Device> getDevices() {
        return getAllItemsDevices();
    }

    /**
     * Local interface describing column names of the devices table.
     */
    public interface ColumnsDevices extends BaseColumns {
        /** Column name for the device UUID. */
        public static final String KEY_UUID = "uuid";
        /** Column name for the device public key. */
        public static final String KEY_DEVICE_PUBLIC_KEY = "device_public_key";
        /** Column name for the Bonjour full service name. */
        public static final String KEY_BONJOUR_FULL_SERVICE_NAME = "bonjour_full_service_name";
        /** Column name for the escrow bag. */
        public static final String KEY_ESCROW_BAG = "escrow_bag";

        /**
         * Lists only the data columns; _ID is not included.
         */
        public static final String[] ALL_COLUMNS = { KEY_UUID, KEY_DEVICE_PUBLIC_KEY,
            KEY_BONJOUR_FULL_SERVICE_NAME, KEY_ESCROW_BAG
        };
    }
    /**
     * Local interface describing column names of the settings table.
     */
    public interface Columns extends BaseColumns {
        /** Column name for the UUID. */
        public static final String KEY_UUID = "uuid";
        /** Column name for the root certificate. */
        public static final String KEY_ROOT_CERT = "root_cert";
        /** Column name for the root private key. */
        public static final String KEY_ROOT_PRIVATE_KEY = "root_private_key";
        /** Column name for the host certificate. */
        public static final String KEY_HOST_CERT = "host_cert";
        /** Column name for the host private key. */
        public static final String KEY_HOST_PRIVATE_KEY = "host_private_key";
        /** Column name for the system BUID. */
        public static final String KEY_SYSTEM_BUID = "system_buid";

        public static final String[] ALL_COLUMNS = { KEY_UUID, KEY_ROOT_CERT, KEY_ROOT_PRIVATE_KEY,
            KEY_HOST_CERT, KEY_HOST_PRIVATE_KEY, KEY_SYSTEM_BUID };
    }

    /**
     * Debug hook; does nothing.
     */
    public void dump() {
    }

}
