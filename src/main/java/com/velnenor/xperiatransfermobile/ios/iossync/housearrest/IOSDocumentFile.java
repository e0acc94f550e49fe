package com.velnenor.xperiatransfermobile.ios.iossync.housearrest;

/**
 * The purpose of this class is to store the information about a file which has been found on iOS device.
 * The idea with this class is to collect the files and store them with the information about the files.
 */
public class IOSDocumentFile {

    private long mFileSize = 0;

    // Full path of the file on the iOS device.
    private String mIOSPath;

    private String mIOSFileName;

    /**
     * The file name is the last path segment. For example, "/Documents/a/b.pdf" gives "b.pdf".
     */
    public IOSDocumentFile(String iOSPath, long contentSize) {
        mIOSPath = iOSPath;
        this.mFileSize = contentSize;
        String[] paths = iOSPath.split("/");
        this.mIOSFileName = paths[paths.length - 1];
    }

    public String getIOSPath() {
        return mIOSPath;
    }

    public String getIOSFileName() {
        return mIOSFileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    @Override
    public String toString() {
        return ("getIOSFileName = " + mIOSFileName + ", getIOSPath = " + mIOSPath + ", mFileSize = " + mFileSize);
    }

    /**
     * Equality uses only the file name and size, not the path. Same-named files of equal size in
     * different folders or apps count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IOSDocumentFile) {
            IOSDocumentFile file =  (IOSDocumentFile) obj;
            return mIOSFileName.equals(file.getIOSFileName()) && mFileSize == file.getFileSize();
        }
        return false;
    }
}
