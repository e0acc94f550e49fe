/*
 * Stores the pairing state for iOS sync in an SQLite file named settings.db, with one table for
 * this host's keys and identifiers (Settings2) and one for paired devices (Device). Every public
 * method opens the writable database, does its work and closes it again, so no connection is held
 * between calls. Device rows are turned back into Device objects by the constructor that also
 * hands each escrow bag to IosSyncManager under the device uuid, so reading devices here also
 * updates that shared store. Escrow bags go into the table as Base64 text and are decoded back
 * into NSData when read.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.pairing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dd.plist.NSData;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class SettingsDatabase extends SQLiteOpenHelper {

    /**
     * Replaced on each getInstance call; nothing here reads it back.
     */
    private static SettingsDatabase instance;

    private Context context;

    /**
     * Called by SQLiteOpenHelper when settings.db does not exist yet; the column names here must
     * match the strings used by the put and read helpers below.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create the settings table
        db.execSQL("CREATE TABLE settings ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "uuid TEXT, "
            + "root_cert BLOB, "
            + "root_private_key BLOB, "
            + "host_cert BLOB, "
            + "host_private_key BLOB, "
            + "system_buid TEXT "
            + ");");

        // Create the devices table
        db.execSQL("CREATE TABLE devices ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "uuid TEXT, "
            + "device_public_key BLOB, "
            + "bonjour_full_service_name TEXT,"
            + "escrow_bag TEXT "
            + ");");
    }

    /**
     * Any version change drops both tables and recreates them empty, so stored host keys and every
     * paired device are lost on upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS devices");
        this.onCreate(db);
    }

    public SettingsDatabase(Context context) {
        // The version number 17 is what onUpgrade compares against; changing it wipes all stored
        // data through onUpgrade.
        super(context, "settings.db", null, 17);

        this.context = context;
    }

    /**
     * Saves settings to the database.
     *
     * @param settings Settings to save
     */
    public void saveSettings(Settings2 settings) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            putSettingsValues(settings, values);
            // insert always adds a new row and returns its id, or -1 on failure; the cast to int
            // keeps the value for normal row ids.
            int id = (int) db.insert("settings", null, values);

            // set row id
            if (settings.getRowId() == -1) {
                settings.setRowId(id);
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Saves a device to the database.
     * @param device The device to save
     */
    public void saveDevice(Device device) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            putDeviceValues(device, values);
            // As in saveSettings, each call inserts a new row, so saving the same device twice
            // gives two rows with the same uuid.
            int id = (int) db.insert("devices", null, values);

            // set row id
            if (device.getRowId() == -1) {
                device.setRowId(id);
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Finds the Device with the given UUID.
     *
     * @param uuid the UUID to look for
     * @return the found Device, null if not found
     */
    public Device findDeviceByUuid(String uuid) {
        SQLiteDatabase db = null;
        Device ret = null;

        // Returns before opening the database, since a null selection argument cannot be bound.
        if (uuid == null) {
            return null;
        }

        try {
            db = getWritableDatabase();

            Cursor c = db.query("devices", null, "uuid=?", new String[] {
                uuid
            }, null, null, null);
            // readDevice closes both the cursor and the database itself before this method's
            // finally block runs.
            ret = readDevice(c, db);

        } finally {
            if (db != null) {
                db.close();
            }
        }

        return ret;
    }

    /**
     * Finds a Device by the bonjour name.
     * @param bonjourName The bonjour name to look for
     * @return The Device or null if not found
     */
    public Device findDeviceByBonjourName(String bonjourName) {
        SQLiteDatabase db = null;
        Device ret = null;
        try {
            db = getWritableDatabase();
            TransferLogger.info("Searching for: " + bonjourName);
            // Unlike findDeviceByUuid there is no null check here, so the bonjour name is bound as
            // given.
            Cursor c = db.query("devices", null, "bonjour_full_service_name=?", new String[] {
                bonjourName
            }, null, null, null);
            // On success the database is closed inside readDevice; the catch only covers a failure
            // before or during the query.
            ret = readDevice(c, db);
        } catch (SQLiteException e) {
            if (db != null) {
                db.close();
            }
            throw e;
        }

        return ret;
    }

    /**
     * Reads the first device row of the cursor, then closes the cursor and the database.
     *
     * @param c the cursor to read from
     * @param db the database the cursor belongs to
     * @return the Device, null if the cursor has no rows
     */
    private Device readDevice(Cursor c, SQLiteDatabase db) {
        try {
            if (c != null) {
                int idId = c.getColumnIndex("_id");
                int uuidId = c.getColumnIndex("uuid");
                int publicKeyId = c.getColumnIndex("device_public_key");
                int bonjourNameId = c.getColumnIndex("bonjour_full_service_name");
                int escrowBagId = c.getColumnIndex("escrow_bag");

                NSData escrowBag = null;
                // moveToFirst is false for an empty cursor, which falls through to return null;
                // when several rows match, only the first is read.
                if (c.moveToFirst()) {
                    int id = c.getInt(idId);
                    String uuid = c.getString(uuidId);
                    byte[] key = c.getBlob(publicKeyId);
                    String bonjourName = c.getString(bonjourNameId);

                    try {
                        // A null column means no escrow bag was saved, matching the putNull in
                        // putDeviceValues; otherwise NSData decodes the Base64 text written there.
                        if (c.getString(escrowBagId) != null) {
                            escrowBag = new NSData(c.getString(escrowBagId));
                        }
                    } catch (IOException e) {
                        TransferLogger.error("Failed to read escrow bag from db");
                    }
                    // This constructor calls Device.setEscrowBag, which passes the decoded bag, or
                    // null, to IosSyncManager.putDeviceKey for this uuid.
                    return new Device(id, uuid, key, bonjourName, escrowBag);
                }
            }

        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return null;
    }

    /**
     * Returns every stored device as a new list, empty when the table has no rows; building each
     * Device also passes its escrow bag to IosSyncManager.
     */
    public List<Device> getDevices() {
        SQLiteDatabase db = null;
        Cursor c = null;
        List<Device> ret = new LinkedList<Device>();

        try {
            db = getWritableDatabase();
            c = db.query("devices", null, null, null, null, null, null);
            if (c != null) {
                int idId = c.getColumnIndex("_id");
                int uuidId = c.getColumnIndex("uuid");
                int publicKeyId = c.getColumnIndex("device_public_key");
                int bonjourNameId = c.getColumnIndex("bonjour_full_service_name");
                int escrowBagId = c.getColumnIndex("escrow_bag");

                // The cursor starts before the first row, so moveToNext visits every row,
                // including the first.
                while (c.moveToNext()) {
                    int id = c.getInt(idId);
                    String uuid = c.getString(uuidId);
                    byte[] key = c.getBlob(publicKeyId);
                    String bonjourName = c.getString(bonjourNameId);
                    NSData escrowBag = null;
                    try {
                        if (c.getString(escrowBagId) != null) {
                            escrowBag = new NSData(c.getString(escrowBagId));
                        }
                    } catch (IOException e) {
                        TransferLogger.error("Failed to read escrow bag from db");
                    }

                    ret.add(new Device(id, uuid, key, bonjourName, escrowBag));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return ret;
    }

    /**
     * Returns every settings row; getOrCreateSettings is the caller that uses only the first.
     */
    public List<Settings2> getSettingsList() {
        SQLiteDatabase db = null;
        Cursor c = null;
        List<Settings2> ret = new LinkedList<Settings2>();

        try {
            db = getWritableDatabase();
            c = db.query("settings", null, null, null, null, null, null);
            if (c != null) {
                int idId = c.getColumnIndex("_id");
                int uuidId = c.getColumnIndex("uuid");
                int rootCertId = c.getColumnIndex("root_cert");
                int rootPrivateKeyId = c.getColumnIndex("root_private_key");
                int hostCertId = c.getColumnIndex("host_cert");
                int hostPrivateKeyId = c.getColumnIndex("host_private_key");
                int systemBuidId = c.getColumnIndex("system_buid");

                while (c.moveToNext()) {
                    int id = c.getInt(idId);
                    String uuid = c.getString(uuidId);
                    byte[] rootCert = c.getBlob(rootCertId);
                    byte[] rootPrivateKey = c.getBlob(rootPrivateKeyId);
                    byte[] hostCert = c.getBlob(hostCertId);
                    byte[] hostPrivateKey = c.getBlob(hostPrivateKeyId);
                    String systemBuid = c.getString(systemBuidId);

                    ret.add(new Settings2(id, uuid, rootCert, rootPrivateKey, hostCert,
                                                                      hostPrivateKey, systemBuid));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return ret;
    }

    /**
     * Updates a settings in the database.
     *
     * @param settings has all values
     */
    public void updateSettings(Settings2 settings) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            putSettingsValues(settings, values);
            // Matches on the object's row id, so an object still at -1 updates no row; all six
            // columns are rewritten, including nulls.
            db.update("settings", values, "_id = ?", new String[]{
                String.valueOf(settings.getRowId())
            });
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Deletes a device from the database.
     *
     * @param device The device to delete
     */
    public void deleteDevice(Device device) {
        if (device == null) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // The row is found by its id, not its uuid, so a Device never saved or read back (row
            // id -1) deletes nothing.
            db.delete("devices", "_id = ?",
                    new String[] {
                        String.valueOf(device.getRowId())
                    });
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Helper method for putting settings values into a ContentValues object.
     *
     * @param settings settings to put
     * @param values ContentValues to put in
     */
    private void putSettingsValues(Settings2 settings, ContentValues values) {
        // Clearing first lets one ContentValues be reused without keys from an earlier device or
        // setting.
        values.clear();
        values.put("uuid", settings.getUuid());
        values.put("root_cert", settings.getRootCert());
        values.put("root_private_key", settings.getRootPrivateKey());
        values.put("host_cert", settings.getHostCert());
        values.put("host_private_key", settings.getHostPrivateKey());
        values.put("system_buid", settings.getSystemBuid());
    }

    private void putDeviceValues(Device device, ContentValues values) {
        values.clear();
        values.put("uuid", device.getUuid());
        values.put("device_public_key", device.getPublicKey());
        values.put("bonjour_full_service_name", device.getBonjourName());

        // getEscrowBag reads from IosSyncManager by uuid rather than from a field, so the stored
        // bag is whatever that manager holds when the device is saved.
        if (device.getEscrowBag() == null) {
            values.putNull("escrow_bag");
        } else {
            // The cast expects the bag to be NSData; its Base64 form is what readDevice decodes.
            values.put("escrow_bag", ((NSData) device.getEscrowBag()).getBase64EncodedData());
        }
    }

    /**
     * Gets or Creates the Settings object saved in the database, i.e. a new
     * Settings object is returned if no Settings object was already made.
     *
     * @return the Settings object, never null
     */
    public Settings2 getOrCreateSettings() {
        List<Settings2> settingsList = getSettingsList();
        Settings2 settings = null;
        // On first use a blank Settings2 is inserted so it gets a row id; its uuid and system buid
        // stay null until generated and written with updateSettings.
        if (settingsList.size() == 0) {
            settings = new Settings2();
            saveSettings(settings);
        } else {
            settings = settingsList.get(0);
        }
        return settings;
    }

    /**
     * Each call builds a new helper from the given context and stores it, so callers do not share
     * one instance across calls.
     */
    public static synchronized SettingsDatabase getInstance(Context context) {
        instance = new SettingsDatabase(context);
        return instance;
    }
}
