/*
 * Describes a group of files to send: their absolute paths, how many there are and their total
 * size, plus a label, key and per-path size map set later. No files give an empty path array. A
 * single directory is recorded as one path and scanned recursively. Any other input records each
 * file's path and length.
 */
package com.velnenor.xperiatransfermobile.content.extraction;

import java.io.File;
import java.util.Map;

public class FileSet {
    protected boolean directory = false;
    protected String[] paths;
    protected int fileCount;
    protected long totalSize = 0;
    protected byte[] key;
    private String label;
    private Map<String, Long> sizes;

    public FileSet(File... toTransfer) {
        this.fileCount = toTransfer.length;
        if (fileCount == 0) {
            paths = new String[0];
        } else if (fileCount == 1 && toTransfer[0].isDirectory()) {
            directory = true;
            paths = new String[] {toTransfer[0].getAbsolutePath()};
            scanFiles(toTransfer[0]);
        } else {
            paths = new String[fileCount];
            int i = 0;
            // Two files of 100 and 250 bytes give a totalSize of 350 and a fileCount of 2.
            for (File f : toTransfer) {
                totalSize += f.length();
                paths[i++] = f.getAbsolutePath();
            }
        }
    }

    /**
     * Skips missing and hidden entries, including whole hidden directories, and counts only
     * regular files; a directory whose listing is null adds nothing.
     */
    void scanFiles(File file) {
        if (!file.exists() || file.isHidden()) {
            return;
        }
        if (file.isDirectory() && file.listFiles() != null) {
            for (File f : file.listFiles()) {
                scanFiles(f);
            }
        } else if (file.isFile()) {
            totalSize += file.length();
            fileCount++;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setKey(byte[] mKey) {
        this.key = mKey;
    }

    public byte[] getKey() {
        return key;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String[] getPaths() {
        return paths;
    }

    public String getFirstPath() {
        return paths == null || paths.length == 0 ? "" : paths[0];
    }

    public Map<String, Long> getSizes() {
        return sizes;
    }

    public void setSizes(Map<String, Long> sizes) {
        this.sizes = sizes;
    }
}
