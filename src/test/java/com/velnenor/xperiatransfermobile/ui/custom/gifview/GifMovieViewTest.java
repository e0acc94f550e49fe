/*
 * Checks that GifMovieView can be laid out before any movie is loaded and that it can draw a still
 * gif. StillGif is a Robolectric shadow of Movie used only by the second test. Its decodeStream
 * returns a Movie built by reflection whatever the stream holds, and its duration reports 0.
 */
package com.velnenor.xperiatransfermobile.ui.custom.gifview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GifMovieViewTest {

    /** The platform's gif decoder is not here: any asset decodes as a still gif, of duration 0. */
    @Implements(Movie.class)
    public static class StillGif {
        @Implementation
        protected static Movie decodeStream(InputStream in) {
            // Any stream, whatever its bytes, yields a Movie created through reflection from the
            // long 1, so the view always receives a non-null movie.
            return ReflectionHelpers.callConstructor(Movie.class,
                    ReflectionHelpers.ClassParameter.from(long.class, 1L));
        }

        @Implementation
        protected int duration() {
            return 0;
        }
    }

    @Test
    public void aViewLaidOutBeforeItsMovieIsLoadedIsLaidOutWithoutFailing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GifMovieView view = new GifMovieView(activity);
        activity.setContentView(view);
        // Idling the main looper runs the pending layout; a positive height shows the view
        // measured itself with no movie.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.getHeight() > 0);
    }

    @Test
    @Config(shadows = StillGif.class)
    public void aStillGifIsDrawnWithoutFailing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GifMovieView view = new GifMovieView(activity);
        activity.setContentView(view);
        // The path names a font asset, not a gif; under the shadow any stream decodes to the same
        // still movie, so only the existence of the asset matters.
        view.load("fonts/Roboto-Medium.ttf");
        shadowOf(Looper.getMainLooper()).idle();
        // Draws onto a 10x10 bitmap; the test passes as long as drawing throws nothing.
        view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }
}
