/*
 * Forwards the icon-resize completion callback to an items-loaded listener. A caller waiting for
 * the list's items is told they are loaded once onIconsResized fires.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.ApplicationSource.IconResizeCallback;

/**
 * Adapts IconResizeCallback to ContentListCallbacks.ItemsLoadedListener.
 */
class ExtractionCallbackAdapter implements IconResizeCallback {
    private final ContentListFragment host;
    private final ContentListCallbacks.ItemsLoadedListener listener;

    ExtractionCallbackAdapter(ContentListFragment host, ContentListCallbacks.ItemsLoadedListener listener) {
        this.host = host;
        this.listener = listener;
    }

    @Override
    public void onIconsResized() {
        listener.onItemsLoaded();
    }

}
