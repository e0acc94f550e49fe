package com.velnenor.xperiatransfermobile.ui.custom.gifview;

/**
 * Defines a contract used when controlling movie playback and stopping.
 */
public interface GifController {
    /**
     * Load a new resource with the path specified in parameter.
     *
     * @param resource path to the resource to be used
     */
    void load(String resource);

    /**
     * Stops a movie that was previously loaded
     */
    void stop();
}
