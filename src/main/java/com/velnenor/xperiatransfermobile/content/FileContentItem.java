/*
 * ContentItem for file-based content. It keeps a file count, an int file size, the inherited long
 * sizeTotal and a list of file names kept sorted by AttachmentNameComparator.
 */
package com.velnenor.xperiatransfermobile.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileContentItem extends ContentItem {

    private int fileCount;
    private int fileSize;
    private List<String> files = new ArrayList<>();

    public FileContentItem(ContentType2 aType) {
        super(aType);
    }

    public FileContentItem(ContentType2 aType, int aCount, int aSize, long aSizeTotal) {
        super(aType);
        this.fileCount = aCount;
        this.fileSize = aSize;
        this.sizeTotal = aSizeTotal;
    }

    public String getTypeName() {
        return type.name();
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getFileSize() {
        return fileSize;
    }

    public List<String> getFiles() {
        return files;
    }

    public void setFileCount(int aFileCount) {
        this.fileCount = aFileCount;
    }

    public void setFileSize(int aFileSize) {
        this.fileSize = aFileSize;
    }

    /**
     * Re-sorts the whole list after each add. Names that share a prefix need digits before the
     * first '-', or the comparator's parseInt throws.
     */
    public void addFile(String aFile) {
        files.add(aFile);
        Collections.sort(files, new AttachmentNameComparator(this));
    }

    /**
     * Adds to the inherited sizeTotal; fileSize is left unchanged.
     */
    public void addSize(long aSize) {
        sizeTotal += aSize;
    }
}
