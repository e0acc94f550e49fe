package com.velnenor.xperiatransfermobile.ios.backup.music;

/**
 * Music file data.
 */
public class Track {
    private String mArtist;
    private long mItemId;
    private long mAlbumId;
    /**
     * Filled from the database location column. It holds the file name without its directory,
     * which is stored separately in mPath.
     */
    private String mFileName;
    private String mTitle;
    private String mPath;
    private int mMediaKind;
    private long mFileSize;

    /**
     * The path parameter comes before the file name, unlike the field order. Callers pass (path,
     * location) in that order.
     */
    public Track(long _ItemID, String _Title, long _AlbumID, String _Path, String _FileName, String _Artist, int mediaKind, long fileSize) {
        mItemId = _ItemID;
        mTitle = _Title;
        mAlbumId = _AlbumID;
        mPath = _Path;
        mFileName = _FileName;
        mArtist = _Artist;
        mMediaKind = mediaKind;
        mFileSize= fileSize;
    }

    /**
     *
     * @return the item db id
     */
    public long getItemId() {
        return mItemId;
    }

    /**
     *
     * @param ItemID set item db id
     */
    public void setItemId(long ItemID) {
        // There is no validation. Cached lists from MusicParser share these instances, so setters
        // also change what later getTracks calls return.
        mItemId = ItemID;
    }

    /**
     *
     * @return the song album id
     */
    public long getAlbumId() {
        return mAlbumId;
    }

    /**
     *
     * @param aAlbumID set song album pid 
     */
    public void setAlbumId(long aAlbumID) {
        mAlbumId = aAlbumID;
    }

    /**
     *
     * @return the song title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     *
     * @param aTitle set song title
     */
    public void setTitle(String aTitle) {
        this.mTitle = aTitle;
    }

    /**
     *
     * @return the song path
     */
    public String getPath() {
        return mPath;
    }

    /**
     *
     * @param aPath set song path
     */
    public void setPath(String aPath) {
        this.mPath = aPath;
    }

    /**
     *
     * @return the filename without path
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     *
     * @param fileName set the filename without path
     */
    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     *
     * @return the song artist
     */
    public String getArtist() {
        return mArtist;
    }

    /**
     *
     * @param aArtist set song artist
     */
    public void setArtist(String aArtist) {
        this.mArtist = aArtist;
    }

    /**
     *
     * @return the song media kind
     */
    public int getMediaKind() {
        return mMediaKind;
    }

    /**
     *
     * @param aMediaKind set song media kind
     */
    public void setMediaKind(int aMediaKind) {
        this.mMediaKind = aMediaKind;
    }

    /**
     *
     * @return the file size
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     *
     * @param fileSize set file size
     */
    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    @Override
    public String toString() {
        // Path and file name are joined with "/". For example, path "a" and file "b.mp3" give
        // "file=a/b.mp3".
        return "title=" + mTitle +
                " artist=" + mArtist +
                " mediaKind=" + mMediaKind +
                " file=" + mPath + "/" + mFileName +
                " fileSize = " + mFileSize;
    }
}
