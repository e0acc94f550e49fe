/*
 * Reads a music file's title and artist from its embedded metadata and orders tracks by title.
 * Localized unknown-title and unknown-artist strings are used when a value is missing or the file
 * can't be read.
 */
package com.velnenor.xperiatransfermobile.content.files;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

public class MusicTrack implements Comparable {

    private final String path;

    private String title;

    private String artist;

    public MusicTrack(Context context, String filePath) {
        path = filePath;
        // A RuntimeException from an unreadable file or bad path is logged and leaves both fields
        // null, which the fallbacks below then fill. The retriever is released in every case, and
        // any error from release is ignored.
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(filePath);
            title = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        } catch (RuntimeException ex) {
            TransferLogger.logLocally(5, "Music file is corrupted or path is invalid: " + filePath);
        } finally {
            try {
                metadataRetriever.release();
            } catch (RuntimeException | java.io.IOException ex) {
            }
        }

        if (title == null) {
            title = context.getResources().getString(R.string.music_unknown_title);
        }

        if (artist == null) {
            artist = context.getResources().getString(R.string.music_unknown_artist);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    /**
     * Compare Music track by its title and returns a negative integer if smaller, zero if equal
     * and a positive integer if greater.
     *
     * @param track to be compared with.
     * @return comparison result as number.
     */
    public int compareTitle(MusicTrack track) {
        // Plain String comparison, so ordering is case-sensitive. After construction the title is
        // always set, either from the metadata or from the fallback string.
        return title.compareTo(track.getTitle());
    }

    @Override
    public int compareTo(Object another) {
        // The cast means that comparing with anything other than a MusicTrack throws
        // ClassCastException.
        return compareTitle((MusicTrack) another);
    }
}
