package com.velnenor.xperiatransfermobile.content.model;

import java.io.File;

/**
 * A model for photo.
 */
public class Photo implements Comparable<Photo> {
    private final long mLastModified;

    private final String mPhotoFilePath;

    /**
     * Constructor.
     *
     * @param photoFilePath The photo file path.
     */
    public Photo(String photoFilePath) {
        File file = new File(photoFilePath);
        mPhotoFilePath = photoFilePath;
        // lastModified is 0 when the file is missing or unreadable, so such photos sort first.
        mLastModified = file.lastModified();
    }

    public String getPhotoFilePath() {
        return mPhotoFilePath;
    }

    /**
     * Get the last modified time in milliseconds since 1 January 1970 (epoch time).
     *
     * @return the last modified time.
     */
    public long getLastModified() {
        return mLastModified;
    }

    /**
     * Oldest first. Explicit comparison avoids the overflow of subtracting longs and casting to
     * int.
     */
    @Override
    public int compareTo(Photo photo) {
        long lastModified = photo.getLastModified();
        if (mLastModified < lastModified) {
            return -1;
        } else if (mLastModified == lastModified) {
            return 0;
        } else {
            return 1;
        }
    }
}
