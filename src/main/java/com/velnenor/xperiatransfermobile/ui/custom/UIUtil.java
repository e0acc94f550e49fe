package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.v4.widget.CompoundButtonCompat;
import android.widget.CheckBox;

import com.velnenor.xperiatransfermobile.R;

/**
 * Helpers for styling views shared by the sender and receiver screens.
 */
public class UIUtil {

    /**
     * Set the checkbox tint colors for the checked, enabled and disabled states.
     * @param context    the context
     * @param checkBox   the check box.
     * @param isSender   true if the device is sender, false if it is receiver.
     */
    public static void setCheckboxColor(Context context, CheckBox checkBox, boolean isSender) {

        // ColorStateList uses the first matching entry, so the checked color wins even for a
        // disabled checked box. The order of entries matters.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] { android.R.attr.state_enabled },
                new int[] { -android.R.attr.state_enabled }
        };

        Resources resources = context.getResources();

        int[] colors = new int[] {
                isSender ? resources.getColor(R.color.sender_main_color) : resources.getColor(R.color.receiver_main_color),
                resources.getColor(R.color.checkbox_unselected_color),
                resources.getColor(R.color.disable_grey)
        };

        // The states and colors arrays must stay index-aligned, because each color applies to the
        // state at the same position.
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
    }
}
