/*
 * Stand-in for the maker's contact-avatar library's BackgroundRenderer (absent; called members
 * only): fills the target with a linear gradient between its first two colours (RGBA floats in
 * 0..1) at the given angle in degrees. The ranges only shape the library's GL gradient.
 */
package com.velnenor.avatar.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.velnenor.avatar.RenderTarget;

public class BackgroundRenderer {

    private float[][] colors = {{0.26f, 0.52f, 0.96f, 1f}, {0.13f, 0.26f, 0.55f, 1f}};
    private float[] ranges;
    private float angle;
    private boolean attached;

    public void attach(RenderTarget renderTarget) {
        attached = true;
    }

    public void detach() {
        attached = false;
    }

    public void setRanges(float[] ranges) {
        this.ranges = ranges;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setColors(float[][] colors) {
        if (colors != null && colors.length >= 2) {
            this.colors = colors;
        }
    }

    static int toColor(float[] rgba) {
        return Color.argb(Math.round(rgba[3] * 255), Math.round(rgba[0] * 255),
                Math.round(rgba[1] * 255), Math.round(rgba[2] * 255));
    }

    public void draw(Object target) {
        if (!attached || !(target instanceof Canvas)) {
            return;
        }
        Canvas canvas = (Canvas) target;
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        double rad = Math.toRadians(angle);
        float dx = (float) Math.cos(rad) * w / 2f;
        float dy = (float) Math.sin(rad) * h / 2f;
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(w / 2f - dx, h / 2f - dy, w / 2f + dx, h / 2f + dy,
                toColor(colors[0]), toColor(colors[1]), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
    }
}
