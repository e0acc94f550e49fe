/*
 * Describes one iCloud file: its source path, the file name derived from that path, its size, and
 * where it was placed on the device and whether it already existed there.
 */
package com.velnenor.xperiatransfermobile.content.receiver.ios;

import java.io.File;

public class ICloudMediaItem {
    private String mICloudPath;
    private String mFileName;
    private long mFileSize;
    private File mTargetFile;
    /**
     * Stays false until setExistsOnTarget is called.
     */
    private boolean mMediaItemExistsOnTarget;

    public ICloudMediaItem(String iCloudPath) {
        mICloudPath = iCloudPath;
        // With no "/" lastIndexOf returns -1, so substring(0) keeps the whole path;
        // "Media/DCIM/100APPLE/IMG_0001.JPG" gives "IMG_0001.JPG", and a trailing "/" gives an
        // empty name.
        int lastPathSeparatorPos = iCloudPath.lastIndexOf("/");
        mFileName = iCloudPath.substring(lastPathSeparatorPos + 1);
    }

    public String getICloudPath() {
        return mICloudPath;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public File getTargetFile() {
        return mTargetFile;
    }

    public void setTargetFile(File targetFile) {
        mTargetFile = targetFile;
    }

    public boolean alreadyExistsOnTarget() {
        return mMediaItemExistsOnTarget;
    }

    public void setExistsOnTarget(boolean isExistsOnTarget) {
        mMediaItemExistsOnTarget = isExistsOnTarget;
    }
}
