/*
 * Lets content metadata report whether it holds nothing, which getFileCount treats as zero files.
 */
package com.velnenor.xperiatransfermobile.content;

public interface ContentMetaData {
    boolean isEmpty();
}
