package com.velnenor.xperiatransfermobile.content.file;

import java.io.File;

/**
 * Class is for keeping the information received during file merge.
 */
public class MergeInformation extends FileInformation {

    /**
     * Number of items added.
     */
    private int mNewItems;

    /**
     * Number of items merged.
     */
    private int mMergedItems;

    /**
     * Number of items duplicate.
     */
    private int mDuplicateItems;

    /**
     * Creates new empty MergeInformation object.
     */
    public MergeInformation() {
        // Gives no paths, a count of 0, a size of 0 and all item counts 0.
        this(null, 0, 0, 0);
    }

    /**
     * Creates a new MergeInformation object.
     *
     * @param file           the file or directory holding the merge result, or null for none.
     * @param newItems       items of new.
     * @param mergedItems    items that have been merged.
     * @param duplicateItems duplicate items.
     */
    public MergeInformation(File file, int newItems, int mergedItems,
            int duplicateItems) {
        // A null file becomes an empty array, so the count starts at 0. A directory is walked and
        // tallied by FileInformation.
        super(file == null ? new File[0] : new File[]{file});
        // The three item counts are stored as given; they are not checked against each other or
        // against the file count.
        mNewItems = newItems;
        mMergedItems = mergedItems;
        mDuplicateItems = duplicateItems;
    }

    /**
     * Gets the new items from this Merge object.
     *
     * @return number of items that have been added.
     */
    public int getNewItems() {
        return mNewItems;
    }

    /**
     * Gets the number of items which content was merged with existing items.
     *
     * @return number of items that have been merged.
     */
    public int getMergedItems() {
        return mMergedItems;
    }

    /**
     * Gets the duplicate items which have been discarded in this Merge.
     *
     * @return number of items that have not been merged or added but instead discarded.
     */
    public int getDuplicateItems() {
        return mDuplicateItems;
    }
}
