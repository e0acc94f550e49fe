/*
 * Robolectric tests that render a 96 by 96 badge through RenderTarget in NATIVE graphics mode,
 * which draws real pixels for the checks to read. Each test sets up a target, takes its ARTISTIC
 * layer, attaches a Renderer and gives it initials built from a contact name. The first test
 * checks the initials, an opaque corner and at least one near-white pixel. The second renders
 * twice and compares the two frames.
 */
package com.velnenor.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.velnenor.avatar.RenderTarget;
import com.velnenor.avatar.render.Renderer;
import com.velnenor.initials.Initials;
import com.velnenor.initials.InitialsBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A contact badge for the finish screen: the contact's initials drawn over a coloured background,
 * set up the way the app's avatar provider does it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactBadgeTest {

    @Test
    public void drawsInitialsOverBackground() {
        RenderTarget target = new RenderTarget();
        target.setup(RuntimeEnvironment.getApplication(), 8, 8, 8, 8, 0, 0, 96, 96);
        ArtisticLayer letters = (ArtisticLayer) target.getLayer(LayerType.ARTISTIC);
        // Only this test passes the BACKGROUND layer to the letters layer before rendering.
        letters.draw(target.getLayer(LayerType.BACKGROUND));
        target.setRenderer(new Renderer(RuntimeEnvironment.getApplication()));
        InitialsBuffer initials = Initials.fromContact("Anna Smith", null, null);
        // "Anna Smith" is expected to give 'A' then 'S'.
        assertEquals('A', initials.characters[0]);
        assertEquals('S', initials.characters[1]);
        Bitmap badge = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);

        letters.drawInitials(initials);
        target.render(badge);

        // Pixel (1, 1) sits in the corner, clear of the letters, so alpha 255 there shows the
        // background fully covers the bitmap.
        int corner = badge.getPixel(1, 1);
        assertEquals(255, Color.alpha(corner));
        boolean letterPixel = false;
        // The scan stops at the first pixel whose red, green and blue all exceed 230, which is
        // close to white.
        for (int x = 0; x < 96 && !letterPixel; x++) {
            for (int y = 0; y < 96 && !letterPixel; y++) {
                letterPixel = Color.red(badge.getPixel(x, y)) > 230 && Color.blue(badge.getPixel(x, y)) > 230
                        && Color.green(badge.getPixel(x, y)) > 230;
            }
        }
        // Fails when no near-white pixel was found anywhere in the bitmap.
        assertNotEquals("white letters drawn", false, letterPixel);
    }

    @Test
    public void drawsTheSameBadgeOnEveryFrame() {
        RenderTarget target = new RenderTarget();
        target.setup(RuntimeEnvironment.getApplication(), 8, 8, 8, 8, 0, 0, 96, 96);
        ArtisticLayer letters = (ArtisticLayer) target.getLayer(LayerType.ARTISTIC);
        target.setRenderer(new Renderer(RuntimeEnvironment.getApplication()));
        // The initials are set once, before both renders, so the two frames draw the same state.
        letters.drawInitials(Initials.fromContact("Anna Smith", null, null));
        Bitmap first = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);

        target.render(first);
        target.render(second);

        // sameAs compares size, config and every pixel, so any difference between the two renders
        // fails the test.
        assertTrue("letters stay in place", first.sameAs(second));
    }
}
