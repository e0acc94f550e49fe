/*
 * Reads the music library from an iOS backup folder into MusicTrack objects. The constructor picks
 * the schema by the synced device's product major version: above 4 it opens the single
 * MediaLibrary.sqlitedb, otherwise the pair Library.itdb and Locations.itdb. parseTracks later
 * takes the same branch and queries whichever databases opened. Each parse keeps tracks whose file
 * name is an audio file and whose media kind is allowed, puts allowed-kind tracks with other
 * extensions in skippedTracks, and drops the rest. A successful parse caches its list and closes
 * the databases, so repeated calls return the same list without querying again.
 */
package com.velnenor.xperiatransfermobile.ios.musicdb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.util.Pair;

import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicParser {
    /**
     * Set only when the constructor took the version-above-4 branch and the open succeeded. It is
     * closed after the first successful parse.
     */
    private SQLiteDatabase mediaLibraryDb;
    /**
     * Legacy databases: either both this field and locationsDb are set, or neither is.
     */
    private SQLiteDatabase libraryDb;
    private SQLiteDatabase locationsDb;
    private String backupDir;
    /**
     * Null until a parse finishes without a caught exception. After that, every parse call returns
     * this list instead of reading the closed databases again.
     */
    private List<MusicTrack> cachedTracks = null;
    /**
     * Filled during parsing with tracks whose media kind is allowed but whose file name is not an
     * audio file. getSkippedTracks returns this same list, not a copy.
     */
    private List<MusicTrack> skippedTracks = new ArrayList();

    public MusicParser(String backupFolder) {
        this.backupDir = backupFolder;
        // This version check must match the one in parseTracks, because each branch opens only the
        // databases its own parser reads.
        if (IosSyncManager.getInstance().getProductMajorVersion() > 4) {
            this.openMediaLibrary();
        } else {
            this.openLegacyLibrary();
        }

    }

    /**
     * Failures are logged and swallowed, which leaves mediaLibraryDb null so that parseTracks can
     * detect it.
     */
    private void openMediaLibrary() {
        try {
            String dbFileName = "MediaLibrary.sqlitedb";
            String filePath = (new File(this.backupDir, dbFileName)).getAbsolutePath();
            SQLiteDatabase mediaDbTmp = SQLiteDatabase.openDatabase(filePath, null, 17);
            if (mediaDbTmp != null) {
                this.mediaLibraryDb = mediaDbTmp;
            } else {
                TransferLogger.error("openMediaDatabase> Failed to open music database ");
            }
        } catch (Exception e) {
            TransferLogger.error("openMediaDatabase> error while opening");
            e.printStackTrace();
        }

    }

    /**
     * Opens both legacy databases, or assigns neither field. Any exception, including the rethrown
     * one, ends in the outer catch and is only logged.
     */
    private void openLegacyLibrary() {
        try {
            File library = new File(this.backupDir, "Library.itdb");
            File locations = new File(this.backupDir, "Locations.itdb");
            SQLiteDatabase libraryDbTmp = SQLiteDatabase.openDatabase(library.getAbsolutePath(), null, 17);
            SQLiteDatabase locationsDbTmp;
            try {
                locationsDbTmp = SQLiteDatabase.openDatabase(locations.getAbsolutePath(), null, 17);
            } catch (RuntimeException e) {
                libraryDbTmp.close();
                throw e;
            }
            if (libraryDbTmp != null) {
                this.libraryDb = libraryDbTmp;
                this.locationsDb = locationsDbTmp;
            } else {
                TransferLogger.error("openMediaDatabase> Failed to open music database ");
            }
        } catch (Exception e) {
            TransferLogger.error("openMediaDatabase> error while opening");
            e.printStackTrace();
        }

    }

    /**
     * Returns null instead of a result pair when the databases for the current branch were not
     * opened. For example, on a version above 4 with a failed MediaLibrary open, control falls to
     * the legacy check, and the legacy fields are also null because the constructor never opened
     * them.
     */
    public Pair<TransferResult, List<MusicTrack>> parseTracks() {
        if (IosSyncManager.getInstance().getProductMajorVersion() > 4 && this.mediaLibraryDb != null) {
            return this.parseMediaLibrary();
        } else {
            return this.libraryDb != null && this.locationsDb != null ? this.parseLegacyLibrary() : null;
        }
    }

    public List<MusicTrack> getSkippedTracks() {
        return this.skippedTracks;
    }

    private Pair<TransferResult, List<MusicTrack>> parseMediaLibrary() {
        TransferResult transferResult = TransferResult.SUCCESS;
        // The cached list is returned with SUCCESS even though the database was closed after the
        // first parse.
        if (cachedTracks != null) {
            return Pair.create(transferResult, cachedTracks);
        }

        final List<MusicTrack> tracksList = new ArrayList<MusicTrack>();
        // The inner join across item, item_extra, base_location and item_artist means an item that
        // lacks a matching row in any of these tables is not returned at all.
        final String SQL_GET_SONGS = "select item.item_pid as item_pid, item_extra.title as title, "
                + "item.album_pid as album_pid, item_extra.location as location, "
                + "base_location.path as path, item_extra.file_size as file_size, "
                + "item_artist.item_artist as item_artist, "
                + "item_extra.media_kind as media_kind "
                + "from item, item_extra, base_location, item_artist "
                + "where item.item_pid = item_extra.item_pid "
                + "and item.base_location_id = base_location.base_location_id "
                + "and item_artist.item_artist_pid = item.item_artist_pid;";

        Cursor allSongs = null;
        try {
            allSongs = mediaLibraryDb.rawQuery(SQL_GET_SONGS, null);
            if (allSongs != null) {
                // Column indexes are looked up once by their SQL aliases and then reused for every
                // row.
                int item_pid_column = allSongs.getColumnIndex("item_pid");
                int title_column = allSongs.getColumnIndex("title");
                int album_pid_column = allSongs.getColumnIndex("album_pid");
                int location_column = allSongs.getColumnIndex("location");
                int path_column = allSongs.getColumnIndex("path");
                int artist_column = allSongs.getColumnIndex("item_artist");
                int kind_column = allSongs.getColumnIndex("media_kind");
                int size_column = allSongs.getColumnIndex("file_size");

                boolean next = allSongs.moveToFirst();
                while (next) {
                    long item_pid = allSongs.getLong(item_pid_column);
                    String title = allSongs.getString(title_column);
                    long album_pid = allSongs.getLong(album_pid_column);
                    String location = allSongs.getString(location_column);
                    String path = allSongs.getString(path_column);
                    String artist = allSongs.getString(artist_column);

                    int media_kind = allSongs.getInt(kind_column);
                    long fileSize = allSongs.getLong(size_column);
                    // The location column becomes the track's file name and the base path becomes
                    // its folder. For path Music/F01 and location ABCD.mp3, toString shows
                    // file=Music/F01/ABCD.mp3.
                    MusicTrack track = new MusicTrack(item_pid, title, album_pid, path, location,
                            artist, media_kind, fileSize);

                    // There are three outcomes. An audio extension with an allowed kind goes to
                    // the result. An allowed kind with another extension goes to skippedTracks. A
                    // disallowed kind is dropped without logging.
                    if (StorageFileUtils.isAudioFile(track.getFileName())
                            && StorageFileUtils.isAllowedMediaKind(media_kind)) {
                        tracksList.add(track);
                    } else if (StorageFileUtils.isAllowedMediaKind(media_kind)) {
                        skippedTracks.add(track);
                        TransferLogger.error("getTracksNew> Not allowed file extension "
                                + "track.getFileName() = " + track.getFileName());
                    }

                    next = allSongs.moveToNext();
                }
            }

            // Reached only when no caught exception was thrown, so only a finished pass is cached
            // and closes the database. When rawQuery returns null, the empty list is cached.
            cachedTracks = tracksList;
            mediaLibraryDb.close();
        } catch (NullPointerException npe) {
            TransferLogger.error("Failed to parse music, no tracks to get", npe);
            transferResult = TransferResult.ERROR_OTHER;
        } catch (SQLiteDatabaseCorruptException e) {
            TransferLogger.error("Failed to parse music due to corrupt database", e);
            transferResult = TransferResult.ERROR_DATABASE_CORRUPT;
            TransferAnalytics.getInstance().trackEvent("Dev", "exception",
                    "MusicParser().parseFromDb() SQLiteDatabaseCorruptException was thrown");
        } finally {
            if (allSongs != null) {
                allSongs.close();
            }
        }

        return Pair.create(transferResult, tracksList);
    }

    /**
     * Items and locations come from two separate databases, so they cannot be joined in SQL; they
     * are matched in memory by item_pid instead.
     */
    private Pair<TransferResult, List<MusicTrack>> parseLegacyLibrary() {
        TransferResult transferResult = TransferResult.SUCCESS;
        if (this.cachedTracks != null) {
            return Pair.create(transferResult, this.cachedTracks);
        }
        List<MusicTrack> tracksList = new ArrayList();
        final String SQL_GET_ITEMS = "select item.pid as item_pid, item.title as title, item.album_pid as album_pid, item.artist as item_artist, item.media_kind as media_kind from item;";
        final String SQL_GET_LOCATIONS = "select location.item_pid as item_pid, location.location as location, base_location.path as path, location.file_size as file_size from location, base_location where base_location.id = location.base_location_id;";
        Cursor allItems = null;
        Cursor allLocations = null;

        try {
            allItems = this.libraryDb.rawQuery(SQL_GET_ITEMS, null);
            allLocations = this.locationsDb.rawQuery(SQL_GET_LOCATIONS, null);
            int item_pid_column;
            int title_column;
            int album_pid_column;
            int location_column;
            int path_column;
            int artist_column;
            int kind_column;
            int size_column;
            // If either query returns null, no rows are read, but the empty list is still cached
            // and both databases are closed below.
            if (allLocations != null && allItems != null) {
                item_pid_column = allItems.getColumnIndex("item_pid");
                title_column = allItems.getColumnIndex("title");
                album_pid_column = allItems.getColumnIndex("album_pid");
                location_column = allLocations.getColumnIndex("location");
                path_column = allLocations.getColumnIndex("path");
                artist_column = allItems.getColumnIndex("item_artist");
                kind_column = allItems.getColumnIndex("media_kind");
                size_column = allLocations.getColumnIndex("file_size");

                // Locations are matched to items by item_pid; items without a location are skipped
                int location_pid_column = allLocations.getColumnIndex("item_pid");
                // Maps each item_pid to the row position of its location, so each item needs a
                // single moveToPosition instead of a scan. When an item has several location rows,
                // the later row overwrites the earlier one. For example, rows for pid 7 at
                // positions 0 and 3 leave 7 mapped to 3.
                Map<Long, Integer> locationRows = new HashMap<Long, Integer>();
                for (boolean more = allLocations.moveToFirst(); more; more = allLocations.moveToNext()) {
                    locationRows.put(allLocations.getLong(location_pid_column), allLocations.getPosition());
                }
                for (boolean next = allItems.moveToFirst(); next; next = allItems.moveToNext()) {
                    long item_pid = allItems.getLong(item_pid_column);
                    Integer locationRow = locationRows.get(item_pid);
                    // Items with no location row, or whose stored position cannot be reached, are
                    // left out entirely and are not added to skippedTracks.
                    if (locationRow == null || !allLocations.moveToPosition(locationRow)) {
                        continue;
                    }
                    String title = allItems.getString(title_column);
                    long album_pid = allItems.getLong(album_pid_column);
                    String location = allLocations.getString(location_column);
                    String path = allLocations.getString(path_column);
                    String artist = allItems.getString(artist_column);
                    int media_kind = allItems.getInt(kind_column);
                    long fileSize = allLocations.getLong(size_column);
                    MusicTrack track = new MusicTrack(item_pid, title, album_pid, path, location, artist, media_kind, fileSize);
                    if (StorageFileUtils.isAudioFile(track.getFileName()) && StorageFileUtils.isAllowedMediaKind(media_kind)) {
                        tracksList.add(track);
                    } else if (StorageFileUtils.isAllowedMediaKind(media_kind)) {
                        this.skippedTracks.add(track);
                        TransferLogger.error("getTracksOld> Not allowed file extension track.getFileName() = " + track.toString());
                    }
                }
            }

            this.cachedTracks = tracksList;
            this.libraryDb.close();
            this.locationsDb.close();
        } catch (NullPointerException npe) {
            TransferLogger.error("Failed to parse music, no tracks to get", npe);
            transferResult = TransferResult.ERROR_OTHER;
        } catch (SQLiteDatabaseCorruptException e) {
            TransferLogger.error("Failed to parse music due to currupt database", e);
            transferResult = TransferResult.ERROR_DATABASE_CORRUPT;
            TransferAnalytics.getInstance().trackEvent("Dev", "exception", "MusicParser().parseFromDb() SQLiteDatabaseCorruptException was thrown");
        } finally {
            // Both cursors are closed on every path, including after the caught exceptions.
            if (allLocations != null) {
                allLocations.close();
            }

            if (allItems != null) {
                allItems.close();
            }

        }

        return Pair.create(transferResult, tracksList);
    }
}
