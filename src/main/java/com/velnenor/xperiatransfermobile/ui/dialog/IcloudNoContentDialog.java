/*
 * No content found dialog with a fixed title and text. The caller's OK listener decides what the
 * tap does, and configure returns the dialog for chaining.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;

public class IcloudNoContentDialog
        extends DialogBase {

    public IcloudNoContentDialog configure(Activity activity, android.content.DialogInterface.OnClickListener okListener) {
        inflateContent(activity);
        setTitleRes(R.string.icloud_no_content_found_title);
        setTextRes(R.string.icloud_no_content_found_text);
        setPositiveButton(R.string.ok_button, okListener);
        return this;
    }
}
