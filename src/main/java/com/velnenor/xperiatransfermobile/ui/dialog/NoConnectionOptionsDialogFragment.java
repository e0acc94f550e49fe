package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;

public class NoConnectionOptionsDialogFragment
    extends SonyDialogBase
{
    public NoConnectionOptionsDialogFragment buildDialog(Activity parent)
    {
        initialize(parent);
        // The message resource is a format string filled with a second string resource as its
        // argument.
        String text = String.format(parent.getResources().getString(2131165357), new Object[] { parent.getResources().getString(2131165220) });
        setTitle(2131165356);
        setMessage(text);
        setPositiveButton(17039370, new OkClickListener(this));
        return this;
    }
}
