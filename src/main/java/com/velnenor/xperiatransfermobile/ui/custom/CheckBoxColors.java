package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.v4.widget.CompoundButtonCompat;
import android.widget.CheckBox;

import com.velnenor.xperiatransfermobile.R;

/**
 * This class allows tint the states check box.
 */
public class CheckBoxColors {

    /**
     * Alters the colors of the checkboxes according the given theme.
     *
     * @param context The given Context.
     * @param boxToTint The CheckBox to tint.
     * @param isSenderTheme Whether the sender theme colors are used.
     */
    public static void tintCheckBox(Context context, CheckBox boxToTint, boolean isSenderTheme) {
        // ColorStateList picks the first matching state set, so order matters: a checked box gets
        // the checked color even when disabled.
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_checked}, // For the checked state
                new int[] {android.R.attr.state_enabled}, // For the enabled state
                new int[] {-android.R.attr.state_enabled} // For the disabled state
        };

        Resources resources = context.getResources();
        // Colors pair with states by index, so both arrays must keep the same length and order.
        int[] colors = new int[] {
                isSenderTheme ? resources.getColor(R.color.sender_main_color)
                        : resources.getColor(R.color.receiver_main_color), // The checked color
                resources.getColor(R.color.checkbox_unselected_color), // The normal color
                resources.getColor(R.color.disable_grey) // the disable color
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        // The compat helper applies the tint on platform versions that lack CompoundButton tint
        // support.
        CompoundButtonCompat.setButtonTintList(boxToTint, colorStateList);
    }

}
