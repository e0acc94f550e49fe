/*
 * Checks FooterButton's text. By default it has white text and a typeface other than the default.
 * After setInverted(false) the text takes the receiver colour, after setSender(true) the sender
 * colour, and once the button is disabled the disabled colour overrides the side colour.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Typeface;

import com.velnenor.xperiatransfermobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FooterButtonTest {

    /**
     * Each call builds a new activity and a button with an empty attribute set, so every test
     * starts from the button's own defaults.
     */
    private FooterButton inflate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new FooterButton(activity, Robolectric.buildAttributeSet().build());
    }

    @Test
    public void invertedReceiverButtonHasWhiteTextInTheRobotoMediumFace() {
        FooterButton button = inflate();
        assertEquals(button.getResources().getColor(android.R.color.white), button.getCurrentTextColor());
        // Only checks that the face differs from Typeface.DEFAULT, not which face is used.
        assertNotEquals(Typeface.DEFAULT, button.getTypeface());
    }

    @Test
    public void colouredTextFollowsTheSideAndDisabledGreysOut() {
        FooterButton button = inflate();
        button.setInverted(false);
        assertEquals(button.getResources().getColor(R.color.receiver_main_color), button.getCurrentTextColor());
        button.setSender(true);
        assertEquals(button.getResources().getColor(R.color.sender_main_color), button.getCurrentTextColor());
        // The button is disabled after the sender side is chosen, and the disabled colour still
        // wins.
        button.setEnabled(false);
        assertEquals(button.getResources().getColor(R.color.disabled_text), button.getCurrentTextColor());
    }
}
