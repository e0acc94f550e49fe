/*
 * Reads a music file's title and artist once, in the constructor, through MediaMetadataRetriever,
 * and falls back to localized placeholder strings when a tag is missing or the file cannot be
 * read. After that the object holds fixed values, and instances order by title.
 */
package com.velnenor.xperiatransfermobile.content.model;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.TransferLog;

/**
 * A music file with its title and artist.
 */
public class Music implements Comparable<Music> {
    private final String mMusicFilePath;

    private String mTitle;

    private String mArtist;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param musicFilePath The music file path.
     */
    public Music(Context context, String musicFilePath) {
        mMusicFilePath = musicFilePath;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // Any RuntimeException from a bad path or an unreadable file leaves both tags null, so the
        // placeholder fallbacks below apply.
        try {
            mmr.setDataSource(musicFilePath);
            mTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            mArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        } catch (RuntimeException e) {
            TransferLog.secureLog(Log.WARN, "Music file is corrupted or path is invalid: " +
                    musicFilePath);
        } finally {
            // Release runs in finally so the retriever is freed whether or not reading succeeded.
            try {
                mmr.release();
            } catch (RuntimeException | java.io.IOException e) {
                // Ignored, the retriever is no longer needed.
            }
        }
        if (mTitle == null) {
            mTitle = context.getResources().getString(R.string.music_unknown_title);
        }
        if (mArtist == null) {
            mArtist = context.getResources().getString(R.string.music_unknown_artist);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getMusicFilePath() {
        return mMusicFilePath;
    }

    @Override
    public int compareTo(Music music) {
        // Ordering is by title alone and case-sensitive, so two files with equal titles, or both
        // using the unknown-title placeholder, compare as equal.
        return mTitle.compareTo(music.getTitle());
    }

}
