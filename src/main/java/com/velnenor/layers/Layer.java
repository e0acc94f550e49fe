package com.velnenor.layers;

/**
 * A Layer defines a graphics entity that is drawn in a RenderTarget.
 */
public interface Layer {

    interface IntProvider {
        int getValue();
    }

    /**
     * Sets the dimensions for this layer.
     */
    void setSize(int width, int height);

    /**
     * Draws the layer in its RenderTarget.
     */
    void draw(Object obj);

    /**
     * LayerFactory and LayerUpdater cast on this value, so it must match the implementing class.
     */
    LayerType getType();
}
