/*
 * Tests two behaviours of SpaceSizeAndTime. On a 100dp-wide screen the free-space text moves to
 * its second field, and layout settles within a bounded number of passes. Once its activity is
 * destroyed, the view no longer reacts to items added to the application's content store. Native
 * graphics mode is used so views are measured with real graphics code.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentType2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpaceSizeAndTimeTest {

    @Test
    @Config(qualifiers = "w100dp")
    public void onANarrowScreenTheFreeSpaceMovesToItsSecondLineOnceAndTheLayoutSettles() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpaceSizeAndTime view = new SpaceSizeAndTime(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(view);
        // A one-element array lets the listener lambda increase the count, since a captured local
        // must be effectively final.
        int[] layouts = {0};
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> layouts[0]++);

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, stopping when the looper is idle or after 100
        // tasks, so a view that keeps requesting layout cannot hang the test.
        for (int task = 0; task < 100 && !looper.isIdle(); task++) {
            looper.runOneTask();
        }

        assertEquals(View.GONE, view.findViewById(R.id.available_space).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.available_space_2).getVisibility());
        // Fewer than 10 layout passes means the move between the two fields settled instead of
        // flipping back and forth.
        assertTrue("layout passes: " + layouts[0], layouts[0] < 10);
    }

    @Test
    public void theViewOfAClosedScreenNoLongerFollowsTheSelection() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        SpaceSizeAndTime view = new SpaceSizeAndTime(screen.get(), Robolectric.buildAttributeSet().build());
        screen.get().setContentView(view);
        // The screen is destroyed before anything changes in the store, so any later update must
        // not reach the view.
        screen.destroy();

        ContentItem contacts = new ContentItem(ContentType2.CONTACTS);
        contacts.setEnabled(true);
        ((TransferApplication) RuntimeEnvironment.getApplication()).getContentStore()
                .addItem(ContentObservers.ContentEvent.TRANSFER, contacts);
        // An enabled item is added for TRANSFER, yet the view still reports nothing selected.
        assertFalse(view.hasItemsSelected());
    }
}
