/*
 * Builds the dialog that confirms cancelling an extraction, with a fixed title, a two-part body
 * and Yes/No buttons. The negative listener is kept so that, once the dialog exists, the Back key
 * can call it in place of dismissing. Outside touches are turned off.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velnenor.xperiatransfermobile.R;

/**
 * Implementation of Cancel extracting dialog
 */
public class CancelExtractionDialog extends SonyDialogBase {

    /**
     * The same listener given to the No button; the Back key handler reads it and copes with null.
     */
    OnClickListener mNegativeClickListener;

    public CancelExtractionDialog build(Activity context, OnClickListener positiveClickListener,
                                        OnClickListener negativeClickListener) {
        initView(context);
        setTitle(R.string.xt_extract_alert_cancel_warning_title);
        // The two body strings are joined with a blank line between them into a single text block.
        setText(context.getString(R.string.xt_extract_alert_cancel_warning_body) + "\n\n" +
                context.getString(R.string.xt_extract_alert_cancel_warning_body_2));
        setPositiveButton(R.string.yes_button,
                positiveClickListener);
        setNegativeButton(R.string.no_button,
                negativeClickListener);
        // Must be assigned here, because onCreateDialog runs later and reads the field.
        mNegativeClickListener = negativeClickListener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back key acts as the negative button, or cancels if there is none.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Reacts to key-up only and consumes it. The listener gets KEYCODE_BACK as which,
                // not a button constant.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (mNegativeClickListener != null) {
                        mNegativeClickListener.onClick(dialog, keyCode);
                    } else {
                        dialog.cancel();
                    }
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }
}
