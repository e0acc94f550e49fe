package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ResourceIds;

public class HelpItemView extends RelativeLayout {
    private TextView bodyText;

    public TextView getBodyText() {
        return bodyText;
    }

    public HelpItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttributes = context.getTheme()
                .obtainStyledAttributes(attrs, ResourceIds.Styleable.colorAttrs, 0, 0);
        // With attachToRoot true, the returned view is this layout, so the lookups below search
        // its own children.
        View rootView = LayoutInflater.from(context).inflate(R.layout.subtitle_and_body, this, true);

        TextView subTitle = (TextView) rootView.findViewById(R.id.help_subtitle);
        bodyText = (TextView) rootView.findViewById(R.id.help_body);

        // Index 1 is read as plain text. Index 0 is read as a string resource id, not as literal
        // text, so the body attribute must reference a string; without one the body stays empty.
        subTitle.setText(styledAttributes.getString(1));
        int bodyRes = styledAttributes.getResourceId(0, 0);
        if (bodyRes != 0) {
            bodyText.setText(bodyRes);
        }
        bodyText.setMovementMethod(LinkMovementMethod.getInstance());

        styledAttributes.recycle();
    }
}
