package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.view.View;
import android.widget.EditText;

/**
 * Make sure that when long click happens if the field is not empty we give
 * the user a chance to copy and paste from the field, if not we discard the
 * context menu.
 */
class EmptyFieldLongClickListener implements View.OnLongClickListener {

    final ICloudSignInActivity activity;

    /**
     * @param activity The activity this listener is attached to.
     */
    EmptyFieldLongClickListener(ICloudSignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long click, so an empty field gets no copy/paste menu. Text
        // present returns false. v must be an EditText.
        return (((EditText) v).getText().length() == 0);
    }
}
