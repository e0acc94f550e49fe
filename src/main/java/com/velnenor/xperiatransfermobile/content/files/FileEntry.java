package com.velnenor.xperiatransfermobile.content.files;

import java.io.File;

/**
 * Entry for a file. Contains the Path and Last modified date.
 */
public class FileEntry implements Comparable {

    private final String path;
    private final long lastModified;

    public FileEntry(String filePath) {
        File f = new File(filePath);
        path = filePath;
        // File.lastModified returns 0 for a missing file, so such entries sort first.
        lastModified = f.lastModified();
    }

    public String getPath() {
        return path;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Compare Modified Time of Two FileEntries.
     *
     * @param entry specifies the entry to be compared with
     * @return comparison result as number.
     */
    public int compareModified(FileEntry entry) {
        long otherModified = entry.getLastModified();
        // An explicit three-way compare is used because subtracting two longs and casting to int
        // can overflow.
        return lastModified < otherModified ? -1 : lastModified == otherModified ? 0 : 1;
    }

    @Override
    public int compareTo(Object another) {
        return compareModified((FileEntry) another);
    }
}
