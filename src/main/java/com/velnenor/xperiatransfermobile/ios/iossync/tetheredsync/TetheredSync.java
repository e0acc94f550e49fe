/*
 * Reads the tethered-sync settings domain through a lockdown session and caches the returned
 * dictionary in settings.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.tetheredsync;

import com.dd.plist.NSDictionary;
import com.velnenor.xperiatransfermobile.ios.iossync.device.LockdownSession;

public class TetheredSync {
    private LockdownSession lockdown;
    private NSDictionary settings;

    public TetheredSync(LockdownSession lockdown) {
        this.lockdown = lockdown;
    }

    public NSDictionary loadSettings() {
        // A value that is not a dictionary throws ClassCastException; a null result is cast and
        // returned as null.
        settings = (NSDictionary) lockdown.getValue("com.apple.mobile.tethered_sync", null);
        return settings;
    }
}
