/*
 * Turns on tethered sync for a named data type on a connected iOS device through a Lockdown
 * session, and can later write back the settings it read first. The TETHERED_SYNC domain holds a
 * dictionary that maps each type to its own settings dictionary. getTetheredSync fetches and
 * caches it, enableSync writes a reduced copy with DisableTethered cleared, and restoreSync writes
 * the cached copy back. close ends the session only when this helper opened it, and no other call
 * may follow close.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.sync;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.Lockdown;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.IOException;

public class SyncHelper {

    private static final boolean DEBUG = false;

    public static final String TETHERED_SYNC = "com.apple.mobile.tethered_sync";

    private static final String DISABLE_TETHERED = "DisableTethered";

    private static final String SYNCING_OS = "SyncingOS";

    private Lockdown mLockdown;

    private NSDictionary mTetheredSync;

    /**
     * True only when the second constructor opened the session, so close knows it owns the
     * Lockdown; a Lockdown passed to the first constructor is left open for its caller.
     */
    private boolean localLockdown = false;

    public SyncHelper(Lockdown lockdown) {
        mLockdown = lockdown;
    }

    public SyncHelper(IOSSocketManager usbmuxmgr,
                      IOSDevice device) throws IOException {
        mLockdown = new Lockdown(usbmuxmgr);
        // Tracks success so the finally block closes a half-opened connection when connect or
        // startSession throws, while the exception still reaches the caller.
        boolean started = false;
        try {
            mLockdown.connect(device, "SyncHelper");
            mLockdown.startSession();
            started = true;
        } finally {
            if (!started) {
                mLockdown.close();
            }
        }
        localLockdown = true;
    }

    public NSDictionary getTetheredSync() {
        // Each call queries the device again and replaces the cache that restoreSync later writes
        // back.
        mTetheredSync = (NSDictionary) mLockdown.getValue(TETHERED_SYNC, null);
        return mTetheredSync;
    }

    public void setTetheredSync(NSDictionary dict) {
        mTetheredSync = dict;
    }

    public void enableSync(String type) {
        if (mTetheredSync == null) {
            getTetheredSync();
        }

        NSObject obj = mTetheredSync.objectForKey(type);
        if (obj == null || !(obj instanceof NSDictionary)) {
            TransferLog.e("No such type: " + type);
            return;
        }
        // The written dictionary carries only SyncingOS and DisableTethered, not the other
        // settings of the type.
        NSDictionary syncObj = new NSDictionary();

        NSDictionary dict = (NSDictionary) obj;

        NSObject syncingOsNode = dict.objectForKey(SYNCING_OS);
        NSObject keyTetheredNode = dict.objectForKey(DISABLE_TETHERED);

        if (syncingOsNode != null) {
            syncObj.put(SYNCING_OS, syncingOsNode);
        }
        if (keyTetheredNode != null && keyTetheredNode instanceof NSNumber) {
            // Keeps the device's own number type: a boolean flag is written as false, any other
            // number as 0.
            if (((NSNumber) keyTetheredNode).type() == NSNumber.BOOLEAN) {
                syncObj.put(DISABLE_TETHERED, Boolean.valueOf(false));
            } else {
                syncObj.put(DISABLE_TETHERED, Integer.valueOf(0));
            }
            // Nothing is written when DisableTethered is absent or not a number, and the cache is
            // left as it was, so restoreSync still has the values from before enabling.
            mLockdown.setValue(TETHERED_SYNC, type, syncObj);
        }
    }

    public void restoreSync(String type) {
        // Without an earlier fetch or setTetheredSync there is nothing to restore, so the call
        // returns quietly.
        if (mTetheredSync == null) {
            return;
        }
        NSObject obj = mTetheredSync.objectForKey(type);
        if (obj == null || !(obj instanceof NSDictionary)) {
            TransferLog.e("No such type: " + type);
            return;
        }
        NSDictionary syncObj = (NSDictionary) obj;
        mLockdown.setValue(TETHERED_SYNC, type, syncObj);
    }

    public void close() {
        if (localLockdown) {
            mLockdown.stopSession();
            mLockdown.close();
            localLockdown = false;
        }
        // Cleared even when the Lockdown belongs to the caller, so any method called after close
        // fails on a null reference.
        mLockdown = null;
    }

    public class TetheredSync {
        void parse(NSDictionary tetheredSync) {
            String[] keys = tetheredSync.allKeys();
            for (int i = 0; i < tetheredSync.count(); i++) {
                // Every value in the domain is cast to a dictionary, so a value of another plist
                // type throws ClassCastException.
                NSDictionary node = (NSDictionary) tetheredSync.objectForKey(keys[i]);
                NSObject disableTethered = node.objectForKey(DISABLE_TETHERED);
                if (disableTethered != null && disableTethered instanceof NSNumber) {
                    ((NSNumber) disableTethered).boolValue();
                }
            }
        }
    }

    class SyncObject {
    }
}
