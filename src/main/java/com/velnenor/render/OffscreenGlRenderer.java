/*
 * Renders a chain of GL layers into an offscreen EGL pbuffer, copies the result into an Android
 * bitmap, then writes a fixed byte marker into the lowest bits of the bitmap's first pixels.
 * initialize must run first: it creates the display, a config with exactly the requested color
 * sizes, an ES 2 context, a pbuffer surface, the textures and framebuffers, and makes the context
 * current. release deletes these GL and EGL objects and rebinds whatever context was current
 * before. applyAndReadPixels draws every layer but the last alternately into two texture-backed
 * framebuffers, then draws the last layer into the OES framebuffer or the pbuffer and reads it
 * back. The shared transform is passed to every layer, and applyScaleMode rewrites it before the
 * last layer draws.
 */
package com.velnenor.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.velnenor.graphics.gl.GlUtil;
import com.velnenor.layers.Layer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class OffscreenGlRenderer {
    private int width;
    private int height;
    /**
     * Holds one RGBA pixel, four bytes, per surface pixel.
     */
    private ByteBuffer pixelBuffer;
    private EGL10 egl;
    private EGLConfig eglConfig;
    private static final String TAG;
    private int[] configSpec;
    /**
     * Scratch array for hideMarker. It starts with room for the marker pixels and only ever grows.
     */
    private int[] pixelRow;
    private int[] textures;
    private int[] framebuffers;
    private boolean hasOesFbo;
    private int oesFramebuffer;
    /**
     * Selects which of the two framebuffers the next intermediate layer draws into. It alternates
     * between 0 and 1.
     */
    private int readIndex;
    /**
     * The texture written by the most recent intermediate layer. A call that draws only one layer
     * leaves it unchanged.
     */
    private int lastTexture;
    private int outputTexture;
    private int bufferSize;
    private EGLDisplay display;
    private EGLSurface surface;
    private EGLContext context;
    /**
     * These hold the bindings that were current before makeCurrent switched. contextSwitched is
     * true only while that switch is in effect.
     */
    private EGLContext savedContext;
    private EGLSurface savedDrawSurface;
    private EGLSurface savedReadSurface;
    private EGLDisplay savedDisplay;
    private boolean contextSwitched;
    /**
     * glClear mask built in initialize: the color bit always, plus the depth bit when depth bits
     * were requested.
     */
    private int configFlags;
    /**
     * Column-major 4x4 matrix passed to each Layer.draw.
     */
    private float[] transform;
    /**
     * Mirrors the GL scissor-test state, so Stretch disables it only when CutTL turned it on.
     */
    private boolean scissorEnabled;
    private Canvas canvas;
    /**
     * Index 2 gives the OES framebuffer its own texture, separate from the two ping-pong textures.
     */
    private static int textureIndex;
    static final byte[] MARKER_BYTES;
    static final int markerLength;
    static final int markerPixelCount;

    public OffscreenGlRenderer() {
        this.pixelRow = new int[markerPixelCount];
        this.textures = new int[3];
        this.framebuffers = new int[2];
        this.hasOesFbo = false;
        this.oesFramebuffer = -1;
        this.readIndex = 0;
        this.lastTexture = 0;
        this.outputTexture = -1;
        this.bufferSize = 0;
        this.display = EGL10.EGL_NO_DISPLAY;
        this.surface = EGL10.EGL_NO_SURFACE;
        this.context = EGL10.EGL_NO_CONTEXT;
        this.savedContext = EGL10.EGL_NO_CONTEXT;
        this.savedDrawSurface = EGL10.EGL_NO_SURFACE;
        this.savedReadSurface = EGL10.EGL_NO_SURFACE;
        this.savedDisplay = EGL10.EGL_NO_DISPLAY;
        this.contextSwitched = false;
        this.configFlags = 0;
        this.transform = new float[16];
        this.scissorEnabled = false;
        Matrix.setIdentityM(this.transform, 0);
        // Flips Y, so until applyScaleMode rewrites the matrix, every layer is drawn vertically
        // mirrored.
        Matrix.scaleM(this.transform, 0, 1.0F, -1.0F, 1.0F);
        this.canvas = new Canvas();
    }

    public void initialize(int redBits, int greenBits, int blueBits, int alphaBits, int depthBits, int stencilBits, int width, int height) {
        this.width = width;
        this.height = height;
        this.egl = (EGL10)EGLContext.getEGL();
        this.display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if(EGL10.EGL_NO_DISPLAY == this.display) {
            throw new RuntimeException("eglGetDisplay failed");
        } else {
            int[] version = new int[2];
            // eglInitialize fills version with the major and minor EGL version.
            if(!this.egl.eglInitialize(this.display, version)) {
                throw new RuntimeException("eglInitialize failed");
            } else {
                // This is an EGL name/value list ending in EGL_NONE. selectMatchingConfig reads the
                // requested sizes at indices 1, 3, 5, 7, 9 and 11, so the first six pairs must keep
                // this order.
                this.configSpec = new int[]{
                        EGL10.EGL_RED_SIZE, redBits,
                        EGL10.EGL_GREEN_SIZE, greenBits,
                        EGL10.EGL_BLUE_SIZE, blueBits,
                        EGL10.EGL_ALPHA_SIZE, alphaBits,
                        EGL10.EGL_DEPTH_SIZE, depthBits,
                        EGL10.EGL_STENCIL_SIZE, stencilBits,
                        EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                        EGL14.EGL_CONFORMANT, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_BIND_TO_TEXTURE_RGBA, 1,
                        EGL10.EGL_NONE};
                this.configFlags = GLES20.GL_COLOR_BUFFER_BIT;
                if(depthBits != 0) {
                    this.configFlags |= GLES20.GL_DEPTH_BUFFER_BIT;
                }

                // chooseConfig reads configSpec, so it must run after the array above is built.
                this.eglConfig = this.chooseConfig(this.egl, this.display);
                // The attribute list requests an OpenGL ES 2 client context.
                this.context = this.egl.eglCreateContext(this.display, this.eglConfig, EGL10.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE});
                if(this.context != null && this.context != EGL10.EGL_NO_CONTEXT) {
                    // Four bytes per pixel. For example, 640 × 480 gives 1,228,800 bytes.
                    this.bufferSize = this.width * this.height * 4;
                    this.pixelBuffer = ByteBuffer.allocateDirect(this.bufferSize).order(ByteOrder.nativeOrder());
                    // The pbuffer matches the surface size and is declared bindable as a 2D RGBA
                    // texture.
                    int[] pbufferattrs = new int[]{EGL14.EGL_WIDTH, this.width, EGL14.EGL_HEIGHT, this.height, EGL14.EGL_TEXTURE_FORMAT, EGL14.EGL_TEXTURE_RGBA, EGL14.EGL_TEXTURE_TARGET, EGL14.EGL_TEXTURE_2D, EGL10.EGL_NONE};
                    this.surface = this.egl.eglCreatePbufferSurface(this.display, this.eglConfig, pbufferattrs);
                    if(this.surface == null || EGL10.EGL_NO_SURFACE == this.surface) {
                        int error = this.egl.eglGetError();
                        // An exception is thrown only when eglGetError reports an error code.
                        if(error != EGL10.EGL_SUCCESS) {
                            throw new RuntimeException("eglCreatePbufferSurface has failed, err: " + error);
                        }
                    }

                    // Every GL call below acts on the current context, so this context must be
                    // bound before reading extensions or creating textures.
                    this.makeCurrent();
                    String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
                    // This flag decides where the last layer draws and whether release deletes the
                    // OES framebuffer.
                    this.hasOesFbo = extensions.contains("GL_OES_framebuffer_object");
                    GLES20.glClearColor(0.25F, 0.25F, 0.25F, 1.0F);
                    this.createTextures();
                } else {
                    this.context = null;
                    throw new RuntimeException("eglCreateContext failed");
                }
            }
        }
    }

    public void release() {
        // One scratch array serves both delete calls, so the names in the field arrays are not
        // touched.
        int[] temp = new int[3];
        System.arraycopy(this.framebuffers, 0, temp, 0, 2);
        GLES20.glDeleteFramebuffers(2, temp, 0);
        if(this.hasOesFbo) {
            temp[0] = this.oesFramebuffer;
            GLES11Ext.glDeleteFramebuffersOES(1, temp, 0);
        }

        System.arraycopy(this.textures, 0, temp, 0, 3);
        GLES20.glDeleteTextures(3, temp, 0);
        // The GL deletes above run while this renderer's context is still current. The previous
        // bindings are restored only after those deletes and before the EGL objects are destroyed.
        this.restoreContext();
        this.egl.eglDestroySurface(this.display, this.surface);
        this.egl.eglDestroyContext(this.display, this.context);
        this.egl.eglTerminate(this.display);
    }

    public void makeCurrent() {
        this.savedContext = this.egl.eglGetCurrentContext();
        this.savedDrawSurface = this.egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        this.savedReadSurface = this.egl.eglGetCurrentSurface(EGL10.EGL_READ);
        this.savedDisplay = this.egl.eglGetCurrentDisplay();
        // The switch happens only if the display, the context or either surface differs from this
        // renderer's. When all match, nothing is rebound and contextSwitched keeps its previous
        // value.
        if(this.savedContext != this.context || this.savedDrawSurface != this.surface || this.savedReadSurface != this.surface || this.savedDisplay != this.display) {
            if(this.egl.eglMakeCurrent(this.display, this.surface, this.surface, this.context)) {
                this.contextSwitched = true;
            } else {
                // On failure the error is only logged and the flag stays unchanged, so a later
                // restoreContext does nothing.
                Log.e(TAG, "Can\'t perform context switch, err: " + this.egl.eglGetError());
            }
        }

    }

    public void restoreContext() {
        // This does nothing unless the last makeCurrent actually switched contexts.
        if(this.contextSwitched) {
            if(this.egl.eglMakeCurrent(this.savedDisplay, this.savedDrawSurface, this.savedReadSurface, this.savedContext)) {
                this.contextSwitched = false;
            } else {
                Log.e(TAG, " disp: " + this.savedDisplay + " Can\'t restore original context, err: " + this.egl.eglGetError() + " maybe was no context bound before.");
            }

        }
    }

    private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] numConfig = new int[1];
        // The first query passes no array and only counts matches, so the second query can be
        // sized exactly.
        if(!egl.eglChooseConfig(display, this.configSpec, null, 0, numConfig)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        } else {
            int numConfigs = numConfig[0];
            if(numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            } else {
                EGLConfig[] configs = new EGLConfig[numConfigs];
                if(!egl.eglChooseConfig(display, this.configSpec, configs, numConfigs, numConfig)) {
                    throw new IllegalArgumentException("eglChooseConfig#2 failed");
                } else {
                    // eglChooseConfig treats the requested sizes as minimums, so this narrows the
                    // list further. A null result becomes an exception.
                    EGLConfig config = this.selectMatchingConfig(egl, display, configs);
                    if(config == null) {
                        throw new IllegalArgumentException("No config chosen");
                    } else {
                        return config;
                    }
                }
            }
        }
    }

    private EGLConfig selectMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        EGLConfig[] candidates = configs;
        int count = configs.length;

        for(int index = 0; index < count; ++index) {
            EGLConfig config = candidates[index];
            int d = this.getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int s = this.getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
            // Depth and stencil only need to reach the requested sizes, but the color sizes must
            // match exactly. For example, a request for 8,8,8,8 rejects a config that has 8,8,8,0
            // or 10-bit channels. The first qualifying config in EGL's order wins.
            if(d >= this.configSpec[9] && s >= this.configSpec[11]) {
                int r = this.getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                int g = this.getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int b = this.getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int a = this.getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                if(r == this.configSpec[1] && g == this.configSpec[3] && b == this.configSpec[5] && a == this.configSpec[7]) {
                    return config;
                }
            }
        }

        return null;
    }

    private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
        int[] value = new int[1];
        // Callers pass 0 as the default, so a failed query counts as zero bits.
        return egl.eglGetConfigAttrib(display, config, attribute, value)?value[0]:defaultValue;
    }

    /**
     * This makes three RGBA textures with nearest filtering and edge clamping. The first two
     * back the ping-pong framebuffers, and the one at textureIndex backs the OES framebuffer.
     */
    private void createTextures() {

        // This array is reused later for the framebuffer names and the OES framebuffer name.
        int[] textureNames = new int[3];
        GLES20.glGenTextures(3, textureNames, 0);
        GlUtil.checkGlError();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtil.checkGlError();

        for(int i = 0; i < 3; ++i) {
            this.textures[i] = textureNames[i];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textures[i]);
            GlUtil.checkGlError();
            // Passing null allocates width × height storage with no initial contents.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GlUtil.checkGlError();
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GlUtil.checkGlError();
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GlUtil.checkGlError();
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GlUtil.checkGlError();
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GlUtil.checkGlError();
        }

        GLES20.glGenFramebuffers(2, textureNames, 0);
        GlUtil.checkGlError();

        for(int i = 0; i < 2; ++i) {
            this.framebuffers[i] = textureNames[i];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffers[i]);
            GlUtil.checkGlError();
            // Framebuffer i renders into texture i, so a layer drawn into framebuffer 0 produces
            // textures[0].
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textures[i], 0);
            GlUtil.checkGlError();
            GLES20.glViewport(0, 0, this.width, this.height);
            GlUtil.checkGlError();
        }

        if(this.hasOesFbo) {
            GLES11Ext.glGenFramebuffersOES(1, textureNames, 0);
            this.oesFramebuffer = textureNames[0];
            GLES11Ext.glBindFramebufferOES(GLES20.GL_FRAMEBUFFER, this.oesFramebuffer);
            GlUtil.checkGlError();
            GLES11Ext.glFramebufferTexture2DOES(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textures[textureIndex], 0);
            GlUtil.checkGlError();
            GLES20.glViewport(0, 0, this.width, this.height);
            GlUtil.checkGlError();
        }

        // Binding 0 sends later draws to the pbuffer until a framebuffer is bound explicitly.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlUtil.checkGlError();

    }

    public void applyAndReadPixels(Bitmap result, ArrayList<Layer> drawables, ScaleMode scaleMode) {
        int imageWidth = result.getWidth();
        int imageHeight = result.getHeight();
        // The read region is the smaller of the surface and the bitmap in each dimension. For
        // example, a 640x480 surface and an 800x400 bitmap give 640x400.
        int readWidth = this.width < imageWidth?this.width:imageWidth;
        int readHeight = this.height < imageHeight?this.height:imageHeight;
        // Resetting here makes the first intermediate layer of every call draw into framebuffer 0.
        this.readIndex = 0;
        // The list must hold at least one layer; with an empty list, the iterator.next call below
        // throws NoSuchElementException.
        int drawablesToRender = drawables.size();
        int layerIndex = 0;

        // All layers but the last are drawn ping-ponging between the two framebuffers.
        ListIterator iterator;
        for(iterator = drawables.listIterator(); layerIndex < drawablesToRender - 1; ++layerIndex) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffers[this.readIndex]);
            Layer fDrawable = (Layer)iterator.next();
            fDrawable.draw(this.transform);
            this.lastTexture = this.textures[this.readIndex];
            // With three layers, layer 0 draws into framebuffer 0 and layer 1 into framebuffer 1,
            // leaving lastTexture as textures[1]; layer 2 then draws into the final target.
            this.readIndex = (this.readIndex + 1) % 2;
        }

        // readWidth never exceeds width, so this test always passes and applyScaleMode runs before
        // the last layer. The rewritten transform persists, so intermediate layers on later calls
        // use it instead of the constructor's flip.
        if (this.width >= readWidth || this.height >= readHeight) {
            this.applyScaleMode(readWidth, readHeight, scaleMode);
        }

        // With the OES extension, the last layer renders into the third texture. Without it, the
        // last layer renders into the pbuffer.
        if(this.hasOesFbo) {
            GLES11Ext.glBindFramebufferOES(GLES20.GL_FRAMEBUFFER, this.oesFramebuffer);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        Layer lastLayer = (Layer)iterator.next();
        lastLayer.draw(this.transform);
        // The buffer is rewound before the read and again after it, so copyPixelsFromBuffer starts
        // at the first pixel.
        this.pixelBuffer.position(0);
        GLES20.glReadPixels(0, 0, readWidth, readHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.pixelBuffer);
        GlUtil.checkGlError();
        this.pixelBuffer.position(0);
        GLES11Ext.glBindFramebufferOES(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // When the read size equals the bitmap size, the buffer copies straight into the bitmap.
        if(readWidth == imageWidth && readHeight == imageHeight) {
            result.copyPixelsFromBuffer(this.pixelBuffer);
            this.canvas.setBitmap(result);
        } else {
            // Otherwise, the pixels go through a temporary bitmap of the read size. The SRC mode
            // replaces the top-left region, alpha included, and leaves the rest of result
            // unchanged.
            Bitmap region = Bitmap.createBitmap(readWidth, readHeight, Bitmap.Config.ARGB_8888);
            region.copyPixelsFromBuffer(this.pixelBuffer);
            this.canvas.setBitmap(result);
            Paint copyPaint = new Paint();
            copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            this.canvas.drawBitmap(region, 0.0F, 0.0F, copyPaint);
            region.recycle();
        }
        // The marker is written after the copy, so it ends up in the bitmap the caller receives.
        hideMarker(result);
    }

    public int getLastTextureId() {
        // The texture written by the last intermediate layer of the most recent applyAndReadPixels
        // call.
        return this.lastTexture;
    }

    public void applyScaleMode(int imageWidth, int imageHeight, ScaleMode scaleMode) {
        Matrix.setIdentityM(this.transform, 0);
        switch(scaleMode) {
            case Stretch:
                // For a 640x480 surface and a 320x240 image, the matrix translates by -0.5 on each
                // axis and scales by 0.5 and -0.5. Content then fills the lower-left quarter of
                // clip space, the region glReadPixels reads from its (0,0) origin.
                Matrix.translateM(this.transform, 0, (float)(imageWidth - this.width) / 2.0F / (float)this.width * 2.0F, (float)(imageHeight - this.height) / 2.0F / (float)this.height * 2.0F, 0.0F);
                Matrix.scaleM(this.transform, 0, (float)imageWidth / (float)this.width, (float)imageHeight / (float)this.height * 1.0F * -1.0F, 1.0F);

                if(this.scissorEnabled) {
                    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
                    this.scissorEnabled = false;
                }
                break;
            case CutTL:
                // CutTL keeps one-to-one scale and applies only the Y flip.
                Matrix.scaleM(this.transform, 0, 1.0F, -1.0F, 1.0F);
                // The scissor is set only when the image fits inside the surface; otherwise the
                // scissor state is left as it was.
                if(imageWidth <= this.width && imageHeight <= this.height) {
                    GLES20.glScissor(0, 0, imageWidth, imageHeight);
                    GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                    this.scissorEnabled = true;
                }
                break;
        }

    }

    // Stores each marker byte in the lowest bit of every channel of two consecutive pixels.
    private void hideMarker(Bitmap bitmap) {
        int pixel;
        if (markerLength * 8 >= bitmap.getByteCount() * 4) {
            throw new IllegalArgumentException("Too large string for hiding");
        } else {
            int markerWidth = markerPixelCount > bitmap.getWidth()?bitmap.getWidth():markerPixelCount;
            // The region is min(markerPixelCount, width) columns by ceil(markerPixelCount / width)
            // rows, capped at the bitmap height. For example, if markerPixelCount were 50 and the
            // bitmap 20 wide, the region would be 20 by 3.
            int markerHeight = markerPixelCount / bitmap.getWidth();
            if(markerPixelCount % bitmap.getWidth() != 0) {
                ++markerHeight;
            }

            if(markerHeight > bitmap.getHeight()) {
                markerHeight = bitmap.getHeight();
            }

            int actualMarkerPixels = markerHeight * markerWidth;
            // getPixels lays out rows at a stride of the bitmap width, so the array must hold the
            // whole markerWidth × markerHeight region.
            if(actualMarkerPixels > markerPixelCount && this.pixelRow.length < actualMarkerPixels) {
                this.pixelRow = new int[actualMarkerPixels];
            }

            bitmap.getPixels(this.pixelRow, 0, bitmap.getWidth(), 0, 0, markerWidth, markerHeight);
            pixel = 0;

            for (int i = 0; i < markerLength; ++i) {
                this.pixelRow[pixel + 1] &= -16843010;
                // Byte i fills pixels 2i and 2i+1: its low four bits go to pixel 2i+1 and its high
                // four to pixel 2i, landing on bits 0, 8, 16 and 24 (blue, green, red, alpha). For
                // example, 0b10100110 sets green and red in pixel 2i+1, and green and alpha in
                // pixel 2i.
                this.pixelRow[pixel + 1] |= (MARKER_BYTES[i] >> 0 & 1) << 0;
                this.pixelRow[pixel + 1] |= (MARKER_BYTES[i] >> 1 & 1) << 8;
                this.pixelRow[pixel + 1] |= (MARKER_BYTES[i] >> 2 & 1) << 16;
                this.pixelRow[pixel + 1] |= (MARKER_BYTES[i] >> 3 & 1) << 24;
                this.pixelRow[pixel] &= -16843010;
                this.pixelRow[pixel] |= (MARKER_BYTES[i] >> 4 & 1) << 0;
                this.pixelRow[pixel] |= (MARKER_BYTES[i] >> 5 & 1) << 8;
                this.pixelRow[pixel] |= (MARKER_BYTES[i] >> 6 & 1) << 16;
                this.pixelRow[pixel] |= (MARKER_BYTES[i] >> 7 & 1) << 24;
                pixel += 2;
            }

            // The whole region is written back, but only the lowest channel bits of the first
            // markerPixelCount pixels differ from what was read.
            bitmap.setPixels(this.pixelRow, 0, bitmap.getWidth(), 0, 0, markerWidth, markerHeight);
        }
    }

    static
    {
        TAG = "com.velnenor.c.e.b";
        textureIndex = 2;
        MARKER_BYTES = "Generated by Acme GAW:1.0".getBytes(Charset.forName("US-ASCII"));
        markerLength = MARKER_BYTES.length;
        // Each marker byte needs two pixels, four bits per pixel.
        markerPixelCount = markerLength * 2;
    }

    /**
     * Stretch scales content into the read region. CutTL keeps one-to-one scale and clips with a
     * scissor.
     */
    public static enum ScaleMode {
        Stretch,
        CutTL
    }
}
