package com.velnenor.xperiatransfermobile.content.receiver.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains a collection of files belonging to the same category.
 */
public class FileBatch {

    /**
     * getFiles returns this list itself, so files added through it are not counted in totalSize.
     */
    private List<BatchFile> files;

    private long totalSize;

    public FileBatch() {
        files = new ArrayList<>();
        totalSize = 0;
    }

    /**
     * Sizes are summed as given. For example, files of 100 and 250 give a total of 350.
     */
    public void addFile(String path, long size) {
        BatchFile file = new BatchFile(path);
        file.setSize(size);
        files.add(file);
        totalSize += size;
    }

    public long getFileCount() {
        return files.size();
    }

    /**
     * @return Returns the total size for all files in this batch.
     */
    public long getTotalSize() {
        return totalSize;
    }

    public List<BatchFile> getFiles() {
        return files;
    }
}
