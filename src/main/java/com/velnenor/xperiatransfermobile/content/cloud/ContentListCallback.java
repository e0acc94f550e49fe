/*
 * Receives the list of cloud content items once a loader has fetched it or taken it from its
 * cache.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import com.velnenor.xperiatransfermobile.content.FileContentItem;

import java.util.List;

public interface ContentListCallback {

    void onListLoaded(List<FileContentItem> list);
}
