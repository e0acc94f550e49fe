package com.velnenor.xperiatransfer.libxt;

import java.util.Date;

/**
 * One file listed in an iPhone backup.
 */
public class IPhoneFileInfo {
    public String iphoneDomain = "";
    public String iphoneDirectory = "";
    public String iphoneFilename = "";
    public String backupFilename = "";
    public long filesize = 0;
    public Date filedate = null;
}
