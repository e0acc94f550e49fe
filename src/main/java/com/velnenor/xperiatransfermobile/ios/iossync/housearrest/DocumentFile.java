/*
 * Holds a remote document's path and size, with its name taken from the path.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.housearrest;

public class DocumentFile {
    private String name;
    private String path;
    private long size = 0;

    public DocumentFile(String path, long size) {
        this.path = path;
        this.size = size;
        // The name is the text after the last slash, so "/Documents/x/b.txt" gives "b.txt".
        String[] split = path.split("/");
        this.name = split[split.length - 1];
    }

    public String getPath() {
        return this.path;
    }

    public String getName() {
        return this.name;
    }

    public long getSize() {
        return this.size;
    }

    @Override
    public String toString() {
        return "getIOSFileName = " + this.name + ", getIOSPath = " + this.path + ", mFileSize = " + this.size;
    }

    /**
     * Equality ignores the path, so same-named files of equal size in different folders are equal,
     * which DocumentCache relies on to drop duplicates.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DocumentFile) {
            DocumentFile documentFile = (DocumentFile) obj;
            if (this.name.equals(documentFile.getName()) && this.size == documentFile.getSize()) {
                return true;
            }
        }
        return false;
    }
}
