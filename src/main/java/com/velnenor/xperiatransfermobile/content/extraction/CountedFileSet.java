/*
 * FileSet variant whose single-root constructor overrides the computed file count with a
 * caller-given count.
 */
package com.velnenor.xperiatransfermobile.content.extraction;

import java.io.File;

public class CountedFileSet extends FileSet {

    public CountedFileSet(File first, int count) {
        super(first);
        setFileCount(count);
    }

    public CountedFileSet(File... files) {
        super(files);
    }
}
