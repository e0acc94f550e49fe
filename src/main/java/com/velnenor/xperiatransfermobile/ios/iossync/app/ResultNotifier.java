/*
 * Starts background music parsing for a directory and passes the finished MusicParser to every
 * registered listener.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import com.velnenor.xperiatransfermobile.ios.musicdb.MusicParser;

import java.util.ArrayList;
import java.util.List;

public class ResultNotifier {
    public interface ResultListener {
        void onResult(MusicParser parser);
    }

    private List<ResultListener> listeners = new ArrayList<ResultListener>();

    public void addListener(ResultListener listener) {
        listeners.add(listener);
    }

    public void notifyResult(MusicParser parser) {
        // Listeners run in registration order, and one added twice is called twice.
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onResult(parser);
        }
    }

    public void load(String dir) {
        // Each call starts a new LoadTask, so overlapping loads each notify the listeners
        // separately.
        new LoadTask(this).execute(dir);
    }
}
