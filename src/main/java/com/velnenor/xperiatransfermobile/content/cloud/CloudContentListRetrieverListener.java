package com.velnenor.xperiatransfermobile.content.cloud;

import com.velnenor.xperiatransfermobile.content.ContentChunkInformation;

import java.util.List;

/**
 * Listener for triggering the end of the retrieving of the content list process.
 */
public interface CloudContentListRetrieverListener {

    /**
     * Triggers the end of the retrieving process and receives the list of found contents.
     *
     * @param contentList Contains all the contents retrieved from the server.
     */
    void onListRetrieved(List<ContentChunkInformation> contentList);
}
