/*
 * Draws two characters as filled glyph outlines into an offscreen bitmap, with the second glyph
 * shifted right by a caller-chosen amount. createBitmap must run first; until then render draws
 * nothing. setChars builds both glyph paths and their bounds at a text size fitted to the bitmap
 * height, and each render call shifts those stored paths, paints them and shifts them back. The
 * paint, both paths and both bounds rectangles are shared state. fitTextSize uses leftPath and
 * leftBounds as scratch, so setChars rebuilds both glyphs after fitting.
 */
package com.velnenor.render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

public class GlyphPairRenderer {
    private int bitmapWidth = -1;
    private int height = -1;
    private String leftChar = null;
    private String rightChar = null;
    private static String className = "com.velnenor.c.e.a";
    private static final Typeface robotoTypeface = Typeface.create("Roboto", Typeface.BOLD);
    private Bitmap bitmap;
    private Path leftPath = new Path();
    private Path rightPath = new Path();
    private boolean ready = false;
    private Canvas canvas;
    RectF leftBounds = new RectF();
    RectF rightBounds = new RectF();
    Matrix matrix = new Matrix();
    private Paint paint;
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

    public GlyphPairRenderer() {
        // Anti-aliasing, dithering and hinting are off, so filled paths get hard pixel edges. The
        // 120 text size is replaced by whatever setChars picks.
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTypeface(robotoTypeface);
        paint.setTextSize(120.0F);
        paint.setStrokeWidth(1.0F);
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setHinting(Paint.HINTING_OFF);
    }

