package com.velnenor.xperiatransfermobile.content.file;

import java.io.File;
import java.util.Map;

/**
 * Holds information about files: their paths, total size and count.
 */
public class FileInformation {

    /**
     * Destination path of extraction file
     */
    protected String[] mPaths;

    /**
     * Total size in bytes
     */
    protected long mTotalSize = 0;

    /**
     * Number of items
     */
    protected int mCount;

    /**
     * Is it a directory
     */
    protected boolean mIsDir = false;

    /**
     * Initialization vector of file.
     */
    protected byte[] mInitializationVector;

    private String mFileName;

    private Map<String, Long> mOutputFilesChecksum;

    /**
     * Creates a new FileInformation object.
     *
     * @param files one or multiple files or a directory.
     */
    public FileInformation(File... files) {
        // The count starts as the number of arguments.
        mCount = files.length;
        if (mCount == 0) {
            // No arguments gives no paths, a count of 0 and a size of 0.
            mPaths = new String[]{};
        } else if (mCount == 1 && files[0].isDirectory()) {
            // Only a lone directory is walked recursively.
            mIsDir = true;
            mPaths = new String[]{files[0].getAbsolutePath()};
            // The directory's files and sizes are added on top of the count already set from
            // files.length.
            tallyFilesInDir(files[0]);
        } else {
            // With several arguments, a directory among them counts as one item and adds only its
            // own File.length().
            mPaths = new String[mCount];
            int idx = 0;
            for (File f : files) {
                mTotalSize += f.length();
                mPaths[idx++] = f.getAbsolutePath();
            }
        }
    }

    /**
     * Counts files and their size in the directory and its sub-directories.
     * Also, excludes all hidden files and directories.
     *
     * @param dir directory to count from.
     */
    void tallyFilesInDir(File dir) {
        // A hidden entry is skipped together with its whole subtree. This also applies to the
        // starting directory, and a missing path adds nothing.
        if (!dir.exists() || dir.isHidden()) {
            return;
        }
        // listFiles() returns null on an I/O error or when access is denied; such a directory adds
        // nothing.
        if (dir.isDirectory() && dir.listFiles() != null) {
            File[] childFiles = dir.listFiles();
            for (File child : childFiles) {
                tallyFilesInDir(child);
            }
        } else if (dir.isFile()) {
            mTotalSize += dir.length();
            mCount++;
        }
    }

    /**
     * Sets the file name.
     *
     * @param filename the file name.
     */
    public void setFileName(String filename) {
        mFileName = filename;
    }

    /**
     * Get the filename specified by {@link #setFileName(String)}.
     *
     * @return the file name.
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * Sets initialization vector of file.
     *
     * @param IV initialization vector of file.
     */
    public void setIV(byte[] IV) {
        mInitializationVector = IV;
    }

    /**
     * Get initialization vector of file.
     *
     * @return initialization vector of file.
     */
    public byte[] getIV() {
        return mInitializationVector;
    }

    /**
     * Gets if a path is a directory or not.
     *
     * @return true if is directory
     */
    public boolean isDirectory() {
        return mIsDir;
    }

    /**
     * Gets the number of files.
     *
     * @return the number of files.
     */
    public int getCount() {
        return mCount;
    }

    /**
     * Sets the number of files.
     *
     * @param count the number of new files.
     */
    public void setCount(int count) {
        // Replaces any count tallied by the constructor.
        mCount = count;
    }

    /**
     * Accumulated file size.
     *
     * @return file size.
     */
    public long getFileSize() {
        return mTotalSize;
    }

    /**
     * Set accumulated file size.
     *
     * @param fileSize file size.
     */
    public void setFileSize(long fileSize) {
        mTotalSize = fileSize;
    }

    /**
     * Complete paths to where the extracted contents or their files are located.
     *
     * @return path(s) to contents/files.
     */
    public String[] getPaths() {
        // Returns the internal array itself, not a copy.
        return mPaths;
    }

    /**
     * Gets the path to where the extraction was saved.
     *
     * @return path to contents.
     */
    public String getPath() {
        // Returns an empty string, never null, when there are no paths.
        if (mPaths == null || mPaths.length == 0) {
            return "";
        }

        return mPaths[0];
    }

    /**
     * Returns a map of all the output file checksums.
     *
     * @return map of all output file checksums.
     */
    public Map<String, Long> getOutputFilesChecksum() {
        // Null until setOutputFilesChecksum is called.
        return mOutputFilesChecksum;
    }

    /**
     * Takes in a map of all the output file checksums.
     *
     * @param outputFilesChecksum map of output file checksum.
     */
    public void setOutputFilesChecksum(Map<String, Long> outputFilesChecksum) {
        mOutputFilesChecksum = outputFilesChecksum;
    }
}
