/*
 * Checks that the direct and cloud cards on the transfer-method screen each open their next screen
 * and store their method code in AppPreferences.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TransferMethodActivityTest {

    /**
     * Clicks the card's inner button_layout, then drains the main looper so anything the click
     * posted has run before the caller reads intents.
     */
    private static void choose(TransferMethodActivity activity, int option) {
        activity.findViewById(option).findViewById(R.id.button_layout).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachMethodOpensItsScreen() {
        TransferMethodActivity activity = Robolectric.buildActivity(TransferMethodActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(activity);
        // Empties the started-activity queue, so the checks below see only intents from the two
        // choices.
        while (shadow.getNextStartedActivity() != null) {
            // drop what the screen opened by itself
        }

        choose(activity, R.id.transfer_method_direct);
        // Direct is started for a result with request code 1000 and stores 1. Cloud is a plain
        // start and stores 2.
        ShadowActivity.IntentForResult direct = shadow.getNextStartedActivityForResult();
        assertEquals(SenderReceiverActivity.class.getName(), direct.intent.getComponent().getClassName());
        assertEquals(1000, direct.requestCode);
        assertEquals(1, AppPreferences.getTransferMethod(activity));

        choose(activity, R.id.transfer_method_cloud);
        Intent cloud = shadow.getNextStartedActivity();
        assertEquals(CloudInstructionActivity.class.getName(), cloud.getComponent().getClassName());
        assertEquals(2, AppPreferences.getTransferMethod(activity));
    }
}
