/*
 * Stand-in for the maker's contact-avatar library's RenderTarget (absent; called members only).
 * The library renders its layers with OpenGL; this stand-in keeps the layers and draws them with
 * a Canvas into the bitmap it is given: background first, then the letters.
 */
package com.velnenor.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.velnenor.avatar.render.Renderer;
import com.velnenor.layers.Layer;
import com.velnenor.layers.LayerFactory;
import com.velnenor.layers.LayerType;

import java.util.ArrayList;

public class RenderTarget {

    private final ArrayList<Layer> layers = new ArrayList<Layer>();
    private Renderer renderer;

    /**
     * The colour, depth and stencil bit counts describe the surface the library would create;
     * the layers are made for a width x height target.
     */
    public void setup(Context context, int red, int green, int blue, int alpha, int depth,
            int stencil, int width, int height) {
        for (LayerType type : LayerType.values()) {
            Layer layer = LayerFactory.create(type, this);
            layer.setSize(width, height);
            layers.add(layer);
        }
        LayerFactory.attachAll(layers, this);
    }

    public Layer getLayer(LayerType type) {
        for (Layer layer : layers) {
            if (layer.getType() == type) {
                return layer;
            }
        }
        return null;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    /** The handle textures are created for: this target. */
    public Object getHandle() {
        return this;
    }

    public void render(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        for (Layer layer : layers) {
            layer.draw(canvas);
        }
    }
}
