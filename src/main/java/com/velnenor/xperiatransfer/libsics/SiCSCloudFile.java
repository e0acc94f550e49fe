/*
 * Holds one cloud file entry. The constructor starts every field at an empty string, zero or the
 * epoch date, never null.
 */
package com.velnenor.xperiatransfer.libsics;

import java.util.Date;

public class SiCSCloudFile {

    public String domain;
    public String path;
    public String fullDevicePath;
    public long size;
    public Date date;

    SiCSCloudFile() {

        domain = "";
        path = "";
        fullDevicePath = "";
        size = 0;
        date = new Date(0);
    }

}
