package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.view.View;
import android.widget.EditText;

/**
 * Make sure that when long click happens if the field is not empty we give
 * the user a chance to copy and paste from the field, if not we discard the
 * context menu.
 */
class EmptyInputLongClickListener implements View.OnLongClickListener {

    final ICloudSignInActivity activity;

    /**
     * @param activity The activity this listener is attached to.
     */
    EmptyInputLongClickListener(ICloudSignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        // An empty input consumes the long click and shows no context menu. Otherwise the default
        // copy/paste menu appears. v must be an EditText.
        return (((EditText) v).getText().length() == 0);
    }
}
