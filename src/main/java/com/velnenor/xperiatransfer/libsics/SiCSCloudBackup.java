/*
 * Holds one cloud backup entry. The constructor sets empty strings, zeros and the epoch date, so
 * no field starts out null.
 */
package com.velnenor.xperiatransfer.libsics;

import java.util.Date;

public class SiCSCloudBackup {

    /**
     * A single bit within flags, meant to be tested with flags & INCOMPLETE.
     */
    public static final long INCOMPLETE = 0x01;

    public long backupId;
    public String udid;
    public String name;
    public String device;
    public String os;
    public long fullSize;
    public Date date;
    public long flags;

    SiCSCloudBackup() {

        backupId = 0;
        udid = "";
        name = "";
        device = "";
        os = "";
        fullSize = 0;
        date = new Date(0);
        flags = 0;
    }
}
