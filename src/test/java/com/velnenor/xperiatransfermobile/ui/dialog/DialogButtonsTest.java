/*
 * Shows several dialog fragments on a plain activity and checks their text and buttons.
 * ConfirmDialog must call only the chosen listener and then close. WrongDateDialog's buttons
 * either open date settings or open nothing, and BatteryLowDialog must name the required level.
 * NoConnectionOptionsDialogFragment must show its strings, ProgressDialog2 must lock once in
 * progress, NoContentDialog must run OK once on back, and NoSdCardDialog must close on OK. The
 * show helper commits and idles so each dialog's views exist before they are read.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DialogButtonsTest {

    /**
     * A fresh activity from setUp hosts the dialogs of each test.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Shows the dialog, runs the pending fragment transaction and idles the main looper so the
     * dialog is created and laid out. The root view is found through the title view, so every
     * dialog shown this way must have that title id in its layout.
     */
    private View show(DialogFragment dialog) {
        dialog.show(activity.getFragmentManager(), "dialog");
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return dialog.getDialog().findViewById(R.id.sony_dialog_title).getRootView();
    }

    private String text(View root, int id) {
        // Casts to TextView, so the id must name a text view; buttons also qualify, since Button
        // extends TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void confirmDialogRunsTheChosenListenerAndCloses() {
        final int[] clicked = {0, 0};
        // Any two string ids do for the text arguments here; the button labels come from the
        // platform's yes and no strings, as asserted below.
        ConfirmDialog dialog = new ConfirmDialog().buildConfirmDialog(activity,
                R.string.menu_about, R.string.menu_help,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Each listener records the which value it receives; a 0 left in place
                        // means that listener was never called.
                        clicked[0] = which;
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        clicked[1] = which;
                    }
                });
        View root = show(dialog);
        assertEquals(activity.getString(android.R.string.yes), text(root, R.id.sony_dialog_positive_button));
        assertEquals(activity.getString(android.R.string.no), text(root, R.id.sony_dialog_negative_button));

        root.findViewById(R.id.sony_dialog_negative_button).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, clicked[0]);
        // Only the negative listener ran, and it received BUTTON_NEGATIVE.
        assertEquals(DialogInterface.BUTTON_NEGATIVE, clicked[1]);
        // isAdded is false once the click has dismissed the fragment.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void wrongDateDialogOpensDateSettings() {
        View root = show(new WrongDateDialog().configure(activity));
        root.findViewById(R.id.sony_dialog_positive_button).performClick();

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        // The action is compared as a literal string, the value of the platform's date settings
        // action.
        assertEquals("android.settings.DATE_SETTINGS", started.getAction());
    }

    @Test
    public void wrongDateDialogCancelOpensNothing() {
        View root = show(new WrongDateDialog().configure(activity));
        root.findViewById(R.id.sony_dialog_negative_button).performClick();

        // null means cancelling started no activity at all.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void batteryLowDialogNamesTheRequiredLevel() {
        View root = show(new BatteryLowDialog().configure(activity));
        // Only checks that the text contains the figure 25%.
        assertTrue(text(root, R.id.sony_dialog_text).contains("25%"));
    }

    @Test
    public void noConnectionOptionsDialogReadsItsPinnedStrings() {
        View root = show(new NoConnectionOptionsDialogFragment().buildDialog(activity));
        assertEquals(activity.getString(R.string.no_connection_options_title), text(root, R.id.sony_dialog_title));
        // The body is a format string filled with the medium string.
        assertEquals(activity.getString(R.string.no_connection_options_body,
                activity.getString(R.string.no_connection_options_medium)), text(root, R.id.sony_dialog_text));
    }

    @Test
    public void progressDialogInProgressCannotBeAnsweredOrCancelled() {
        ProgressDialog2 dialog = new ProgressDialog2().buildProgressDialog(activity,
                R.string.menu_about, R.string.menu_help, null, null);
        View root = show(dialog);
        // The progress bar stays hidden until showProgressState is called.
        assertEquals(View.GONE, root.findViewById(R.id.progress_bar).getVisibility());

        dialog.showProgressState();

        assertEquals(View.VISIBLE, root.findViewById(R.id.progress_bar).getVisibility());
        // Once in progress, the dialog cannot be cancelled and both buttons are disabled.
        assertFalse(dialog.isCancelable());
        assertFalse(root.findViewById(R.id.sony_dialog_positive_button).isEnabled());
        assertFalse(root.findViewById(R.id.sony_dialog_negative_button).isEnabled());
    }

    @Test
    public void noContentDialogBackRunsOkOnce() {
        final int[] clicked = {0};
        NoContentDialog dialog = new NoContentDialog().configure(activity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        clicked[0]++;
                    }
                });
        show(dialog);
        // A back press is sent as key down followed by key up; a count of 1 shows the pair runs OK
        // once, not once per event.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, clicked[0]);
    }

    @Test
    public void noSdCardDialogOkClosesIt() {
        NoSdCardDialog dialog = new NoSdCardDialog().configure(activity);
        View root = show(dialog);
        // The image area of this dialog is visible.
        assertEquals(View.VISIBLE, root.findViewById(R.id.sony_dialog_image).getVisibility());
        root.findViewById(R.id.sony_dialog_positive_button).performClick();
        ShadowLooper.idleMainLooper();
        // A click on OK dismisses the fragment.
        assertFalse(dialog.isAdded());
    }
}
