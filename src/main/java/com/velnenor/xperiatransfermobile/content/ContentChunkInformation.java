/*
 * Holds chunk details for one content type: a chunk count, an attachment chunk count, a running
 * total file size and a list of chunk file names. Each name added through addChunkNameToList
 * triggers a full re-sort of the list. The sort puts plain "c" names first, then "att_c" names,
 * and orders each group by the number right after its prefix.
 */
package com.velnenor.xperiatransfermobile.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContentChunkInformation extends ContentInformation {

    private int mChunkCount;

    private int mChunkAttachmentCount;

    /**
     * Kept sorted by addChunkNameToList; the getter returns this same list, so changes made
     * through it skip the sort.
     */
    private List<String> mChunkFileNames = new ArrayList<>();

    public ContentChunkInformation(Content content) {
        super(content);
    }

    public ContentChunkInformation(Content content, int chunkCount, int chunkAttachmentCount, long totalFileSize) {
        super(content);
        mChunkCount = chunkCount;
        mChunkAttachmentCount = chunkAttachmentCount;
        // Sets the inherited total directly, so increaseTotalFileSize adds on top of this starting
        // value.
        mTotalFileSize = totalFileSize;
    }

    public String getContentName() {
        return mContentType.name();
    }

    public int getChunkCount() {
        return mChunkCount;
    }

    public int getChunkAttachmentCount() {
        return mChunkAttachmentCount;
    }

    public List<String> getContentChunkNames() {
        return mChunkFileNames;
    }

    public void setChunkCount(int chunkCount) {
        mChunkCount = chunkCount;
    }

    public void setChunkAttachmentCount(int chunkAttachmentCount) {
        mChunkAttachmentCount = chunkAttachmentCount;
    }

    public void addChunkNameToList(String chunkName) {
        mChunkFileNames.add(chunkName);
        // Re-sorting after each insertion means the list is ordered whenever it is read.
        Collections.sort(mChunkFileNames, new Comparator<String> () {
            @Override
            public int compare(String left, String right) {
                int thisNum = 0;
                int otherNum = 0;
                int startIndex = 0;
                // Any name not starting with "c" is treated as an "att_c" name when finding where
                // its number starts.
                if (left.startsWith("c")) {
                    startIndex = "c".length();
                } else {
                    startIndex = "att_c".length();
                }
                if ((left.startsWith("c") && right.startsWith("c"))
                        || (left.startsWith("att_c") && right.startsWith("att_c"))) {
                    // Only the text before the first "-" holds the number; for example "c12-3"
                    // gives "c12" and substring(1, 3) parses to 12, while "att_c7-0" gives
                    // "att_c7" and substring(5, 6) parses to 7.
                    String[] currGroup = left.split("-");
                    String[] nextGroup = right.split("-");
                    int startContentNumber = currGroup[0].length();
                    thisNum = Integer.parseInt(currGroup[0].substring(startIndex, startContentNumber));
                    int otherNumberOffset = nextGroup[0].length();
                    otherNum = Integer.parseInt(nextGroup[0].substring(startIndex, otherNumberOffset));
                    if (thisNum > otherNum) {
                        return 1;
                    } else if (thisNum == otherNum) {
                        return 0;
                    }
                }
                if (left.startsWith("c")) {
                    startIndex = "c".length();
                } else {
                    startIndex = "att_c".length();
                }
                int otherStartIndex = 0;
                if (right.startsWith("c")) {
                    otherStartIndex = "c".length();
                } else {
                    otherStartIndex = "att_c".length();
                }
                // This line is reached when the prefixes differ, or when they match and left's
                // number is smaller. 1 - 5 puts "c" before "att_c", 5 - 1 puts "att_c" after, and
                // matching prefixes give -1.
                return startIndex - otherStartIndex != 0 ? startIndex - otherStartIndex : -1;
            }
        });
    }

    /**
     * Accumulates into the total that the four-argument constructor can seed.
     */
    public void increaseTotalFileSize(long fileSize) {
        mTotalFileSize += fileSize;
    }
}
