/*
 * Contract for a view that loads content from a URL string and can be cleared.
 */
package com.velnenor.xperiatransfermobile.ui.custom.gifview;

public interface GifViewInterface {
    void load(String url);
    void clear();
}
