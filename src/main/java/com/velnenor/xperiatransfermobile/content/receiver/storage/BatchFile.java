/*
 * Describes one file in a cloud copy batch: its remote path, a name taken from that path, its
 * size, the local file it was resolved to and whether it was already present. FileBatch and
 * CloudFileSorter fill it.
 */
package com.velnenor.xperiatransfermobile.content.receiver.storage;

import java.io.File;

public class BatchFile {

    private String path;

    private String fileName;

    private long size;

    /**
     * Set by CloudFileSorter.copyToDevice. When true, no download was requested for this file.
     */
    private boolean copied;

    private File localFile;

    public BatchFile(String path) {
        this.path = path;
        // The name is the text after the last '/', so "a/b/c.jpg" gives "c.jpg". A path with no
        // '/' gives lastIndexOf -1, so the whole path is used.
        this.fileName = path.substring(path.lastIndexOf("/") + 1);
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public File getLocalFile() {
        return localFile;
    }

    public void setLocalFile(File file) {
        localFile = file;
    }

    public boolean isCopied() {
        return copied;
    }

    public void setCopied(boolean copied) {
        this.copied = copied;
    }
}
