/*
 * Tracks whether external media is mounted, using the system's media broadcasts, and calls every
 * registered listener when that state changes. The receiver registers itself using the context of
 * the first addListener call and unregisters once removeListener empties the list. Because mounted
 * starts out null, the first broadcast after registering always counts as a change.
 */
package com.velnenor.xperiatransfermobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Receiver that notifies listeners when the mount state of external media
 * changes. The first listener is also notified right away if a matching
 * sticky broadcast exists when it is registered.
 */
public class MediaMountedReceiver extends BroadcastReceiver {

    private List<MountListener> listeners = new ArrayList<>();
    /**
     * This is null until the first broadcast arrives. It becomes true only after
     * ACTION_MEDIA_MOUNTED, and false after bad removal, eject or unmount.
     */
    private Boolean mounted = null;
    private IntentFilter filter = new IntentFilter();
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean mounted_now = isMountAction(intent.getAction());
        // Listeners are called on a change in either direction, so onMediaMounted also runs when
        // media goes away; a listener has to check the state itself.
        if (mounted == null || mounted != mounted_now) {
            mounted = mounted_now;
            notifyListeners();
        }
    }

    private boolean isMountAction(String action) {
        return Intent.ACTION_MEDIA_MOUNTED.equals(action);
    }

    /** Registers a MountListener */
    public void addListener(Context c, MountListener mountListener) {
        Intent mediaMounted = null;
        if (listeners.isEmpty()) {
            context = c;
            filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // These media broadcasts carry a file URI, and a filter with a data scheme matches
            // only intents that have data of that scheme.
            filter.addDataScheme("file");
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // registerReceiver returns the current sticky intent that matches the filter, or null.
            // Only the first listener can be notified this way, because later calls skip
            // registration.
            mediaMounted = context.registerReceiver(this, filter);
        }
        listeners.add(mountListener);
        if (mediaMounted != null) {
            mountListener.onMediaMounted();
        }
    }

    /** Removes a registered MountListener */
    public void removeListener(MountListener mountListener) {
        Iterator<MountListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            MountListener next = iterator.next();
            // Matching is by identity, and every occurrence of the object is removed, because the
            // list allows duplicates.
            if (next == mountListener) {
                iterator.remove();
            }
        }
        // Setting context to null makes a later call on an already empty list skip
        // unregisterReceiver. mounted keeps its last value after unregistering.
        if (listeners.isEmpty() && context != null) {
            context.unregisterReceiver(this);
            context = null;
        }
    }

    private void notifyListeners() {
        for (MountListener listener : listeners) {
            listener.onMediaMounted();
        }
    }

    public interface MountListener {
        void onMediaMounted();
    }
}
