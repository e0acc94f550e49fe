package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ResourceIds;

/**
 * Layout showing a title, a subtitle and additional information.
 */
public class TitleAndHelpIcon extends RelativeLayout {

    /**
     * Instantiates a new TitleAndHelpIcon.
     * @param context context to use
     * @param attrs attributes to set
     */
    public TitleAndHelpIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                                       ResourceIds.Styleable.stateAttrs, 0, 0);

        // Attribute indexes follow the order of ResourceIds.Styleable.stateAttrs: 4 title, 3
        // subtitle, 0 additional information, 2 and 1 the hide flags.
        String additionalInformation;
        String subTitle;

        // With attachToRoot true, inflate() returns this layout, so the lookups below search this
        // view.
        View layout = LayoutInflater.from(context)
                .inflate(R.layout.title_and_help_icon, this, true);
        TextView title = (TextView)layout.findViewById(R.id.transition_title);
        title.setText(typedArray.getString(4));

        TextView subtitle = (TextView)layout.findViewById(R.id.subtitle);
        TextView additionInfo = (TextView)layout.findViewById(R.id.additional_information);
        subTitle = typedArray.getString(3);
        additionalInformation = typedArray.getString(0);
        // When the flag is set, the subtitle is hidden and its text is never applied.
        if (typedArray.getBoolean(2, false)) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setText(subTitle);
        }
        // Additional information is hidden when its flag is set or the text is null or empty.
        if (!typedArray.getBoolean(1, false) && additionalInformation != null
                && !additionalInformation.isEmpty()) {
            additionInfo.setText(additionalInformation);
        } else {
            additionInfo.setVisibility(View.GONE);
        }

        // Recycled only after the last read; the array must not be used past this point.
        typedArray.recycle();
    }

    /**
     * Sets the title.
     * @param res resource id for string value
     * @return  the title and help icon
     */
    public TitleAndHelpIcon setTitle(int res) {
        TextView title = (TextView)this.findViewById(R.id.transition_title);
        title.setText(res);
        return this;
    }

    /**
     * Sets the subtitle.
     * @param subtitle the subtitle
     * @return  the title and help icon
     */
    public TitleAndHelpIcon setSubtitle(String subtitle) {
        TextView subtitleText = (TextView)this.findViewById(R.id.subtitle);
        subtitleText.setText(subtitle);
        return this;
    }

    /**
     * Sets the subtitle visibility.
     * @param visibleValue Value of subtitle visibility
     * @return  the title and help icon
     */
    public TitleAndHelpIcon setSubtitleVisibility(int visibleValue) {
        final View subtitleText = findViewById(R.id.subtitle);
        subtitleText.setVisibility(visibleValue);
        return this;
    }

    /**
     * Sets the subtitle color.
     * @param color the color to set for the subtitle
     * @return  the title and help icon
     */
    public TitleAndHelpIcon setSubtitleColor (int color) {
        TextView subtitleText = (TextView)this.findViewById(R.id.subtitle);
        subtitleText.setTextColor(color);
        return this;
    }

    /**
     * Sets the additional information.
     * @param additionalInformation the additional information
     * @return the title and help icon
     */
    public TitleAndHelpIcon setAdditionalInformation(String additionalInformation) {
        // Only the text changes; a view hidden at inflation stays hidden until
        // setAdditionalInformationVisibility() is called.
        TextView additionInfo = (TextView) findViewById(R.id.additional_information);
        additionInfo.setText(additionalInformation);
        return this;
    }

    /**
     * Sets the additional information visibility.
     * @param visibleValue Value of additional information visibility
     * @return the title and help icon
     */
    public TitleAndHelpIcon setAdditionalInformationVisibility(int visibleValue) {
        final View additionInfo = findViewById(R.id.additional_information);
        additionInfo.setVisibility(visibleValue);
        return this;
    }
}
