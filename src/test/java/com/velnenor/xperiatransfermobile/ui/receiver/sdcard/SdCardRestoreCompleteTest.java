/*
 * Drives the restore-complete screen under Robolectric. Pressing the footer button must make a
 * ProgressDialog2 the current dialog. Pressing that dialog's negative button must then finish the
 * activity.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.sdcard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * After an SD-card restore the user keeps or deletes the backup before leaving.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SdCardRestoreCompleteTest {

    @Test
    public void keepingTheBackupLeavesTheScreen() {
        SdCardRestoreCompleteActivity complete = Robolectric
                .buildActivity(SdCardRestoreCompleteActivity.class).setup().get();
        complete.findViewById(R.id.footer_button).performClick();
        // Runs whatever the click queued on the main looper, so the dialog it raises is current
        // before the type check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(complete.getCurrentDialog() instanceof ProgressDialog2);

        // The negative button is looked up in the dialog's own view tree, because findViewById on
        // the activity does not search dialog windows.
        complete.getCurrentDialog().getDialog().findViewById(R.id.sony_dialog_negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Drained again so the button's handler has run before isFinishing is read.
        assertTrue(complete.isFinishing());
    }
}
