/*
 * Stand-in for the maker's contact-avatar library's Renderer (absent; called members only):
 * draws the glyph bitmap of the initials, centred and tinted with the first colour, and/or a
 * stock image, which the stand-in draws as a plain circle (smaller for the second image).
 */
package com.velnenor.avatar.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.velnenor.avatar.RenderTarget;

public class Renderer {

    public enum DrawMode {
        FONT_IMAGE,
        FONT_AND_STOCK_IMAGES,
        STOCK_IMAGES
    }

    private float[][] colors = {{1f, 1f, 1f, 1f}, {1f, 1f, 1f, 0.6f}};
    private Bitmap glyph;
    private DrawMode drawMode = DrawMode.FONT_IMAGE;
    private int primaryImage = -1;
    private int secondaryImage = -1;
    private float[] transform;
    private boolean attached;

    public Renderer() {
    }

    public Renderer(Context context) {
    }

    public void attach(RenderTarget renderTarget, TextureBuffer textureBuffer) {
        attached = true;
    }

    public void detach() {
        attached = false;
    }

    public void invalidate() {
        glyph = null;
    }

    public void setGlyph(Bitmap glyph) {
        this.glyph = glyph;
    }

    public void setStockImages(int primary, int secondary) {
        primaryImage = primary;
        secondaryImage = secondary;
    }

    public void setDrawMode(DrawMode drawMode) {
        this.drawMode = drawMode;
    }

    public void setTransform(float[] transform) {
        this.transform = transform;
    }

    public void setColors(float[][] colors) {
        if (colors != null && colors.length >= 1) {
            this.colors = colors;
        }
    }

    public void draw(Object target) {
        if (!attached || !(target instanceof Canvas)) {
            return;
        }
        Canvas canvas = (Canvas) target;
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(BackgroundRenderer.toColor(colors[0]));
        if (drawMode != DrawMode.FONT_IMAGE && primaryImage >= 0) {
            canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) * 0.3f, paint);
            if (secondaryImage >= 0) {
                paint.setColor(BackgroundRenderer.toColor(colors[colors.length - 1]));
                canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) * 0.15f, paint);
            }
        }
        if (drawMode != DrawMode.STOCK_IMAGES && glyph != null) {
            Paint glyphPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            glyphPaint.setColorFilter(new PorterDuffColorFilter(
                    BackgroundRenderer.toColor(colors[0]), PorterDuff.Mode.SRC_IN));
            float scale = 0.8f * Math.min(w / glyph.getWidth(), h / glyph.getHeight());
            canvas.save();
            canvas.translate((w - glyph.getWidth() * scale) / 2f, (h - glyph.getHeight() * scale) / 2f);
            canvas.scale(scale, scale);
            canvas.drawBitmap(glyph, 0, 0, glyphPaint);
            canvas.restore();
        }
    }
}
