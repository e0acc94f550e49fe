package com.velnenor.xperiatransfermobile.content.file;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class holding info about a file in an iOS backup.
 */
public class IOSBackupFileInfo {
    public static final String CONTENT_CALL_HISTORY = "CallHistory";
    public static final String CONTENT_CALL_HISTORY_IOS8 = "CallHistoryDB";
    public static final String CONTENT_ADDRESS_BOOK = "AddressBook";
    public static final String CONTENT_CONVERSATIONS = "SMS";
    public static final String CONTENT_CALENDAR = "Calendar";
    public static final String CONTENT_IMAGE_VIDEO = "Media";
    public static final String CONTENT_TMP_PLISTS = "tmp";
    public static final String CONTENT_STATUS_PLISTS = "Status.plist";
    public static final String CONTENT_BACKUP_MANIFESTS = "Backup";

    public static final String CONTENT_SKIP = "skip";

    /**
     * Matching walks this array in order and takes the first entry found anywhere in the path. For
     * example, "x/CallHistoryDB/tmp/f" gives CallHistoryDB, not tmp.
     */
    public static final String[] ALLOWED_CONTENT =
            new String[]{CONTENT_CALL_HISTORY, CONTENT_CALL_HISTORY_IOS8, CONTENT_ADDRESS_BOOK,
                         CONTENT_CONVERSATIONS, CONTENT_CALENDAR, CONTENT_IMAGE_VIDEO,
                         CONTENT_TMP_PLISTS, CONTENT_STATUS_PLISTS, CONTENT_BACKUP_MANIFESTS};

    /**
     * Path to the backup directory for this file on iOS device.
     */
    private String mIphonePath;

    /**
     * Relative path from the backup directory on Phone.
     * Used together with {@link #mXperiaBackupDir} to get the full path to the file.
     */
    private String mXperiaLocalPath;

    /**
     * The name of this file, e.g. Status.plist.
     */
    private String mXperiaFileName;

    /**
     * Just the filename part of {@link #mIphonePath}.
     */
    private String mIphoneFileName;

    /**
     * The directory where the backup files are located
     */
    private File mXperiaBackupDir;

    /**
     * Should it be skipped higher up.
     */
    private boolean mSkipped;

    private String mContent;
    private String mXperiaFullPath;
    private String mXperiaDirPath;

    /**
     * File size in bytes.
     */
    private long fileSize;

    /**
     * Determines whether the file is located on the primary external storage or not.
     */
    private boolean mOnPrimaryStorage;

    /**
     * xperiaLocalPath must not be null. The full path and the dir path stay null until a backup
     * dir is set.
     */
    IOSBackupFileInfo(String iphonePath, String xperiaLocalPath) {
        mIphonePath = iphonePath;
        mXperiaLocalPath = xperiaLocalPath;

        // Xperia info
        String[] xperiaParts = mXperiaLocalPath.split("/");
        // Takes the last "/" segment, so "a/b/Status.plist" gives "Status.plist". split drops
        // trailing empty strings, so "a/b/" gives "b".
        mXperiaFileName = xperiaParts[xperiaParts.length - 1];

        // iPhone info
        if (!TextUtils.isEmpty(mIphonePath)) {
            String[] iphoneParts = mIphonePath.split("/");
            mIphoneFileName = iphoneParts[iphoneParts.length - 1];

            // A null or empty iPhone path is marked skipped instead.
            determineContent(mIphonePath);
        } else {
            mIphoneFileName = null;
            mContent = CONTENT_SKIP;
            mSkipped = true;
        }
    }

    /**
     * Determines the content of this file with help from the {@link IOSBackupFileInfo#mIphonePath}.<br>
     * If it's not defined in {@link IOSBackupFileInfo#ALLOWED_CONTENT} {@link IOSBackupFileInfo#mContent} will be set to
     * {@link IOSBackupFileInfo#CONTENT_SKIP} and we'll skip it.
     *
     * @param iphonePath path of the file on the iOS device.
     */
    private void determineContent(String iphonePath) {
        boolean found = false;
        String[] splitPath = iphonePath.split("/");
        List<String> pathIndexList = new ArrayList<>();
        pathIndexList.addAll(Arrays.asList(splitPath));

        for (String allowedContent : ALLOWED_CONTENT) {
            // A segment must match an entry exactly and with the same case; "CallHistory" does not
            // match the segment "CallHistoryDB".
            if (pathIndexList.contains(allowedContent)) {
                found = true;
                mContent = allowedContent;
                break;
            }
        }

        if (!found) {
            mContent = CONTENT_SKIP;
            mSkipped = true;
        }
    }

    public File getXperiaBackupDir() {
        return mXperiaBackupDir;
    }

    public void setXperiaBackupDir(File mXperiaBackupDir) {
        this.mXperiaBackupDir = mXperiaBackupDir;
        // The full path is recomputed from the new dir and the current local path.
        setXperiaFullPath(new File(this.mXperiaBackupDir, mXperiaLocalPath).getPath());
    }

    /**
     * Sets the {@link IOSBackupFileInfo#mXperiaLocalPath} for this file.
     * It also updates {@link IOSBackupFileInfo#mXperiaFullPath}.
     *
     * @param mXperiaLocalPath path relative to the backup directory.
     */
    public void setXperiaLocalPath(String mXperiaLocalPath) {
        // The file name is taken again from the last segment of the new local path.
        this.mXperiaLocalPath = mXperiaLocalPath;
        String[] xperiaParts = this.mXperiaLocalPath.split("/");
        mXperiaFileName = xperiaParts[xperiaParts.length - 1];
        // If the backup dir is still null, File uses the local path on its own.
        File fullPath = new File(mXperiaBackupDir, this.mXperiaLocalPath);
        setXperiaFullPath(fullPath.getPath());
    }

    public boolean isSkipped() {
        return mSkipped;
    }

    public String getIphonePath() {
        return mIphonePath;
    }

    public String getIphoneFileName() {
        return mIphoneFileName;
    }

    public String getXperiaFileName() {
        return mXperiaFileName;
    }

    public String getXperiaLocalPath() {
        return mXperiaLocalPath;
    }

    /**
     * @param path {@link IOSBackupFileInfo#mXperiaFullPath}
     */
    public void setXperiaFullPath(String path) {
        mXperiaFullPath = path;
        // The dir path is everything before the last segment, with a trailing "/". For example,
        // "/d/b/f" gives "/d/b/", and a path with no "/" gives "".
        String[] splitPath = mXperiaFullPath.split("/");
        StringBuilder dirPath = new StringBuilder();
        for (int i = 0; i < splitPath.length - 1; i++) {
            dirPath.append(splitPath[i]);
            dirPath.append("/");
        }
        mXperiaDirPath = dirPath.toString();
    }

    public String getXperiaFullPath() {
        return mXperiaFullPath;
    }

    public String getXperiaDirPath() {
        return mXperiaDirPath;
    }

    public String getContent() {
        return mContent;
    }

    public long getFileSize() {
        // 0 until setFileSize is called.
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isOnPrimaryStorage() {
        return mOnPrimaryStorage;
    }

    public void setOnPrimaryStorage(boolean onPrimaryStorage) {
        mOnPrimaryStorage = onPrimaryStorage;
    }

    @Override
    public String toString() {
        return "mIphonePath = " + mIphonePath +
                ", mXperiaFullPath = " + mXperiaFullPath +
                ", content = " + mContent +
                ", xperiaLocalPath = " + mXperiaLocalPath +
                ", xperiaFileName = " + mXperiaFileName +
                ", mSkipped = " + mSkipped;
    }
}
