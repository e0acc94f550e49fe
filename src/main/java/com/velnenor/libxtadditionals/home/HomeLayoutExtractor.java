/*
 * Builds a JSON description of the home screen layout and writes it, optionally encrypted, to a
 * "home_desktop" file in the output directory, recording its CRC32 and byte count in a Result.
 * setOutputPath must run before extractContent, because it sets the cipher, the output path and
 * the unpacked-data folder that extraction uses. When HomeTransferManager reports a home intent,
 * the layout JSON arrives through a listener. Otherwise the home app's package is backed up and
 * unpacked, and home_database.db is queried to build arrays for desktop icons, widgets, folders
 * and stage items. Both paths end in saveDesktopItemsToFile, where the flag set by cancel turns a
 * finished write into a cancelled result, and the static wallpaper may be added as a PNG
 * attachment.
 */
package com.velnenor.libxtadditionals.home;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.FileUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.velnenor.libxtadditionals.DataRow;
import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibFileUtil;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.SizeCountOutputStream;
import com.velnenor.libxtadditionals.backupmanager.BackupRestoreParameters;
import com.velnenor.libxtadditionals.backupmanager.Backuper;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfer.libxt.XT;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extractor that handles the extraction of Home-screen data in a JSON file and save it at a given location.
 */
public class HomeLayoutExtractor extends ContentExtractor {

    /**
     * Key under which the temporary unpacked-data folder is registered with LibFileUtil.
     */
    private static final String CONTENT_NAME = "HOME_SCREEN_LAYOUT";
    /**
     * Stays null unless an encryption type other than NoEncryption is given, and null makes
     * saveDesktopItemsToFile write plain JSON.
     */
    private Encryption mEncryption;
    /**
     * Kept even when no encryption is used, because the database path builds its
     * BackupRestoreParameters from it.
     */
    private byte[] mEncryptionKey;
    /**
     * Volatile because cancel may run on a different thread from the extraction; it is read only
     * after the JSON has been written.
     */
    private volatile boolean mIsCancelled;
    private String mOutputPath;
    private String mDirectoryPath;
    private String mShortcutUri;
    /**
     * Ends with a slash, so file names such as "home_database.db" are appended directly.
     */
    private String mUnpackedDataFolder;
    private boolean mExtractWallpapers;

    /**
     * Constructor
     *
     * @param extractWallpapers Also extract wallpapers if this flag is set to true. If false,
     *                          wallpapers will not be extracted.
     */
    public HomeLayoutExtractor(String shortcutUri, boolean extractWallpapers) {
        super(ContentType.Other);
        mShortcutUri = shortcutUri;
        mExtractWallpapers = extractWallpapers;
    }

    @Override
    public void setOutputPath(String path, EncryptionType encryptionType, byte[] encryptionKey) {
        mEncryptionKey = encryptionKey;
        if (encryptionType != null && encryptionType != EncryptionType.NoEncryption) {
            mEncryption = new Encryption(encryptionKey, false);
        }

        mDirectoryPath = path;
        // For a path "/out", the layout goes to "/out/home_desktop" and the unpacked folder is
        // "/out/home" plus the current time in milliseconds plus "/", giving each call its own
        // folder.
        mOutputPath = path + "/home_desktop";
        mUnpackedDataFolder = path + "/home" + System.currentTimeMillis() + "/";

        // Creates the unpacked-data folder itself, not just its parent, before it is registered as
        // a temp file and used as the backup extraction target.
        createParentFolderForPath(mUnpackedDataFolder);

        LibFileUtil.addTempFile(CONTENT_NAME, new File(mUnpackedDataFolder));

        super.setOutputPath(path, encryptionType, encryptionKey);
    }

    @Override
    public void cancel() {
        // Extraction already in progress is not interrupted; the flag only changes the outcome
        // once saveDesktopItemsToFile finishes writing.
        super.cancel();
        mIsCancelled = true;
    }

    @Override
    public Result extractContent(Context context) {
        Result result;
        if (HomeTransferManager.isHomeIntentAvailable(context)) {
            LibLog.d("Backup Home from intent");
            result = getHomeLayoutFromIntent(context);
        } else {
            LibLog.d("Backup Home from database");
            result = getHomeLayoutFromDatabase(context);
        }
        // The wallpaper is saved whether the layout succeeded or not, and it is added to the same
        // Result.
        if (mExtractWallpapers) {
            extractWallpaper(context, result);
        }
        return result;
    }

