/*
 * Draws a two-character monogram through a Renderer, choosing between font-rendered glyphs, stock
 * images from a TextureBuffer, or a mix, and colours it from a table of palette frames.
 * drawLetters normalizes the pair, picks the draw mode, sets the transform and selects a frame
 * that it also forwards to registered FrameListeners. attach initializes the texture buffer and
 * hands it to the renderer; detach releases both and allows a later attach.
 */
package com.velnenor.layers;

import android.graphics.RectF;
import android.opengl.Matrix;

import com.velnenor.avatar.RenderTarget;
import com.velnenor.characters.CharacterData;
import com.velnenor.characters.CharacterScripts;
import com.velnenor.render.GlyphPairRenderer;
import com.velnenor.initials.InitialsBuffer;
import com.velnenor.avatar.render.Renderer;
import com.velnenor.avatar.render.TextureBuffer;

import java.util.ArrayList;

public final class ArtisticLayer implements FrameListener, Layer {
    private static final String TAG = "com.velnenor.c.d.a";
    /**
     * Fraction of the layer size used for the glyph bitmap: a 1080×1080 layer gets a 972×972
     * bitmap.
     */
    private static float sMaskScale = 0.9f;
    private static float sBaseSize = 1080f;
    /**
     * Read by attach to size the texture buffer; setSize changes it later but does not resize a
     * buffer already attached.
     */
    private float[] size = new float[] {sBaseSize, sBaseSize};

    private final float[] transform = new float[16];
    private float rotation = 0f;
    private float mXOffset = 0f;
    private float mYOffset = 0f;
    private float mScale = 1f;

    private float letterHalfWidth = 0f;
    /**
     * While true, every draw re-renders the glyph first; only the stock-image branch of
     * drawLetters clears it.
     */
    private boolean pendingLetter = true;
    /**
     * Marks that the stock path replaced transform with identity, so the next font draw must
     * rebuild it from the stored rotation, offsets and scale.
     */
    private boolean useStock = false;
    private RenderTarget mRenderTarget = null;
    private boolean initialized = false;
    private final ArrayList<FrameListener> listeners;

    // Glyph bitmap buffer and texture renderer.
    private final GlyphPairRenderer glyphRenderer;
    // Current renderer.
    private final Renderer renderer;
    private final TextureBuffer textureBuffer;
    /**
     * Starts empty, so applyFrame does nothing and indexAt gets a table size of zero until
     * setFrames runs.
     */
    private float[][][] frames = new float[0][2][4];

    ArtisticLayer() {
        listeners = new ArrayList<>();
        glyphRenderer = new GlyphPairRenderer();
        renderer = new Renderer();
        textureBuffer = new TextureBuffer();
    }

    synchronized void attach(final RenderTarget renderTarget) {
        if (!initialized) {
            textureBuffer.init(
                    renderTarget.getHandle(), (int) size[0], (int) size[1]);
            renderer.attach(renderTarget, textureBuffer);
            mRenderTarget = renderTarget;
        }
        initialized = true;
    }

    synchronized void detach() {
        if (initialized) {
            renderer.detach();
            textureBuffer.release();
        }
        initialized = false;
    }

    @Override
    public void draw(Object obj) {
        if (pendingLetter) {
            renderer.setGlyph(glyphRenderer.render(letterHalfWidth));
        }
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
        glyphRenderer.createBitmap(
                (int) (width * sMaskScale),
                (int) (height * sMaskScale));
        size[0] = width;
        size[1] = height;
        renderer.invalidate();
    }


    public void drawInitials(InitialsBuffer initials) {
        drawLetters(initials.characters[0], initials.characters[1]);
    }

