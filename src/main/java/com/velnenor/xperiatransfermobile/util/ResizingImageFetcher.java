package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileDescriptor;

/**
 * This class wraps up completing some arbitrary long running work when loading a bitmap to an
 * ImageView. It can be used to decode resources in a specific size, useful for assisting memory
 * usage and saving cache size.
 *
 */
public class ResizingImageFetcher extends ImageFetcher {
    /**
     * The target size in pixels, used to choose the sample size. setSize always assigns both
     * fields together.
     */
    protected int reqWidth;
    protected int reqHeight;

    /**
     * Creates the fetcher with a square requested size.
     *
     * @param context Application context used to get resources
     * @param size Requested width and height
     */
    public ResizingImageFetcher(Context context, int size) {
        super(context);

        setSize(size);
    }

    public void setSize(int reqWidth, int reqHeight) {
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    public void setSize(int size) {
        setSize(size, size);
    }

    /**
     * Decodes a Resource Id into a bitmap. This method is expensive and should be called in an
     * background worker thread.
     * @param resId Resource Id for the drawable to decode
     * @return The decoded bitmap
     */
    private Bitmap decodeResourceId(int resId) {
        return decodeSampledResource(resources, resId, reqWidth, reqHeight);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // data must be a resource id or its string form. Anything else makes parseInt throw
        // NumberFormatException.
        return decodeResourceId(Integer.parseInt(String.valueOf(data)));
    }

    public static Bitmap decodeSampledResource(Resources resources, int resId, int reqWidth,
                                               int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // The first pass reads only the dimensions and allocates no pixels, so the sample size is
        // known before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    public static Bitmap decodeSampledFileDescriptor(FileDescriptor fileDescriptor,
                                                     int reqWidth, int reqHeight, int angle) {

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // Same two-pass decode as for resources, followed by rotation.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        return rotateBitmap(bitmap, angle);
    }

    /**
     * Example: a 4000x3000 image with a 1024x1024 request. The power-of-two loop gives 2. Then
     * 3,000,000 sampled pixels against a cap of 2,097,152 doubles it once more, giving 4. If bounds decoding
     * failed, the dimensions are -1 and 1 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Find the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into the memory of the GPU, so we
            // should be more aggressive with sample down the image (=larger
            // inSampleSize).

            long totalPixels = width * height / (inSampleSize * inSampleSize);

            // Anything more than 2x the requested pixels we'll sample down further
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels > totalReqPixelsCap) {
                totalPixels /= 4;
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns the input unchanged when angle is 0 or the bitmap is null. Otherwise it returns a
     * new rotated bitmap and leaves the original untouched.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {

        if (angle != 0 && bitmap != null) {
            final Matrix matrix = new Matrix();
            matrix.postRotate(angle);

            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }
}