    public void createBitmap(int width, int height) {
        // The bitmap is half again as wide as requested. For example, width 100 gives 150 pixels.
        this.bitmapWidth = (int)((float)width * 1.5F);
        this.height = height;
        this.bitmap = Bitmap.createBitmap(this.bitmapWidth, this.height, Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
        this.bitmap.eraseColor(Color.TRANSPARENT);
        // render checks this flag and skips all drawing until a bitmap and canvas exist.
        this.ready = true;
    }

    public Bitmap render(float rightCharOffset) {
        float horiOffset = 0.5F;
        // Glyph paths are built with their baseline at y 0, so translating by this value puts the
        // baseline three pixels above the bottom row. For example, height 64 gives 61.
        float baseLine = (float)this.height - 1.0F - 2.0F;
        if (!this.ready) {
            // Before createBitmap the bitmap field has never been assigned, so this returns null.
            return this.bitmap;
        } else {
            this.bitmap.eraseColor(Color.TRANSPARENT);
            this.paint.setStyle(Style.FILL);
            this.paint.setColor(Color.GREEN);
            // Subtracting (bounds.left - 0.5) moves each glyph's leftmost ink to x 0.5, and the
            // matrix then adds another 0.5. For example, leftBounds.left 4 gives an offset of 3.5
            // and ink starting at x 1.
            float leftCharHoriOffset = this.leftBounds.left - horiOffset;
            // The right glyph is also pushed right by rightCharOffset. For example, with
            // rightBounds.left 2 and an offset of 30, the value is -28.5 and its ink starts at x
            // 31.
            float rightCharHoriOffset = this.rightBounds.left - horiOffset - rightCharOffset;
            this.matrix.reset();
            this.matrix.postTranslate(horiOffset, baseLine);
            this.canvas.save();
            this.canvas.setMatrix(this.matrix);
            this.paint.setStyle(Style.FILL);
            this.paint.setColor(Color.GREEN);
            this.leftPath.offset(-leftCharHoriOffset, 0.0F);
            this.rightPath.offset(-rightCharHoriOffset, 0.0F);
            this.canvas.drawPath(this.leftPath, this.paint);
            this.paint.setColor(2130706687);
            this.canvas.drawPath(this.rightPath, this.paint);
            this.leftPath.offset(leftCharHoriOffset, 0.0F);
            this.rightPath.offset(rightCharHoriOffset, 0.0F);
            // Restoring undoes setMatrix, so the frame below is drawn in plain bitmap coordinates.
            this.canvas.restore();
            this.paint.setStyle(Style.STROKE);
            this.paint.setColor(Color.BLACK);
            // Draws a one-pixel black frame along the bitmap's outer edge.
            this.canvas.drawRect(0.0F, 0.0F, (float)(this.bitmapWidth - 1), (float)(this.height - 1), this.paint);
            return this.bitmap;
        }
    }

    public void setChars(char leftChar, char rightChar) {
        this.leftChar = String.valueOf(leftChar);
        this.rightChar = String.valueOf(rightChar);
        float textSize;
        // Code 32 is the space character. When exactly one character is a space, the size is
        // fitted to the other character. When both are spaces, the size is 0.
        if (leftChar == 32 && rightChar != 32) {
            textSize = this.fitTextSize(this.rightChar);
        } else if (leftChar != 32 && rightChar == 32) {
            textSize = this.fitTextSize(this.leftChar);
        } else if (leftChar == 32 && rightChar == 32) {
            textSize = 0.0F;
        } else {
            // When neither character is a space, both glyphs are measured at size 10, and the size
            // is fitted to the glyph with the smaller bounds height.
            this.paint.setStyle(Style.STROKE);
            this.paint.setTextSize(10.0F);
            this.paint.getTextPath(this.leftChar, 0, 1, 0.0F, 0.0F, this.leftPath);
            this.leftPath.computeBounds(this.leftBounds, true);
            this.paint.getTextPath(this.rightChar, 0, 1, 0.0F, 0.0F, this.rightPath);
            this.rightPath.computeBounds(this.rightBounds, true);
            if (this.leftBounds.bottom - this.leftBounds.top < this.rightBounds.bottom - this.rightBounds.top) {
                textSize = this.fitTextSize(this.leftChar);
            } else {
                textSize = this.fitTextSize(this.rightChar);
            }
        }

        // The final paths must be rebuilt here because fitTextSize left leftPath and leftBounds
        // holding a glyph at size 10.
        this.paint.setTextSize(textSize);
        this.paint.setStyle(Style.STROKE);
        this.paint.getTextPath(this.leftChar, 0, 1, 0.0F, 0.0F, this.leftPath);
        this.leftPath.computeBounds(this.leftBounds, true);
        this.paint.getTextPath(this.rightChar, 0, 1, 0.0F, 0.0F, this.rightPath);
        this.rightPath.computeBounds(this.rightBounds, true);
    }

    public RectF getBounds(int position) {
        // Position 0 selects the left glyph; any other value selects the right one. The returned
        // object is the field itself, so a later setChars call changes what the caller holds.
        return position == 0 ? this.leftBounds : this.rightBounds;
    }

    // Interpolates linearly between the glyph heights at text size 10 and at maxSize
    // to find the text size whose glyph fills the available height.
    private float fitTextSize(String glyph) {
        // The usable height is the bitmap height minus four pixels. For example, height 64 gives
        // 60.
        float dpH = (float)this.height - 2.0F - 2.0F;
        // For example, scaledDensity 2 and dpH 60 give maxSize 420.
        float maxSize = this.displayMetrics.scaledDensity * dpH + 300.0F;
        this.paint.setStyle(Style.STROKE);
        this.paint.setTextSize(maxSize);
        // This measures into leftPath and leftBounds, overwriting whatever setChars stored there
        // before.
        this.paint.getTextPath(glyph, 0, 1, 0.0F, 0.0F, this.leftPath);
        this.leftPath.computeBounds(this.leftBounds, true);
        float maxHeight = this.leftBounds.bottom - this.leftBounds.top;
        this.paint.setTextSize(10.0F);
        this.paint.getTextPath(glyph, 0, 1, 0.0F, 0.0F, this.leftPath);
        this.leftPath.computeBounds(this.leftBounds, true);
        float minHeight = this.leftBounds.bottom - this.leftBounds.top;
        // Worked example: if dpH is 60, the glyph is 7 high at size 10 and 294 high at size 420,
        // the result is 10 + 53 × 410 / 287, which is about 85.7.
        return 10.0F + (dpH - minHeight) * (maxSize - 10.0F) / (maxHeight - minHeight);
    }
}
