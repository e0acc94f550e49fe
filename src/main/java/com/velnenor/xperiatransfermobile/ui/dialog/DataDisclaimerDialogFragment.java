/*
 * Builds a non-cancelable dialog that asks the user to allow or deny data traffic. Each button
 * first stores the user's choice through XTPreferences, then forwards the click to a single caller
 * listener. Because of that order, the listener can read the stored value.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

/**
 * Dialog in charge of allowing/disallowing Data on CTA Devices.
 */
public class DataDisclaimerDialogFragment extends SonyDialogBase {

    /**
     * The context and listener are final because the anonymous button handlers capture them; the
     * listener must be non-null.
     */
    public DataDisclaimerDialogFragment build(final Activity context,
                                              final DialogInterface.OnClickListener listener) {
        initView(context);
        setTitle(R.string.dont_change_settings_dialog_title);
        setText(R.string.idd_disclaimer_checkbox_traffic_cost_text);
        setCancelable(false);
        setPositiveButton(R.string.allow_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The preference is written before the listener runs, so code in the listener sees
                // the new choice.
                XTPreferences.setHasCtaDataDisclaimerBeenAllowed(context, true);
                // The which value is forwarded unchanged, so the listener has to tell Allow from
                // Deny by that value.
                listener.onClick(dialog, which);
            }
        });
        setNegativeButton(R.string.deny_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deny stores false; the shared listener then runs just as it does for Allow.
                XTPreferences.setHasCtaDataDisclaimerBeenAllowed(context, false);
                listener.onClick(dialog, which);
            }
        });
        return this;
    }
}
