/*
 * Builds small SQLite music databases in a temporary folder and checks what
 * MusicParser.parseTracks returns from them. The product version set on the IosSyncManager
 * singleton decides which layout is read: 12.4 reads MediaLibrary.sqlitedb, 4.3 reads Library.itdb
 * together with Locations.itdb. Every test sets that version itself before it constructs the
 * parser.
 */
package com.velnenor.xperiatransfermobile.ios.musicdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The music library of an iTunes backup, made in the test: MediaLibrary.sqlitedb for iOS 5 and
 * later, Library.itdb with Locations.itdb before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MusicParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens or creates the named file in dir, runs each statement in the order given, and closes
     * the database; create table must therefore precede its inserts. The handle returned is
     * already closed and no test uses it.
     */
    private static SQLiteDatabase create(File dir, String name, String... sql) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, name), null);
        for (String s : sql) {
            db.execSQL(s);
        }
        db.close();
        return db;
    }

    /**
     * Appends the caller's rows after the fixed schema statements, keeping the order so every
     * table exists before its inserts run.
     */
    private static String[] plus(String[] head, String... rows) {
        List<String> all = new ArrayList<>(Arrays.asList(head));
        all.addAll(Arrays.asList(rows));
        return all.toArray(new String[0]);
    }

    /** A MediaLibrary.sqlitedb with one folder and one artist, and the given rows. */
    private static void mediaLibrary(File dir, String... rows) {
        // The fixed rows give folder 1 and artist 10; item rows in the tests point at both, which
        // is where the expected path F01 and artist name of the first test come from.
        create(dir, "MediaLibrary.sqlitedb", plus(new String[] {
                "create table item (item_pid integer, album_pid integer, base_location_id integer, item_artist_pid integer)",
                "create table item_extra (item_pid integer, title text, location text, file_size integer, media_kind integer)",
                "create table base_location (base_location_id integer, path text)",
                "create table item_artist (item_artist_pid integer, item_artist text)",
                "insert into base_location values (1, 'iTunes_Control/Music/F01')",
                "insert into item_artist values (10, 'Artist A')"}, rows));
    }

    /** A Library.itdb with the given items, and a Locations.itdb with one folder and the given location. */
    private static void legacyLibrary(File dir, String location, String... items) {
        // Library.itdb holds title and artist per pid; Locations.itdb ties a pid to a file name,
        // folder 2 and a size. The caller passes the location row so a test can choose which pid
        // owns it.
        create(dir, "Library.itdb", plus(new String[] {
                "create table item (pid integer, title text, album_pid integer, artist text, media_kind integer)"}, items));
        create(dir, "Locations.itdb",
                "create table base_location (id integer, path text)",
                "create table location (item_pid integer, location text, base_location_id integer, file_size integer)",
                "insert into base_location values (2, 'iTunes_Control/Music/F02')",
                location);
    }

    @Test
    public void readsMediaLibraryAndSortsOutTracksThatAreNoAudioFiles() throws Exception {
        File dir = tmp.newFolder();
        // Three items share folder and artist and differ only in item_extra: kind 1 named .mp3,
        // kind 8 named .m4v, and kind 2 named .mp3.
        mediaLibrary(dir,
                "insert into item values (100, 5, 1, 10)",
                "insert into item values (101, 5, 1, 10)",
                "insert into item values (102, 5, 1, 10)",
                "insert into item_extra values (100, 'Song', 'ABCD.mp3', 3000, 1)",
                "insert into item_extra values (101, 'Clip', 'EFGH.m4v', 9000, 8)",
                "insert into item_extra values (102, 'Movie', 'IJKL.mp3', 5000, 2)");
        IosSyncManager.getInstance().setProductVersion("12.4");

        MusicParser parser = new MusicParser(dir.getPath());
        Pair<TransferResult, List<MusicTrack>> result = parser.parseTracks();

        assertEquals(TransferResult.SUCCESS, result.first);
        // Only item 100 comes back as a track; the .mp3 name of item 102 does not save it, so the
        // media kind rather than the extension decides what is a track.
        assertEquals(1, result.second.size());
        MusicTrack song = result.second.get(0);
        assertEquals("Song", song.getTitle());
        assertEquals("iTunes_Control/Music/F01", song.getPath());
        assertEquals("ABCD.mp3", song.getFileName());
        assertEquals("Artist A", song.getArtist());
        assertEquals(3000, song.getFileSize());
        // A known media kind that is no audio file is reported as skipped; kind 2 is dropped.
        assertEquals(1, parser.getSkippedTracks().size());
        assertEquals("Clip", parser.getSkippedTracks().get(0).getTitle());
    }

    @Test
    public void readsASongWhoseExtensionIsInUpperCase() throws Exception {
        File dir = tmp.newFolder();
        mediaLibrary(dir,
                "insert into item values (100, 5, 1, 10)",
                "insert into item_extra values (100, 'Song', 'ABCD.MP3', 3000, 1)");
        // 12.4 sends the parser to MediaLibrary.sqlitedb.
        IosSyncManager.getInstance().setProductVersion("12.4");

        List<MusicTrack> tracks = new MusicParser(dir.getPath()).parseTracks().second;

        // The extension check must ignore letter case, or this single track would be lost.
        assertEquals(1, tracks.size());
        assertEquals("ABCD.MP3", tracks.get(0).getFileName());
    }

    @Test
    public void readsLegacyLibraryRowByRow() throws Exception {
        File dir = tmp.newFolder();
        // The one location row belongs to item 1 in folder 2, so the track takes F02 as its path
        // and 1234 as its size.
        legacyLibrary(dir, "insert into location values (1, 'WXYZ.m4a', 2, 1234)",
                "insert into item values (1, 'Old Song', 3, 'Artist B', 1)");
        IosSyncManager.getInstance().setProductVersion("4.3");

        List<MusicTrack> tracks = new MusicParser(dir.getPath()).parseTracks().second;

        assertEquals(1, tracks.size());
        assertEquals("Old Song", tracks.get(0).getTitle());
        assertEquals("iTunes_Control/Music/F02", tracks.get(0).getPath());
        assertEquals(1234, tracks.get(0).getFileSize());
    }

    @Test
    public void legacyLibraryGivesEachItemItsOwnLocation() throws Exception {
        File dir = tmp.newFolder();
        // Only item 2 has a location row; item 1 has none and must not borrow item 2's, so one
        // track results.
        legacyLibrary(dir, "insert into location values (2, 'WXYZ.m4a', 2, 1234)",
                "insert into item values (1, 'Cloud Song', 3, 'Artist B', 1)",
                "insert into item values (2, 'Old Song', 3, 'Artist B', 1)");
        IosSyncManager.getInstance().setProductVersion("4.3");

        List<MusicTrack> tracks = new MusicParser(dir.getPath()).parseTracks().second;

        assertEquals(1, tracks.size());
        assertEquals("Old Song", tracks.get(0).getTitle());
        assertEquals(1234, tracks.get(0).getFileSize());
    }

    @Test
    public void backupWithoutLibraryGivesNoResult() throws Exception {
        IosSyncManager.getInstance().setProductVersion("12.4");
        // An empty folder holds neither database, and parseTracks then returns null rather than an
        // empty list.
        assertNull(new MusicParser(tmp.newFolder().getPath()).parseTracks());
    }
}