    /**
     * Runs only for a static wallpaper, since getWallpaperInfo is non-null for a live one; the
     * drawable is saved as a lossless PNG. IO errors are logged and leave the Result without the
     * attachment.
     */
    private void extractWallpaper(Context context, Result result) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        if (wallpaperInfo == null) {
            Bitmap bitmap = null;
            Drawable drawable = wallpaperManager.getDrawable();

            if (drawable != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }

            BufferedOutputStream out = null;
            try {
                String path = mDirectoryPath + "/wallpaper_attachment";

                if (bitmap != null) {
                    out = new BufferedOutputStream(new FileOutputStream(path));
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    // The buffer must reach the file before the CRC32 and length are read from
                    // disk on the next lines.
                    out.flush();
                    File file = new File(path);
                    result.addOutputFile(file.getPath(), FileUtils.checksumCrc32(file), file.length());
                }
            } catch (IOException e) {
                LibLog.e("Error: " + e.getMessage());
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    LibLog.e("Error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The listener's callback hands the JSON back through a one-element array, because an
     * anonymous class can only capture effectively final locals. The latch then blocks this thread
     * until onHomeReceived runs. await has no timeout, so this method returns only after the
     * callback fires or the thread is interrupted.
     */
    private Result getHomeLayoutFromIntent(Context context) {
        Result result = new Result();
        final CountDownLatch latch = new CountDownLatch(1);
        final JSONObject[] jsonObjects = new JSONObject[1];
        HomeTransferManager.requestCurrentLayout(context, new HomeLayoutListener() {
            @Override
            public void onHomeReceived(JSONObject jsonObject) {
                LibLog.d("Current Home received");
                jsonObjects[0] = jsonObject;
                latch.countDown();

            }
        }, mShortcutUri);
        long[] checksumAndSize = null;
        try {
            // If interrupted, checksumAndSize stays null and the result becomes cancelled or
            // failure depending on mIsCancelled.
            latch.await();
            // A null JSON from the listener makes saveDesktopItemsToFile return null, which is
            // reported the same way as a write error.
            checksumAndSize = saveDesktopItemsToFile(mOutputPath, jsonObjects[0]);
        } catch (InterruptedException e) {
            LibLog.e("Unable to save JSON from intent", e);
        }

        // 5: success, 4: cancelled, 1: failure
        result.result = checksumAndSize != null ? 5 : (mIsCancelled ? 4 : 1);

        if (result.result == 5) {
            result.addOutputFile(mOutputPath, checksumAndSize[0], checksumAndSize[1]);
            // The whole layout counts as one row.
            result.primaryRowCount = 1;
        }

        LibLog.d("Home backed up from intent, success? " + (result.result == 5));

        return result;
    }

    /**
     * Backs up the home app's package into a temp file, then has XT unpack it into
     * mUnpackedDataFolder, where a "home_database.db" file is expected. That database is opened
     * read-only and converted to JSON.
     */
    private Result getHomeLayoutFromDatabase(Context context) {
        Result result = new Result();
        BackupRestoreParameters params = new BackupRestoreParameters.ParameterBuilder(mEncryptionKey).addPackageNames(
                HomeTransferManager.getHomeLayoutPackageName(context)).build();
        File tempFile = LibFileUtil.createTempFile(context, HomeTransferManager.getHomeLayoutPackageName(context), "backup");

        //Do backup
        Backuper.doBackup(context, params, tempFile, null);

        SQLiteDatabase database;
        XT.defaultInstance().extractBackup(tempFile.getAbsolutePath(), params.getEncryptionPasswordBytes(), mUnpackedDataFolder);

        String databasePath = mUnpackedDataFolder + "home_database.db";
        // A missing database is reported as failure straight away, even if cancel was requested.
        if (!new File(databasePath).exists()) {
            result.result = 1;
            LibLog.e("Could not find any extracted database file at: " + databasePath);
            return result;
        }
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);

        long[] checksumAndSize = null;
        try {
            checksumAndSize = extractDatabase(database);
        } catch (JSONException e) {
            LibLog.e("Error extracting database", e);
        } finally {
            // Closing in finally also releases the database when a JSONException aborts the
            // conversion.
            database.close();
        }

        // 5: success, 4: cancelled, 1: failure
        result.result = checksumAndSize != null ? 5 : (mIsCancelled ? 4 : 1);

        if (result.result == 5) {
            result.addOutputFile(mOutputPath, checksumAndSize[0], checksumAndSize[1]);
            result.primaryRowCount = 1;
        }

        LibLog.d("Home backed up from database, success? " + (result.result == 5));

        return result;
    }

    /**
     * Computes the panel offset once and adds it to every desktop page index. Stage entries use
     * page_position instead and take no offset. The arrays are stored under the keys given in the
     * pairs below.
     */
    private long[] extractDatabase(SQLiteDatabase database) throws JSONException {
        int panel = getNormalizedPanel(database);
        JSONArray icons = getDesktopIcons(database, panel);
        JSONArray widgets = getWidgets(database, "WidgetItem", panel);
        JSONArray advWidgets = getWidgets(database, "AdvWidgetItem", panel);
        JSONArray faves = getFolders(database, panel);
        JSONObject stage = getStageItems(database);

        return createJSONFromPairs(
                new Pair<>("icons", icons),
                new Pair<>("widgets", widgets),
                new Pair<>("advanced-widgets", advWidgets),
                new Pair<>("folders", faves),
                new Pair<>("stage", stage));
    }

    /**
     * Reads page_index from every row of the application table in ascending order and looks only
     * at the lowest value. For example, indices -2, -1, 0, 3 give an offset of 2, shifting them to
     * 0, 1, 2, 5. A lowest index of zero or more, or an empty table, gives 0.
     */
    private int getNormalizedPanel(SQLiteDatabase database) {
        Cursor cursor = null;
        int panel = 0;

        try {
            cursor = database.query(HomeDatabase.APPLICATION.getTableName(),
                    new String[]{"page_index"},
                    null, null, null, null, "page_index ASC");

            if (cursor.moveToFirst()) {
                int first = cursor.getInt(cursor.getColumnIndex("page_index"));
                // a negative lowest page index becomes the offset that shifts panels to start at 0
                if (first < 0) {
                    panel = first * (-1);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return panel;
    }

    private JSONArray getDesktopIcons(SQLiteDatabase database, int panel) throws JSONException {
        // The three arguments fill the placeholders of getIconsSelection in order: page_view
        // "desktop", then the two item_type values.
        ArrayList<DataRow> entries = getDatabaseEntries(database, HomeDatabase.APPLICATION, getIconsSelection(),
                new String[]{"desktop", "ActivityItem", "ShortcutItem"});

        JSONArray icons = new JSONArray();
        for (DataRow row : entries) {
            JSONObject jo = new JSONObject();
            jo.put("intent", getIntent(row));
            jo.put("panel", Integer.parseInt(row.get("page_index")) + panel);
            jo.put("x", Integer.parseInt(row.get("cellx")));
            jo.put("y", Integer.parseInt(row.get("celly")));

            icons.put(jo);
        }

        return icons;
    }

    /**
     * Reads desktop rows whose item_type equals the table argument, "WidgetItem" or
     * "AdvWidgetItem". Each becomes a component "package/name" with a cell position and a size
     * taken from spanx and spany.
     */
    private JSONArray getWidgets(SQLiteDatabase database, String table, int panel) throws JSONException {
        ArrayList<DataRow> entries = getDatabaseEntries(database, HomeDatabase.APPLICATION,
                buildSelection(new String[]{"page_view", "item_type"}),
                new String[]{"desktop", table});

        JSONArray icons = new JSONArray();
        for (DataRow row : entries) {
            JSONObject jo = new JSONObject();
            jo.put("component", row.get("package_name") + "/" + row.get("name"));
            jo.put("panel", Integer.parseInt(row.get("page_index")) + panel);
            jo.put("x", Integer.parseInt(row.get("cellx")));
            jo.put("y", Integer.parseInt(row.get("celly")));
            jo.put("width", Integer.parseInt(row.get("spanx")));
            jo.put("height", Integer.parseInt(row.get("spany")));

            icons.put(jo);
        }

        return icons;
    }

    /**
     * Each desktop FolderItem row becomes a JSON object. Its icons are looked up in the FOLDER
     * table, where folder_id matches the row's _id.
     */
    private JSONArray getFolders(SQLiteDatabase database, int panel) throws JSONException {
        ArrayList<DataRow> entries = getDatabaseEntries(database, HomeDatabase.APPLICATION,
                buildSelection(new String[]{"page_view", "item_type"}),
                new String[]{"desktop", "FolderItem"});

        JSONArray folders = new JSONArray();

        for (DataRow row : entries) {
            JSONObject jo = new JSONObject();
            jo.put("name", row.get("name"));
            jo.put("icons", getFolderIcons(getFoldersForId(database, Integer.parseInt(row.get("_id")))));
            jo.put("panel", Integer.parseInt(row.get("page_index")) + panel);
            jo.put("x", Integer.parseInt(row.get("cellx")));
            jo.put("y", Integer.parseInt(row.get("celly")));

            folders.put(jo);
        }

        return folders;
    }

    /**
     * Collects dock ("stage") icons and folders under the keys "icons" and "folders". These are
     * placed by page_position, not by panel and cell.
     */
    private JSONObject getStageItems(SQLiteDatabase database) throws JSONException {
        ArrayList<DataRow> stageIcons = getDatabaseEntries(database, HomeDatabase.APPLICATION,
                getIconsSelection(),
                new String[]{"stage", "ActivityItem", "ShortcutItem"});
        ArrayList<DataRow> stageFolders = getDatabaseEntries(database, HomeDatabase.APPLICATION,
                buildSelection(new String[]{"page_view", "item_type"}),
                new String[]{"stage", "FolderItem"});

        JSONObject stageJson = new JSONObject();
        stageJson.put("icons", getStageIcons(stageIcons));
        stageJson.put("folders", getStageFolders(database, stageFolders));

        return stageJson;
    }

    private JSONArray getStageFolders(SQLiteDatabase database, ArrayList<DataRow> folderEntries) throws JSONException {
        JSONArray folders = new JSONArray();
        for (DataRow row : folderEntries) {
            JSONObject jo = new JSONObject();

            jo.put("icons", getFolderIcons(getFoldersForId(database, Integer.parseInt(row.get("_id")))));
            jo.put("name", row.get("name"));
            jo.put("position", Integer.parseInt(row.get("page_position")));
            folders.put(jo);
        }

        return folders;
    }

    /**
     * Copies rows of the FOLDER table whose folder_id equals folderId, using the same
     * column-to-string copying as getDatabaseEntries.
     */
    private List<DataRow> getFoldersForId(SQLiteDatabase database, int folderId) {
        List<DataRow> list = new ArrayList<>();
        Cursor cursor = database.query(HomeDatabase.FOLDER.getTableName(),
                HomeDatabase.FOLDER.getColumns(), buildSelection(new String[]{"folder_id"}), new String[]{String.valueOf(folderId)},
                null, null, null);
        while (cursor.moveToNext()) {

            DataRow row = new DataRow();
            for (int j = 0; j < cursor.getColumnCount(); j++) {
                String columnName = cursor.getColumnName(j);
                if (!TextUtils.isEmpty(columnName)) {
                    String value = cursor.getString(j);
                    // Null columns are stored as empty strings, so later equals and isEmpty checks
                    // never see null.
                    if (value == null) {
                        value = "";
                    }
                    row.put(columnName, value);
                }
            }
            list.add(row);
        }
        cursor.close();
        return list;
    }

    private JSONArray getFolderIcons(List<DataRow> rows) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (DataRow row : rows) {
            JSONObject jo = new JSONObject();
            jo.put("intent", getIntent(row));
            jsonArray.put(jo);
        }

        return jsonArray;
    }

    private JSONArray getStageIcons(ArrayList<DataRow> rows) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (DataRow row : rows) {
            JSONObject jo = new JSONObject();
            jo.put("intent", getIntent(row));
            jo.put("position", Integer.parseInt(row.get("page_position")));

            jsonArray.put(jo);
        }

        return jsonArray;
    }

    /**
     * A non-empty stored intent is returned unchanged. Otherwise a launcher intent URI is built
     * from package_name and name. For package "com.a.b" and name "com.a.b.Main", the split gives
     * ["", ".Main"], so ".Main" is used and the component becomes "com.a.b/.Main".
     */
    private String getIntent(DataRow row) {
        if (!TextUtils.isEmpty(row.get("intent"))) {
            return row.get("intent");
        }
        String packageName = row.get("package_name");
        // String.split treats the package name as a regular expression. If the name does not
        // contain the package, it yields the whole name as split[0], and an empty package keeps
        // the name whole as well.
        String[] split = packageName.equals("") ? new String[]{row.get("name")} : row.get("name").split(packageName);

        if (split.length > 1 && split[0].equals("")) {
            split[0] = split[1];
        }

        String baseString = "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;launchFlags=0x10200000;";
        // With an empty package, the package key is left out and the component becomes "/"
        // followed by the name.
        String packageKey = packageName.equals("") ? "" : "package=" + packageName + ";";
        String componentKey = "component=" + packageName + "/" + split[0] + ";";

        return baseString + packageKey + componentKey + "end";
    }

    /**
     * Copies every matching row into a DataRow keyed by column name; rows come back unordered,
     * since no ORDER BY is passed.
     */
    private ArrayList<DataRow> getDatabaseEntries(SQLiteDatabase database, HomeDatabase table, String selection, String[] args) {
        ArrayList<DataRow> rows = new ArrayList<>();

        Cursor cursor = database.query(table.getTableName(), table.getColumns(),
                selection, args, null, null, null);

        while (cursor.moveToNext()) {
            DataRow row = new DataRow();
            for (int j = 0; j < cursor.getColumnCount(); j++) {
                String columnName = cursor.getColumnName(j);
                if (!TextUtils.isEmpty(columnName)) {
                    String value = cursor.getString(j);
                    if (value == null) {
                        value = "";
                    }
                    row.put(columnName, value);
                }
            }
            rows.add(row);
        }

        cursor.close();
        return rows;
    }

    /**
     * For {"page_view", "item_type"}, this yields "page_view=? AND item_type=?", and the caller's
     * args must follow the same order. A null array gives a null selection, which means no filter.
     */
    private String buildSelection(String[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder selection = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            selection.append(i == 0 ? "" : " AND ").append(values[i]).append("=?");
        }
        return selection.toString();
    }

    /**
     * Puts each pair into one JSON object, where a repeated key keeps the later value. It then
     * writes the object to mOutputPath and returns its checksum and size.
     */
    private long[] createJSONFromPairs(Pair<String, ?>... pairs) throws JSONException {
        JSONObject resultJson = new JSONObject();
        for (Pair<String, ?> pair : pairs) {
            resultJson.put(pair.first, pair.second);
        }

        return saveDesktopItemsToFile(mOutputPath, resultJson);
    }

    /**
     * Three placeholders: page_view, then two alternative item_type values.
     */
    private String getIconsSelection() {
        return "page_view=? AND (item_type =? OR item_type=?)";
    }

    /**
     * Writes the JSON through a chain: size counter, then CRC32 checksum, then optional cipher,
     * then a 64 KiB buffer, then the file. The returned checksum is computed on the bytes before
     * the cipher stream. Returns {crc, size} on success, and null for null input, an IO or
     * security error, or cancellation.
     */
    private long[] saveDesktopItemsToFile(String filePath, JSONObject jsonObject) {
        SizeCountOutputStream out = null;

        if (jsonObject == null) {
            LibLog.e("JSON object for Home-layout is null");
            return null;
        }

        try {
            LibLog.longDebug("Save following Home-layout: " + jsonObject.toString());
            CheckedOutputStream cos = new CheckedOutputStream(
                    mEncryption != null
                            ? mEncryption.cipherOutputStream(new BufferedOutputStream(new FileOutputStream(new File(filePath)), 64 * 1024))
                            : new BufferedOutputStream(new FileOutputStream(new File(filePath)), 64 * 1024),
                    new CRC32());
            out = new SizeCountOutputStream(cos);

            // getBytes uses the platform default charset.
            out.write(jsonObject.toString().getBytes());
            long writtenSize = out.getWrittenSize();
            // Closing before reading the checksum flushes every wrapped stream. Setting out to
            // null afterwards keeps the finally block from closing it again.
            out.close();
            out = null;

            // A cancel that arrives while writing still leaves the file on disk, but returns null
            // so the caller reports cancelled.
            return mIsCancelled ? null : new long[] { cos.getChecksum().getValue(), writtenSize };
        } catch (IOException | GeneralSecurityException e) {
            LibLog.e("Error when trying to save JSON to file", e);
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                LibLog.e("Error when trying to save JSON to file", e);
            }
        }
    }

    /**
     * Creates every missing directory in the given path itself, and ignores the result of mkdirs.
     */
    private void createParentFolderForPath(String filePath) {
        File outputFile = new File(filePath);
        outputFile.mkdirs();
    }
}
