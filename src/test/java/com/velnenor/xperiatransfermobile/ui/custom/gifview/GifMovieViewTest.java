package com.velnenor.xperiatransfermobile.ui.custom.gifview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GifMovieViewTest {

    @Test
    public void aViewLaidOutBeforeItsMovieIsLoadedIsLaidOutWithoutFailing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GifMovieView view = new GifMovieView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.getHeight() > 0);
    }
}