    public void drawLetters(char character1, char character2) {
        CharacterData info = new CharacterData(character1, character2);

        // Letters are drawn with the font unless both are blank or the script is not supported
        if (info.languageAllowed && info.blankCount < 2) {
            if (useStock) {
                updateMatrix();
                useStock = false;
            }

            glyphRenderer.setChars(info.characters[0], info.characters[1]);
            RectF rectF = glyphRenderer.getBounds(0);

            letterHalfWidth = (rectF.right - rectF.left) / 2f;

            // Exactly one blank slot: the font draws the remaining letter and a stock image at
            // primaryIndex is added, with -1 passed for the second image.
            if (info.blankCount > 0) {
                renderer.setStockImages(CharacterScripts.primaryIndex(info), -1);
                renderer.setDrawMode(Renderer.DrawMode.FONT_AND_STOCK_IMAGES);
            } else {
                renderer.setDrawMode(Renderer.DrawMode.FONT_IMAGE);
            }

            pendingLetter = true;
        } else {

            // Reached when the script is unsupported or both slots are blank; both stock images
            // are picked from the original characters.
            renderer.setStockImages(
                    CharacterScripts.primaryIndex(info),
                    CharacterScripts.secondaryIndex(info));
            renderer.setDrawMode(Renderer.DrawMode.STOCK_IMAGES);

            Matrix.setIdentityM(transform, 0);
            useStock = true;

            pendingLetter = false;
        }

        renderer.setTransform(transform);

        // The key comes from the raw characters, so a given pair lands on the same frame for a
        // given frame count.
        int frameKey = CharacterScripts.indexAt(info, frames.length);

        applyFrame(frameKey);

        // Listeners get the same key, so another layer can switch to the matching palette frame.
        for (FrameListener listener : listeners) {
            listener.applyFrame(frameKey);
        }
    }

    public void setTransform(float rotationLetter, float xOffset,
                             float yOffset, float scale) {
        rotation = rotationLetter;
        mXOffset = xOffset;
        mYOffset = yOffset;
        mScale = scale;
        updateMatrix();
    }

    // Width to height ratio of the font.
    private static final float FONT_WIDTH_RATIO = 2f / 3f;

    /**
     * android.opengl.Matrix multiplies each step on the right, so vertices see them
     * last-call-first: scale by mScale, shift y by 1 - mScale, shift by minus the offsets over
     * mScale, shift y down by 1 - cos(rotation), rotate about z, then squeeze x to two thirds.
     * Rotation 90 gives a shift of 1; mScale 0.5 gives 0.5.
     */
    private void updateMatrix() {
        Matrix.setIdentityM(transform, 0);

        Matrix.scaleM(transform, 0, FONT_WIDTH_RATIO, 1f, 1f);

        Matrix.rotateM(transform, 0, rotation, 0f, 0f, 1f);

        float rotationOffset = (float)(1.0 - Math.cos(Math.toRadians(rotation)));

        Matrix.translateM(transform, 0, 0f, -rotationOffset, 0f);

        Matrix.translateM(transform, 0, -(mXOffset / mScale), -(mYOffset / mScale), 0f);

        float scaleOffset = 1f - mScale;

        Matrix.translateM(transform, 0, 0f, scaleOffset, 0f);

        Matrix.scaleM(transform, 0, mScale, mScale, mScale);
    }

    public void addFrameListener(FrameListener listener) {
        listeners.add(listener);
    }

    /**
     * Only the outer array is new; each frame still refers to the caller's inner arrays, and the
     * preallocated ones are dropped. Frame 0 is applied at once.
     */
    public void setFrames(float[][][] frames) {
        this.frames = new float[frames.length][2][4];
        System.arraycopy(frames, 0, this.frames, 0, this.frames.length);

        applyFrame(0);
    }

    @Override
    public void applyFrame(int index) {
        // Indices at or past the frame count are ignored, which covers the empty table.
        if (index < frames.length) {
            setColors(frames[index]);
        }
    }

    public void setColors(final float[][] colors) {
        renderer.setColors(colors);
    }

    @Override
    public LayerType getType() {
        return LayerType.ARTISTIC;
    }
}
