/*
 * Open source notice dialog with a title, a body and an OK button wired to
 * OpenSourceCloseListener; configure returns the dialog for chaining.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;

public class OpenSourceDialog extends DialogBase {

    public OpenSourceDialog configure(Activity activity) {
        inflateContent(activity);
        setTitleRes(R.string.label_open_source_label);
        setTextRes(R.string.open_source_body_text);
        setPositiveButton(android.R.string.ok, new OpenSourceCloseListener(this));
        return this;
    }
}
