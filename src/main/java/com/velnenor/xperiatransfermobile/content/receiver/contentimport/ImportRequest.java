package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.content.extraction.PartitionedFileSet;

/**
 * Represents a particular request for import.
 * <p>
 * An instance of {@link ContentItem} encapsulates meta information related to
 * that particular content, optionally paired with a peer content.
 *
 */
public class ImportRequest {

    /**
     * The content descriptor
     */
    private ContentItem content;

    /**
     * The pair of this content if any
     */
    private ContentItem peerContent;

    /**
     * The content details
     */
    private FileSet detail;

    /**
     * The selection of content files
     */
    private PartitionedFileSet selection;

    /**
     * Initializes a new instance of {@link ImportRequest} associated with content
     *
     * @param content The content instance
     */
    public ImportRequest(ContentItem content) {
        // Detail and selection stay null until their setters are called; only the content is
        // required up front.
        this.content = content;
    }

    /**
     * Sets the details of the import
     *
     * @param detail The details of import
     */
    public void setDetail(FileSet detail) {
        this.detail = detail;
    }

    /**
     * Sets the file selection set for this request
     *
     * @param selection The selection of files for import
     */
    public void setSelection(PartitionedFileSet selection) {
        this.selection = selection;
    }

    /**
     * Returns the content for this request
     *
     * @return The content
     */
    public ContentItem getContent() {
        return this.content;
    }

    /**
     * Returns the peer content which is paired with current content
     * Maybe null
     *
     * @return The peer content
     */
    public ContentItem getPeerContent() {
        return this.peerContent;
    }

    /**
     * Returns the details of this requests
     *
     * @return The details of import
     */
    public FileSet getDetail() {
        return this.detail;
    }

    /**
     * Returns the content type of this request
     *
     * @param peer true for this content, false for the peer content
     * @return The content type
     */
    public ContentType2 getContentType(boolean peer) {
        // A true argument reads the type from content and false reads it from peerContent; the
        // false branch dereferences peerContent, so a peer must be present there.
        return peer ? content.getContentType() : peerContent.getContentType();
    }

    /**
     * Returns the record list of this request
     *
     * @return The record of this request
     */
    public FileSet getRecord() {
        // This is read from the content on each call rather than stored; the manager calls it only
        // after hasSource() returned true.
        return this.content.getSourceType();
    }
}
