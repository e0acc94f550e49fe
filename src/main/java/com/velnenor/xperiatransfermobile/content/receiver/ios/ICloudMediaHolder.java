/*
 * Collects iCloud media items for one content type and keeps a running total of their sizes as
 * each file is added.
 */
package com.velnenor.xperiatransfermobile.content.receiver.ios;

import java.util.ArrayList;
import java.util.List;

public class ICloudMediaHolder {

    private List<ICloudMediaItem> mICloudMediaItems;
    private long mTotalSize;

    public ICloudMediaHolder() {
        mICloudMediaItems = new ArrayList<ICloudMediaItem>();
        mTotalSize = 0L;
    }

    public void addFile(String fileName, long fileSize) {
        ICloudMediaItem item = new ICloudMediaItem(fileName);
        item.setFileSize(fileSize);
        mICloudMediaItems.add(item);
        // The total only grows through addFile; items added directly to the list returned by
        // getICloudMediaItems do not change it.
        mTotalSize += fileSize;
    }

    /**
     * Returns the list size widened to long.
     */
    public long getCount() {
        return mICloudMediaItems.size();
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public List<ICloudMediaItem> getICloudMediaItems() {
        return mICloudMediaItems;
    }
}
