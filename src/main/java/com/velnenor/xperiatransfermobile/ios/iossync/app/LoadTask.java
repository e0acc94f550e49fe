/*
 * Parses music tracks from a directory on an AsyncTask worker thread, then hands the parsed
 * MusicParser to its ResultNotifier on the main thread in onPostExecute.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.ios.musicdb.MusicParser;

class LoadTask extends AsyncTask<String, Integer, MusicParser> {
    final ResultNotifier owner;

    LoadTask(ResultNotifier owner) {
        this.owner = owner;
    }

    @Override
    protected MusicParser doInBackground(String... params) {
        return loadResult(params);
    }

    @Override
    protected void onPostExecute(MusicParser musicParser) {
        deliverResult(musicParser);
    }

    protected MusicParser loadResult(String... params) {
        // Only the first parameter is used; calling execute with no arguments fails here with an
        // index error.
        MusicParser res = new MusicParser(params[0]);
        res.parseTracks();
        return res;
    }

    protected void deliverResult(MusicParser result) {
        owner.notifyResult(result);
    }
}
