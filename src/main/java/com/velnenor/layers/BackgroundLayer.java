/*
 * Draws the gradient background through a BackgroundRenderer and follows the same palette frames
 * as the letter layer: frame tables arrive through setFrames, and a single frame is chosen through
 * applyFrame, which FrameListener callers such as ArtisticLayer.drawLetters can trigger.
 */
package com.velnenor.layers;

import com.velnenor.avatar.RenderTarget;
import com.velnenor.avatar.render.BackgroundRenderer;

public final class BackgroundLayer implements FrameListener,  Layer {
    private static final String TAG = "com.velnenor.c.d.b";

    private BackgroundRenderer renderer;

    private float[] size = new float[] {0f, 0f};
    private float[][][] frames = new float[0][3][4];

    private boolean enabled = false;

    BackgroundLayer() {
        renderer = new BackgroundRenderer();
    }

    synchronized void attach(final RenderTarget renderTarget) {
        // The renderer is reached only on a change of state, so repeated attach or detach calls
        // have no further effect.
        if (!enabled) {
            renderer.attach(renderTarget);
        }
        enabled = true;
    }

    synchronized void detach() {
        if (enabled) {
            renderer.detach();
        }
        enabled = false;
    }


    @Override
    public void draw(Object obj) {
        renderer.draw(obj);
    }

    /**
     * Sets the dimensions for this layer.
     *
     * @param width the new width
     * @param height the new height
     */
    @Override
    public void setSize(int width, int height) {
        size[0] = width;
        size[1] = height;
    }

    void setRanges(final float[] ranges) {
        renderer.setRanges(ranges);
    }

    void setAngle(final float angle) {
        renderer.setAngle(angle);
    }

    void setColors(final float[][] colors) {
        renderer.setColors(colors);
    }

    public void setFrames(float[][][] frames) {
        // The [3][4] allocation is replaced by the arraycopy, which shares the caller's inner
        // arrays; frame 0 is applied right away.
        this.frames = new float[frames.length]
                [3]
                [4];
        System.arraycopy(frames, 0, this.frames, 0, this.frames.length);

        applyFrame(0);
    }

    @Override
    public void applyFrame(int index) {
        // Out-of-range indices leave the current colors unchanged.
        if (index < frames.length) {
            setColors(frames[index]);
        }
    }

    @Override
    public LayerType getType() {
        return LayerType.BACKGROUND;
    }
}
