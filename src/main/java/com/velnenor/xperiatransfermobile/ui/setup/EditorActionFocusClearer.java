package com.velnenor.xperiatransfermobile.ui.setup;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * OnEditorActionListener for {@link WifiPairActivity} that defocuses the text input when action
 * is done.
 */
class EditorActionFocusClearer implements TextView.OnEditorActionListener {

    final WifiPairActivity activity;

    /**
     * Constructs the EditorActionFocusClearer instance.
     * @param activity Reference to {@code WifiPairActivity}.
     */
    EditorActionFocusClearer(WifiPairActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Clears focus on the activity's inputField rather than on v.
            activity.inputField.clearFocus();
        }
        // Returning false leaves the action unconsumed, so the default Done handling of the text
        // view still runs.
        return false;
    }
}
