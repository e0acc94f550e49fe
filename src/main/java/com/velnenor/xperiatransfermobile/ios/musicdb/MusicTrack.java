/*
 * Holds one parsed music item: its ids, title, artist, media kind, size, and where its file lies,
 * given as a base path plus a file name.
 */
package com.velnenor.xperiatransfermobile.ios.musicdb;

public class MusicTrack {
    private long id;
    private String title;
    private long albumId;
    private String path;
    private String fileName;
    private String artist;
    private int mediaKind;
    private long fileSize;

    /**
     * Takes path before fileName. MusicParser passes the base location path as path and the item's
     * location column as fileName.
     */
    public MusicTrack(long id, String title, long albumId, String path, String fileName, String artist, int mediaKind, long fileSize) {
        this.id = id;
        this.title = title;
        this.albumId = albumId;
        this.path = path;
        this.fileName = fileName;
        this.artist = artist;
        this.mediaKind = mediaKind;
        this.fileSize = fileSize;
    }

    public String getTitle() {
        return this.title;
    }

    public String getPath() {
        return this.path;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getArtist() {
        return this.artist;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    /**
     * Joins path and fileName with a slash. MusicParser uses this text when logging legacy tracks
     * it skips.
     */
    public String toString() {
        return "title=" + this.title + " artist=" + this.artist + " mediaKind=" + this.mediaKind + " file=" + this.path + "/" + this.fileName + " fileSize = " + this.fileSize;
    }
}
