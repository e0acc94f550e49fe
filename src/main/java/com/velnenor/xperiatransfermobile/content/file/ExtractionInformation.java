package com.velnenor.xperiatransfermobile.content.file;

import java.io.File;

/**
 * File information used for extraction.
 */
public class ExtractionInformation extends FileInformation {

    /**
     * Creates a new ExtractionInformation object.
     *
     * @param dir   the directory path to count files in.
     * @param count the number of files in the directory.
     */
    public ExtractionInformation(File dir, int count) {
        // If dir is a directory, the parent constructor tallies its files and size.
        super(dir);
        // The given count replaces the parent's tally; the tallied size is kept.
        setCount(count);
    }

    /**
     * Creates a new ExtractionInformation object representing a file, or a directory we want to count
     *
     * @param files one ore multiple files/directories.
     */
    public ExtractionInformation(File... files) {
        super(files);
    }
}
