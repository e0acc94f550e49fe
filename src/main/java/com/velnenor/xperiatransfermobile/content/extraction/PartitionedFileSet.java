/*
 * FileSet over one directory that also records a chunk size, chunk count and index; the
 * no-argument form builds an empty set with no paths.
 */
package com.velnenor.xperiatransfermobile.content.extraction;

import java.io.File;

public class PartitionedFileSet extends FileSet {
    private int index;
    private int chunkSize;
    private int chunkCount;

    public PartitionedFileSet() {
        super(new File[0]);
    }

    public PartitionedFileSet(
            File directory, int chunkSize, int chunkCount, int index) {
        super(directory);
        this.index = index;
        this.chunkSize = chunkSize;
        this.chunkCount = chunkCount;
    }
}
