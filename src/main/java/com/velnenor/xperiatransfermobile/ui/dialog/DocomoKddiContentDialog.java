/*
 * Builds an OK/Cancel dialog whose body is a list of string resources. build only stores the list;
 * onCreateDialog resolves each id and sets the joined text. The Back key calls the negative
 * listener, and outside touches are ignored.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.List;

/**
 * Dialog for K/D content transfer
 */
public class DocomoKddiContentDialog extends SonyDialogBase {
    /**
     * Read by the Back key handler without a null check, so build must receive a non-null negative
     * listener.
     */
    OnClickListener mNegativeClickListener;
    /**
     * Set by build and read in onCreateDialog, so build has to run before the dialog is created.
     */
    private List<Integer> mTextResIds;

    public DocomoKddiContentDialog build(Activity context, int title, List<Integer> resIdList,
                                         OnClickListener positiveClickListener,
                                         OnClickListener negativeClickListener) {
        initView(context);
        setTitle(title);
        // Only stored here; the text is set later from these ids.
        mTextResIds = resIdList;
        setPositiveButton(android.R.string.ok, positiveClickListener);
        setNegativeButton(android.R.string.cancel, negativeClickListener);
        mNegativeClickListener = negativeClickListener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back key acts as the negative button.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    // The listener receives KEYCODE_BACK as which, and the key-up event is
                    // consumed.
                    mNegativeClickListener.onClick(dialog, keyCode);
                    return true;
                }
                return false;
            }
        });
        StringBuilder contentBuilder = new StringBuilder();
        // Each string is followed by a blank line. For example, ids for "A" and "B" give
        // "A\n\nB\n\n", trailing break included; an empty list gives empty text.
        for (Integer resId : mTextResIds) {
            contentBuilder.append(getString(resId));
            contentBuilder.append("\n\n");
        }
        setText(contentBuilder.toString());
        return dialog;
    }
}
