package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The FileImageFetcher will asynchronously load and scale pictures from files and display them in
 * an ImageView.
 * A UNIX filesystem path {@link String} and byte arrays are valid data types for this fetcher;
 * any other data is converted to a string and used as a path. UI components are updated
 * automatically when a bitmap has been processed.
 *
 */
public class FileImageFetcher extends ResizingImageFetcher {

    /**
     * The default requested size is 1024 px for both width and height.
     */
    private static int defaultSize = 1024;

    public FileImageFetcher(Context context) {
        super(context, defaultSize);
    }

    /**
     * Decodes a file into a bitmap through its {@link FileDescriptor} and rotates it as needed.
     *
     * @param filename The full path to the file on the file system
     * @return A bitmap if the identifier is valid otherwise null
     */
    private Bitmap decodeFile(String filename) {

        // Returns null when the file cannot be opened. The IOException is printed, not thrown.
        Bitmap bitmap = null;
        FileInputStream fis = null;
        FileDescriptor fd = null;

        try {
            fis = new FileInputStream(new File(filename));
            fd = fis.getFD();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (fd != null) {
            // The rotation is read from the path, separately from the decode through the
            // descriptor.
            bitmap = decodeSampledFileDescriptor(fd, reqWidth, reqHeight,
                    ImageOrientation.getRotation(filename));
        }

        // Closed only after decoding, because the descriptor belongs to this stream.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException ignored) {
            }
        }

        return bitmap;
    }

    /**
     * Decodes a file into a bitmap using a byte array
     *
     * @param data A byte array containing a valid bitmap
     * @return A bitmap if the identifier is valid otherwise null
     */
    private Bitmap decodeBytes(byte[] data) {

        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        return null;
    }

    @Override
    protected Bitmap processBitmap(Object data) {

        // Byte arrays are decoded at full size, with no sampling or rotation. Null data never gets
        // here through loadImage.
        if (data instanceof byte[]) {
            //Handle byte array
            return decodeBytes((byte[]) data);
        } else {

            //Handle anything else as a file path
            return decodeFile(String.valueOf(data));
        }
    }

}
