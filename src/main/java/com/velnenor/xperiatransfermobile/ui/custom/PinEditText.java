package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The input field for a verification or pairing code, declared in layouts.
 */
public class PinEditText extends EditText {

    public PinEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
