package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * This class wraps up completing some arbitrary long running work when loading a
 * bitmap to an ImageView. It runs the worker task in a background thread.
 * To activate, extend this class and implement {@link #processBitmap}.
 *
 */
public abstract class ImageFetcher {
    private Bitmap loadingBitmap;
    private boolean fadeIn = true;
    private boolean exitTasksEarly = false;
    protected boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();

    protected Resources resources;

    /**
     * Creates the fetcher using the resources of the given context.
     */
    protected ImageFetcher(Context context) {
        resources = context.getResources();
    }

    /**
     * Null data is ignored, but view must not be null. The placeholder drawable holds the task,
     * which is how later calls find and cancel it.
     */
    public void loadImage(Object data, ImageView view) {
        if (data == null) {
            return;
        }

        if (cancelPotentialWork(data, view)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(data, view);
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(resources, loadingBitmap, task);
            // Attached before the task starts, so getAttachedImageView in the background already
            // sees this task.
            view.setImageDrawable(asyncDrawable);

            // The thread pool lets several images load in parallel instead of one after another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns true if the current work has been canceled or if there was no work in
     * progress on this image view.
     * Returns false if the work in progress deals with the same data. The work is
     * not stopped in that case.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || !bitmapData.equals(data)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
                TransferLogger.debug("cancelPotentialWork - cancelled work");
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active work task (if any) associated with this imageView.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getWorkerTask();
            }
        }

        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
        private Object data;
        /**
         * A weak reference, so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(Object data, ImageView imageView) {
            this.data = data;
            imageViewReference = new WeakReference<>(imageView);
        }

        /**
         * Background processing.
         */
        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            TransferLogger.debug("doInBackground - starting work");

            // Wait here if work is paused and the task is not cancelled
            synchronized (pauseWorkLock) {
                // A loop rather than a single wait, so every wakeup, including an interrupt,
                // rechecks both conditions.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            Bitmap bitmap = null;

            // Process the image only if the task is still attached and not cancelled
            if (!isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                bitmap = processBitmap(data);
            }

            BitmapDrawable drawable = null;
            if (bitmap != null) {
                drawable = new BitmapDrawable(resources, bitmap);
            }

            return drawable;
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(BitmapDrawable value) {
            BitmapDrawable bitmapDrawable = value;
            // If cancel was called on this task or the "exit early" flag is set then we're done
            if (isCancelled() || exitTasksEarly) {
                bitmapDrawable = null;
            }

            // Rechecks the binding on the UI thread. Otherwise an older, slower task could
            // overwrite a newer image.
            final ImageView imageView = getAttachedImageView();
            if (bitmapDrawable != null && imageView != null) {
                TransferLogger.debug("onPostExecute - setting bitmap");
                setImageWithFade(imageView, bitmapDrawable);
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable value) {
            super.onCancelled(value);
            synchronized (pauseWorkLock) {
                // Wakes every waiting task. Each one rechecks pauseWork and its own cancellation.
                pauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work is in progress.
     * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
     * required, and makes sure that only the last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * A weak reference, so the drawable does not keep a finished task alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    private void setImageWithFade(ImageView imageView, Drawable drawable) {
        if (fadeIn) {
            // Fades in from transparent over 200 ms, with the loading bitmap as the background
            // behind it.
            final TransitionDrawable td =
                    new TransitionDrawable(new Drawable[] {
                            new ColorDrawable(Color.TRANSPARENT),
                            drawable
                    });

            // Set background to loading bitmap
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imageView.setBackground(
                        new BitmapDrawable(resources, loadingBitmap));
            } else {
                imageView.setBackgroundDrawable(
                        new BitmapDrawable(resources, loadingBitmap));
            }

            imageView.setImageDrawable(td);
            td.startTransition(200);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Subclasses should override this to define any processing work that must happen to produce the
     * final bitmap. This will be executed in a background thread and be long running.
     * @param data The data to process
     * @return The processed bitmap
     */
    protected abstract Bitmap processBitmap(Object data);
}
