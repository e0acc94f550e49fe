package com.velnenor.layers;

import android.util.Log;

import com.velnenor.avatar.RenderTarget;

import java.util.ArrayList;

/**
 * Factory for creating and attaching {@link Layer} instances to
 * {@link RenderTarget}s
 */
public class LayerFactory {
    private static final String TAG = "com.velnenor.c.d.e";

    /**
     * Creates a new {@link Layer} of specified type.
     *
     * @param type Type of {@link Layer} to create.
     * @return Instance of specified {@link Layer}.
     */
    public static Layer create(LayerType type, RenderTarget renderTarget) {
        // Layers come back unattached. A null type throws from the switch, and an unknown one logs
        // and returns null.
        Layer layer;
        switch (type) {
            case BACKGROUND:
                layer = new BackgroundLayer();
                break;
            case ARTISTIC:
                layer = new ArtisticLayer();
                break;
            default:
                Log.e(TAG, "Uknown layer type");
                layer = null;
        }
        return layer;
    }

    /**
     * Attaches all Layers in list to RenderTarget.
     *
     * @param layers list of Layers.
     * @param renderTarget {@link RenderTarget} for all Layers.
     */
    public static void attachAll(ArrayList<Layer> layers,
                                 RenderTarget renderTarget) {
        for (Layer layer: layers) {
            attachLayer(layer, renderTarget);
        }
    }

    /**
     * Attaches specified Layer to RenderTarget.
     */
    public static void attachLayer(Layer layer, RenderTarget renderTarget) {
        // The casts rely on getType matching the class. Another Layer class reporting these types
        // throws ClassCastException.
        switch (layer.getType()) {
            case BACKGROUND:
                ((BackgroundLayer) layer).attach(renderTarget);
                break;
            case ARTISTIC:
                ((ArtisticLayer) layer).attach(renderTarget);
                break;
        }
    }

    /**
     * Detaches all Layers in list from their RenderTargets.
     *
     * @param layers list of Layers.
     */
    public static void detachAll(ArrayList<Layer> layers) {
        for (Layer layer: layers) {
            detachLayer(layer);
        }
    }

    /**
     * Detaches specified Layer from its RenderTarget.
     */
    public static void detachLayer(Layer layer) {
        // Detaching a layer that is not attached does nothing, because of its own flag.
        switch (layer.getType()) {
            case BACKGROUND:
                ((BackgroundLayer) layer).detach();
                break;
            case ARTISTIC:
                ((ArtisticLayer) layer).detach();
                break;
        }
    }



}
