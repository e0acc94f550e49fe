/*
 * Builds a one-button dialog whose message is one string resource formatted with another,
 * returning itself so the call can be chained.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;

public class NoConnectionOptionsDialogFragment
    extends SonyDialogBase
{
    public NoConnectionOptionsDialogFragment buildDialog(Activity parent)
    {
        initView(parent);
        // The second resource string fills the format placeholders of the first.
        String text = String.format(parent.getResources().getString(2131165357), new Object[] { parent.getResources().getString(2131165220) });
        setTitle(2131165356);
        setText(text);
        setPositiveButton(17039370, new NoOpPositiveListener(this));
        return this;
    }
}
