/*
 * Describes one backup file: where it sits in the source tree, which known category it belongs to,
 * and where it lands locally. The constructor fixes the local file name and the category.
 * BackupCache then calls setDestDir, which resolves the full path and, through setFullPath, the
 * local directory.
 */
package com.velnenor.xperiatransfermobile.content.extraction;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class BackupItem {

    /**
     * Checked in array order against whole path segments. A path with segments Media/SMS/x
     * therefore gets content SMS, and CallHistoryDB never matches CallHistory.
     */
    public static final String[] KNOWN_FOLDERS = new String[] {
            "CallHistory",
            "CallHistoryDB",
            "AddressBook",
            "SMS",
            "Calendar",
            "Media",
            "tmp",
            "Status.plist",
            "Backup",
    };
    private String xperiaLocalPath;
    /**
     * Taken once in the constructor from the last segment of the local path; setLocalPath does not
     * update it.
     */
    private String xperiaFileName;
    private String content;
    private String mIphonePath;
    private String mXperiaFullPath;
    private File mXperiaBase;
    private String mXperiaLocalDir;
    private boolean mSkipped;
    private boolean mSelected;
    private String mTargetName;
    private long mSize;

    BackupItem(String iphonePath, String xperiaLocalPath) {
        mIphonePath = iphonePath;
        this.xperiaLocalPath = xperiaLocalPath;
        String[] xpr = xperiaLocalPath.split("/");
        xperiaFileName = xpr[xpr.length - 1];
        // An empty or null source path marks the item skipped, with no source name.
        if (!TextUtils.isEmpty(iphonePath)) {
            String[] ipr = iphonePath.split("/");
            mTargetName = ipr[ipr.length - 1];
            findContent(iphonePath);
        } else {
            mTargetName = null;
            mSkipped = true;
            this.content = "skip";
        }
    }

    private void findContent(String path) {
        ArrayList<String> tmp = new ArrayList<>();
        tmp.addAll(Arrays.asList(path.split("/")));
        boolean skip = true;
        for (String f : KNOWN_FOLDERS) {
            if (tmp.contains(f)) {
                this.content = f;
                skip = false;
                break;
            }
        }
        if (skip) {
            this.content = "skip";
            mSkipped = true;
        }
    }

    /**
     * A null base leaves the full path equal to the local path, because the File constructor then
     * ignores the parent.
     */
    public void setDestDir(File baseDir) {
        mXperiaBase = baseDir;
        setFullPath(new File(mXperiaBase, xperiaLocalPath).getPath());
    }

    public void setLocalPath(String localPath) {
        this.xperiaLocalPath = localPath;
        setFullPath(new File(mXperiaBase, xperiaLocalPath).getPath());
    }

    public boolean isSkipped() {
        return mSkipped;
    }

    public String getIosName() {
        return mTargetName;
    }

    /**
     * Keeps every segment but the last, each followed by a slash: /data/backup/SMS/sms.db gives
     * /data/backup/SMS/, and the leading empty segment restores the first slash.
     */
    public void setFullPath(String fullPath) {
        mXperiaFullPath = fullPath;
        String[] xpr = fullPath.split("/");
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < xpr.length - 1; i++) {
            sb.append(xpr[i]);
            sb.append("/");
        }
        mXperiaLocalDir = sb.toString();
    }

    public String getLocalName() {
        return xperiaFileName;
    }

    public String getFullPath() {
        return mXperiaFullPath;
    }

    public String getLocalDir() {
        return mXperiaLocalDir;
    }

    public String getContent() {
        return content;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long mSize) {
        this.mSize = mSize;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean mSelected) {
        this.mSelected = mSelected;
    }

    @Override
    public String toString() {
        return "mIphonePath = " + mIphonePath
                + ", mXperiaFullPath = " + mXperiaFullPath
                + ", content = " + content
                + ", xperiaLocalPath = " + xperiaLocalPath
                + ", xperiaFileName = " + xperiaFileName
                + ", mSkipped = " + mSkipped;
    }
}
