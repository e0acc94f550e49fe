/*
 * Reads the track list of an iOS music library from a backup's database files and splits it into
 * tracks to transfer and skipped tracks. The constructor picks the schema by CommandCenter's
 * product version: above 4 it opens MediaLibrary.sqlitedb, otherwise Library.itdb together with
 * Locations.itdb, all read-only. getTracks then runs the query for whichever schema opened, builds
 * Track objects and filters them with FileUtil's extension and media kind checks. The first
 * complete read caches its list and closes the databases, so later calls return the cache; tracks
 * rejected only for their extension collect in mSkippedTracks.
 */
package com.velnenor.xperiatransfermobile.ios.backup.music;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.velnenor.xperiatransfermobile.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile.util.Analytics;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicParser {
    public static final String LIBRARY = "Library.itdb";
    public static final String LOCATION = "Locations.itdb";
    public static final String MEDIA_LIBRARY = "MediaLibrary.sqlitedb";
    public static final String MEDIA_LIBRARY_SHM = "MediaLibrary.sqlitedb-shm";
    public static final String MEDIA_LIBRARY_WAL = "MediaLibrary.sqlitedb-wal";
    private static final boolean DEBUG = false;

    private SQLiteDatabase mLibraryDB;
    private SQLiteDatabase mLocationDB;
    private SQLiteDatabase mMediaLibraryDB;
    private String mLocalPath;
    /**
     * Null until a query finishes without exception; once set, getTracksNew and getTracksOld
     * return it with SUCCESS without touching the closed databases.
     */
    private List<Track> mTrackCache = null;
    /**
     * Tracks whose media kind is allowed but whose file extension is not; tracks with a disallowed
     * media kind are dropped without being recorded.
     */
    private List<Track> mSkippedTracks = new ArrayList<Track>();

    public MusicParser(String mediaDbPath) {
        mLocalPath = mediaDbPath;
        // The same version test is repeated in getTracks, which picks the reader by it and by
        // which databases opened.
        if (CommandCenter.getInstance().getProductVersionInt() > 4) {
            openMediaDatabase();
        } else {
            openLibraryAndLocationDatabase();
        }
    }

    private void openMediaDatabase() {
        SQLiteDatabase db;
        // Any failure to open is only logged; mMediaLibraryDB then stays null and getTracks
        // returns null.
        try {
            File file = new File(mLocalPath, MEDIA_LIBRARY);
            db = SQLiteDatabase.openDatabase(
                    file.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            if (db != null) {
                mMediaLibraryDB = db;
            } else {
                TransferLog.e("openMediaDatabase> Failed to open music database ");
            }
        } catch (Exception e) {
            TransferLog.e("openMediaDatabase> error while opening");
            e.printStackTrace();
        }
    }

    private void openLibraryAndLocationDatabase() {
        SQLiteDatabase libraryDb = null;
        SQLiteDatabase locationDb;
        try {
            File file = new File(mLocalPath, LIBRARY);
            File file2 = new File(mLocalPath, LOCATION);
            libraryDb = SQLiteDatabase.openDatabase(
                    file.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            // Both databases are needed; the fields are set together only after both opens return,
            // so a throw from either leaves both fields null.
            locationDb = SQLiteDatabase.openDatabase(
                    file2.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            if (libraryDb != null) {
                mLibraryDB = libraryDb;
                mLocationDB = locationDb;
            } else {
                TransferLog.e("openMediaDatabase> Failed to open music database ");
            }
        } catch (Exception e) {
            TransferLog.e("openMediaDatabase> error while opening");
            e.printStackTrace();
            // If the location open threw after the library open succeeded, libraryDb is still open
            // and not yet stored in mLibraryDB, so it is closed here.
            if (libraryDb != null && libraryDb != mLibraryDB) {
                libraryDb.close();
            }
        }
    }

    @Nullable
    public Pair<BackupResult, List<Track>> getTracks() {
        // Example: with product version 5 and MediaLibrary open, the new schema is read; with
        // version 5 but that open having failed, the older fields are null too and null is
        // returned.
        if (CommandCenter.getInstance().getProductVersionInt() > 4 && mMediaLibraryDB != null) {
            return getTracksNew();
        } else if (mLibraryDB != null && mLocationDB != null) {
            return getTracksOld();
        } else {
            return null;
        }
    }

    /**
     * Filled as a side effect of reading tracks; empty until a read has run.
     */
    public List<Track> getSkippedTracks() {
        return mSkippedTracks;
    }

    @NonNull
    private Pair<BackupResult, List<Track>> getTracksNew() {
        BackupResult result = BackupResult.SUCCESS;
        // Repeat calls take this path because the database was closed when the cache was set.
        if (mTrackCache != null) {
            return Pair.create(result, mTrackCache);
        }
        List<Track> list = new ArrayList<Track>();
        Cursor c = null;
        try {
            // The implicit inner join keeps only items that have an extra row, a base location and
            // an artist row; items missing any of them are not returned.
            c = mMediaLibraryDB.rawQuery("select item.item_pid as item_pid, item_extra.title as title, item.album_pid as album_pid, " +
                    "item_extra.location as location, base_location.path as path, item_extra.file_size as file_size, " +
                    "item_artist.item_artist as item_artist, item_extra.media_kind as media_kind from item, item_extra, base_location, item_artist " +
                    "where item.item_pid = item_extra.item_pid and item.base_location_id = base_location.base_location_id and " +
                    "item_artist.item_artist_pid = item.item_artist_pid;", null);

            String tmpA;
            long tmpAID;
            String tmpL;
            String tmpT;
            long tmpID;
            long tmpFS;
            Track track;
            String tmpP;
            int tmpMK;
            if (c != null) {
                // Column indexes are looked up once by their select aliases, outside the row loop.
                int indItemPid = c.getColumnIndex("item_pid");
                int indItemTitle = c.getColumnIndex("title");
                int indItemAlbumPid = c.getColumnIndex("album_pid");
                int indItemLocation = c.getColumnIndex("location");
                int indItemPath = c.getColumnIndex("path");
                int indItemArtist = c.getColumnIndex("item_artist");
                int indItemMediaKind = c.getColumnIndex("media_kind");
                int indFileSize = c.getColumnIndex("file_size");

                for (boolean hasNext = c.moveToFirst(); hasNext; hasNext = c.moveToNext()) {
                    tmpID = c.getLong(indItemPid);
                    tmpT = c.getString(indItemTitle);
                    tmpAID = c.getLong(indItemAlbumPid);
                    tmpL = c.getString(indItemLocation);
                    tmpP = c.getString(indItemPath);
                    tmpA = c.getString(indItemArtist);
                    tmpMK = c.getInt(indItemMediaKind);
                    tmpFS = c.getLong(indFileSize);
                    // The location column becomes the Track's file name and the base location path
                    // its path, so the extension check below tests the location value.
                    track = new Track(tmpID, tmpT, tmpAID, tmpP, tmpL, tmpA, tmpMK, tmpFS);
                    // Three outcomes: allowed extension and media kind are kept; allowed media
                    // kind with another extension is recorded as skipped; any other media kind is
                    // ignored.
                    if (FileUtil.isAllowedMusicFileExtension(track.getFileName()) && FileUtil.isAllowedMediaKind(
                            tmpMK)) {
                        list.add(track);
                    } else if (FileUtil.isAllowedMediaKind(tmpMK)) {
                        mSkippedTracks.add(track);
                        TransferLog.e("getTracksNew> Not allowed file extension track.getFileName() = " + track
                                .getFileName());
                    }
                }
            }
            // Reached only when no exception was thrown, even if the cursor was null and the list
            // is empty; the cache then holds that empty list.
            mTrackCache = list;
            mMediaLibraryDB.close();
        } catch (NullPointerException npe) {
            TransferLog.e("Failed to parse music, no tracks to get", npe);
            result = BackupResult.ERROR_OTHER;
        } catch (SQLiteDatabaseCorruptException e) {
            TransferLog.e("Failed to parse music due to corrupt database", e);
            result = BackupResult.ERROR_DATABASE_CORRUPT;
            Analytics.getInstance().sendEvent("Dev", "exception",
                    "MusicParser().parseFromDb() SQLiteDatabaseCorruptException was thrown");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The list is returned with every result, including the error ones, where it may hold only
        // part of the rows.
        return Pair.create(result, list);
    }

    @NonNull
    private Pair<BackupResult, List<Track>> getTracksOld() {
        BackupResult result = BackupResult.SUCCESS;
        // Same cache rule as getTracksNew.
        if (mTrackCache != null) {
            return Pair.create(result, mTrackCache);
        }
        List<Track> list = new ArrayList<Track>();
        Cursor cursors = null;
        Cursor cursorl = null;
        try {
            //Getting all the items from the library database:
            cursors = mLibraryDB.rawQuery("select item.pid as item_pid, item.title as title, item.album_pid as album_pid, " +
                    "item.artist as item_artist, item.media_kind as media_kind from item;", null);
            //Getting all the locations from the locations database:
            cursorl = mLocationDB.rawQuery("select location.item_pid as item_pid, location.location as location, " +
                    "base_location.path as path, location.file_size as file_size from location, " +
                    "base_location where base_location.id = location.base_location_id;", null);

            String tmpA;
            long tmpAID;
            String tmpL;
            String tmpT;
            long tmpID;
            String tmpP;
            int tmpMK;
            long tmpFS;
            Track track;
            // The two queries run on separate databases, so items and locations are matched by
            // item_pid in code below rather than in one query.
            if ((cursorl != null) && (cursors != null)) {
                int sIPItem = cursors.getColumnIndex("item_pid");
                int sIT = cursors.getColumnIndex("title");
                int sIAP = cursors.getColumnIndex("album_pid");
                int sILoc = cursorl.getColumnIndex("location");
                int sIPth = cursorl.getColumnIndex("path");
                int sIA = cursors.getColumnIndex("item_artist");
                int sIMK = cursors.getColumnIndex("media_kind");
                int sIFS = cursorl.getColumnIndex("file_size");

                // Rows are paired by item_pid. Items without a matching location row are left
                // out.
                int sLIP = cursorl.getColumnIndex("item_pid");
                // Maps each location's item_pid to its cursor row; if two location rows share an
                // item_pid, the later row wins because put overwrites.
                HashMap<Long, Integer> locationRows = new HashMap<Long, Integer>();
                for (boolean more = cursorl.moveToFirst(); more; more = cursorl.moveToNext()) {
                    locationRows.put(cursorl.getLong(sLIP), cursorl.getPosition());
                }
                for (boolean hasNext = cursors.moveToFirst(); hasNext;
                     hasNext = cursors.moveToNext()) {
                    tmpID = cursors.getLong(sIPItem);
                    Integer locationRow = locationRows.get(tmpID);
                    // Example: item_pid 42 stored at row 3 moves the location cursor to row 3, so
                    // the location, path and size read below belong to item 42; a pid with no
                    // entry skips the item.
                    if (locationRow == null || !cursorl.moveToPosition(locationRow)) {
                        continue;
                    }
                    tmpT = cursors.getString(sIT);
                    tmpAID = cursors.getLong(sIAP);
                    tmpL = cursorl.getString(sILoc);
                    tmpP = cursorl.getString(sIPth);
                    tmpA = cursors.getString(sIA);
                    tmpMK = cursors.getInt(sIMK);
                    tmpFS = cursorl.getLong(sIFS);
                    // Same argument order as in getTracksNew: location as file name, base path as
                    // path.
                    track = new Track(tmpID, tmpT, tmpAID, tmpP, tmpL, tmpA, tmpMK, tmpFS);
                    if (FileUtil.isAllowedMusicFileExtension(track.getFileName()) && FileUtil.isAllowedMediaKind(
                            tmpMK)) {
                        list.add(track);
                    } else if (FileUtil.isAllowedMediaKind(tmpMK)) {
                        // Same three-way filter as getTracksNew.
                        mSkippedTracks.add(track);
                        TransferLog.e("getTracksOld> Not allowed file extension track.getFileName() = " + track
                                .toString());
                    }
                }
            }
            // Both databases are closed only after a complete read; the cache then stands in for
            // them.
            mTrackCache = list;
            mLibraryDB.close();
            mLocationDB.close();
        } catch (NullPointerException npe) {
            TransferLog.e("Failed to parse music, no tracks to get", npe);
            result = BackupResult.ERROR_OTHER;
        } catch (SQLiteDatabaseCorruptException e) {
            TransferLog.e("Failed to parse music due to currupt database", e);
            result = BackupResult.ERROR_DATABASE_CORRUPT;
            Analytics.getInstance().sendEvent("Dev", "exception",
                    "MusicParser().parseFromDb() SQLiteDatabaseCorruptException was thrown");
        } finally {
            // Cursors are closed in every case, including after an exception.
            if (cursorl != null)
                cursorl.close();
            if (cursors != null)
                cursors.close();
        }
        return Pair.create(result, list);
    }
}
