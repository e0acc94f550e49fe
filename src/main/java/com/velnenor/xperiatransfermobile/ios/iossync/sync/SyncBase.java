/*
 * Runs one full pull of a data class from the device through MobileSync and hands each received
 * record to a subclass. sync makes the MobileSync calls in order, passes every batch's items to
 * processItem and acknowledges each batch. The service is closed in a finally block, so it is
 * closed even after an error.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.sync;

import com.dd.plist.NSDictionary;

import java.io.IOException;

public abstract class SyncBase {
    private static final boolean DEBUG = false;
    private MobileSync mMobileSync;
    private String mSyncDataClass;

    public SyncBase(MobileSync mobileSync, String syncDataClass) {
        mMobileSync = mobileSync;
        mSyncDataClass = syncDataClass;
    }

    public MobileSync getMobileSync() {
        return mMobileSync;
    }
    public void sync() {

        boolean moreChanges = true;
        MobileSync.Changes changes;

        try {
            /* Start sync */
            mMobileSync.versionExchange();

            // Both anchors are null, so "---" and the current time are sent in their place.
            MobileSync.SyncSession session = mMobileSync.startSync(mSyncDataClass, null, null, MobileSync.DEFAULT_DATA_CLASS_VERSION, "macos.10K549");

            /* Get changes from device */
            mMobileSync.getAllRecordsFromDevice(session, mSyncDataClass);

            changes = mMobileSync.allocateChanges();

            /* Sync, loop while there are more changes */
            while (moreChanges) {

                moreChanges = mMobileSync.receiveChanges(session,changes);

                /* process the received items */
                processItems(changes.items);

                /* ack changes */
                mMobileSync.acknowledgeChanges(session);

            }


            /* ready to receive changes */
            mMobileSync.readyToReceiveChanges(session);


            /* Finish the session */
            mMobileSync.finishSession(session);

        } catch (IOException e) {
            // IOException, including SyncException, is only printed, and sync returns normally.
            e.printStackTrace();
        } finally {
            mMobileSync.close();
        }
    }

    private void processItems(NSDictionary items) {
        if (items == null) {
            return;
        }
        String[] keys = items.allKeys();
        int i;
        for (i = 0; i < keys.length; i++) {
            // Each value is cast to NSDictionary, so a non-dictionary record throws
            // ClassCastException out of sync; the finally block still closes the service.
            NSDictionary item = (NSDictionary) items.objectForKey(keys[i]);
            processItem(keys[i], item);
        }
    }

    public abstract void processItem(String uid, NSDictionary dict);
}
