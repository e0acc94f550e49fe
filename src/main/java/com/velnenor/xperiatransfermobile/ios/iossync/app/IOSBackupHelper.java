/*
 * Parses a music backup on a background thread and hands the resulting MusicParser to every
 * registered Callback. parseMusic starts an AsyncTask whose result reaches signalMusicParsed,
 * which calls onParsedMusic on each callback in the order they were added.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.ios.backup.Backups;
import com.velnenor.xperiatransfermobile.ios.backup.music.MusicParser;

import java.util.ArrayList;
import java.util.List;

public class IOSBackupHelper {

    private  static final boolean DEBUG = false;

    public interface Callback {
        void onParsedMusic(MusicParser music);
        void onParsedBackups(List<Backups.Backup> backups);
    }

    private List<IOSBackupHelper.Callback> mCallbacks = new ArrayList<IOSBackupHelper.Callback>();

    public void addCallback(IOSBackupHelper.Callback callback) {
        mCallbacks.add(callback);
    }

    public void signalMusicParsed(MusicParser music) {
        for (int i = 0 ; i < mCallbacks.size() ; i++) {
            mCallbacks.get(i).onParsedMusic(music);
        }
    }

    public void parseMusic(String musicPath) {
        new AsyncTask<String, Void, MusicParser>() {
            @Override
            protected MusicParser doInBackground(String... strings) {
                    MusicParser parser = new MusicParser(strings[0]);
                    // getTracks runs on the worker thread, before the parser is delivered to
                    // callbacks; its return value is not kept.
                    parser.getTracks();
                    return parser;
            }

            @Override
            protected void onPostExecute(MusicParser parser) {
                // onPostExecute runs on the main thread, so callbacks receive the parser there.
                signalMusicParsed(parser);
            }
        }.execute(musicPath);
    }

    public void onDestroy() {

    }
}
