package com.velnenor.xperiatransfermobile.util;

import android.content.Context;

import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentInformation;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Sorter for sorting list of content according to some rule. This sorter will helps with moving
 * content in the list to the top, bottom or by sorting content according to their restore time.
 */
public class ContentInformationSorter {

    /**
     * This is the caller's list, sorted in place; getList returns the same instance.
     */
    private LinkedList<? extends ContentInformation> mList;

    /**
     * Initializes the sorter with a list of content information.
     * @param list List of content information.
     */
    public ContentInformationSorter(LinkedList<? extends ContentInformation> list) {
        mList = list;
    }

    /**
     * Sort the list according to their restore speed. This sorter will calculate the estimated
     * restore time first, then the list will be sorted according to the time. Estimated restore
     * time has to be calculated first to know in which order the list has to be sorted.
     * @param c Context
     * @return Sorted list for chaining
     */
    public ContentInformationSorter sortContentByRestoreTime(Context c) {
        // Estimates are calculated for every item before sorting, as the class comment requires.
        for (ContentInformation info : mList) {
            info.calculateEstimatedRestoreTime(c);
        }
        Collections.sort(mList, new Comparator<ContentInformation>() {
            @Override
            public int compare(ContentInformation lhs, ContentInformation rhs) {
                // The longest remaining restore time comes first. Ties go to the larger total file
                // size. For example, times 9, 5 and 5 with sizes 10 and 20 for the fives give 9,
                // then 5/20, then 5/10.
                if (lhs.getRemainingRestoreTime() == rhs.getRemainingRestoreTime()) {
                    if (lhs.getTotalFileSize() > rhs.getTotalFileSize()) {
                        return -1;
                    } else if (lhs.getTotalFileSize() == rhs.getTotalFileSize()) {
                        return 0;
                    }
                    return 1;
                }
                return (lhs.getRemainingRestoreTime() > rhs.getRemainingRestoreTime() ? -1 : 1);
            }
        });
        return this;
    }

    /**
     * Move the info with same Content type to the top of the list.
     * @param type Type to be first
     * @return Sorted list for chaining
     */
    public ContentInformationSorter putContentAtTop(Content type) {
        ContentInformation information = null;
        // Only the first item of the given type is moved; later duplicates stay where they are.
        for (ContentInformation info : mList) {
            if (info.getContentType() == type) {
                information = info;
                // The loop breaks right after removing, so the iterator is never advanced on the
                // changed list.
                mList.remove(information);
                break;
            }
        }
        // If no item has the given type, the list is left unchanged.
        if (information != null) {
            ((LinkedList<ContentInformation>) mList).addFirst(information);
        }
        return this;
    }

    /**
     * Move the info with same Content type to the bottom of the list.
     * @param type Type to be last in the list.
     * @return Sorted list for chaining
     */
    public ContentInformationSorter putContentAtBottom(Content type) {
        ContentInformation information = null;
        // Same single-match, remove-then-break rule as putContentAtTop.
        for (ContentInformation info : mList) {
            if (info.getContentType() == type) {
                information = info;
                mList.remove(information);
                break;
            }
        }
        if (information != null) {
            ((LinkedList<ContentInformation>) mList).addLast(information);
        }
        return this;
    }

    /**
     * Gets the currently sorted list
     * @return the list
     */
    public LinkedList<? extends ContentInformation> getList() {
        return mList;
    }

}
