package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;

/**
 * Shows an indeterminate "connecting" style dialog. build() must be called before the dialog is
 * created, since onCreateDialog reads the string id it stores.
 */
public class ConnectingDialogFragment extends SonyDialogBase {

    private static final String KEY_STRING_ID = "string_id_to_show";

    private int mStringIdToShow;
    /**
     * Per instance, so the build() call on this instance decides what the back key does in it.
     */
    private DialogInterface.OnCancelListener mCancelListener = null;

    /**
     * Constructor to create a dialog fragment.
     */
    public ConnectingDialogFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_STRING_ID, mStringIdToShow);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mStringIdToShow = savedInstanceState.getInt(KEY_STRING_ID, mStringIdToShow);
        }
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.progress_dialog, null);
        TextView progressText = (TextView) view.findViewById(R.id.dialog_progress_text);
        // mStringIdToShow is set by build() or restored from the saved state.
        progressText.setText(mStringIdToShow);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
        .setView(view)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean stopClickPropagation = false;
                // The back key is consumed here. It goes to the registered listener if there is
                // one; otherwise the dialog cancels itself.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (null != mCancelListener) {
                            mCancelListener.onCancel(dialog);
                        } else {
                            dialog.cancel();
                        }
                    }
                    stopClickPropagation = true;
                }
                return stopClickPropagation;
            }
        }).create();
        // Outside touches are ignored, so the back key is the only way to leave from the dialog
        // itself.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * To build a ConnectingDialogFragment.
     * @param activity The activity associated with the dialog.
     * @param cancelListener The listener to implement if back pressed is wanted.
     * @return The built ConnectingDialogFragment.
     */
    public ConnectingDialogFragment build(Activity activity, DialogInterface.OnCancelListener cancelListener) {
        return build(activity, cancelListener, R.string.connecting);
    }

    /**
     * To build a ConnectingDialogFragment.
     * @param activity The activity associated with the dialog.
     * @param cancelListener The listener to implement if back pressed is wanted.
     * @param stringId The string which should be shown in the dialog.
     * @return The built ConnectingDialogFragment.
     */
    public ConnectingDialogFragment build(Activity activity, DialogInterface.OnCancelListener cancelListener,
            int stringId) {
        mStringIdToShow = stringId;
        view = activity.getLayoutInflater().inflate(R.layout.progress_dialog, null);
        mCancelListener = cancelListener;
        return this;
    }
}
