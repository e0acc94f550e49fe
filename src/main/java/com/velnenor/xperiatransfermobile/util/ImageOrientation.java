/*
 * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees; mirrored orientations, a missing tag
 * and an unreadable file all give 0.
 */
package com.velnenor.xperiatransfermobile.util;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads the EXIF orientation of an image file as a rotation in degrees.
 */
public class ImageOrientation {

    public static int getRotation(String path) {
        try {
            // ORIENTATION_NORMAL is the default for a missing tag, which then falls through to 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
