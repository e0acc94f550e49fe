/*
 * Stand-in for the maker's contact-avatar library's TextureBuffer (absent; called members only):
 * the size of the texture a layer draws into, and the number of stock images the library has
 * (the stand-in draws each as a plain shape).
 */
package com.velnenor.avatar.render;

public class TextureBuffer {

    private static final int IMAGE_COUNT = 8;

    int width;
    int height;

    public static int getImageCount() {
        return IMAGE_COUNT;
    }

    public void init(Object handle, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void release() {
        width = 0;
        height = 0;
    }
}
