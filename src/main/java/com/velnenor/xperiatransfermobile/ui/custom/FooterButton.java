/*
 * Button whose text color, background tint and minimum size come from five flags read from XML:
 * sender or receiver, inverted, accent, colored text and large. refreshColors holds all of that
 * logic. It runs after the attributes are read, after any setter changes a flag, and on every
 * drawable state change, so enabling or disabling the button recolors it. While the button is
 * disabled, fixed disabled colors replace whatever the flags would give.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ResourceIds;

/**
 * A FooterButton is a button that uses the Roboto Medium font
 * and is colored differently depending on sender/receiver device.
 */
public class FooterButton extends RobotoMediumButton {
    /**
     * When the XML leaves them out, the flags default to sender false, large false, inverted true,
     * useAccent false and coloredText true.
     */
    private boolean sender;
    private boolean large;
    private boolean inverted;
    private boolean useAccent;
    private boolean coloredText;

    /**
     * Constructor.
     *
     * @param context Context in which the current instance is created.
     * @param attrs Attributes that are relevant to FooterButton.
     */
    public FooterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        // Values are read by position in ResourceIds.Styleable.imageAttrs, so the indices below
        // must match that array's order; the TypedArray is recycled once all five are read.
        TypedArray attributes = getContext().getTheme()
                .obtainStyledAttributes(attrs, ResourceIds.Styleable.imageAttrs, 0, 0);

        sender = attributes.getBoolean(3, false);
        large = attributes.getBoolean(1, false);
        inverted = attributes.getBoolean(2, true);
        coloredText = attributes.getBoolean(0, true);
        useAccent = attributes.getBoolean(4, false);
        attributes.recycle();

        refreshColors();
    }

    public void setSender(boolean sender) {
        // An equal value skips the recolor, since nothing would change.
        if (this.sender != sender) {
            this.sender = sender;
            refreshColors();
        }
    }

    public void setInverted(boolean inverted) {
        if (this.inverted != inverted) {
            this.inverted = inverted;
            refreshColors();
        }
    }

    public void setUseAccent(boolean useAccent) {
        if (this.useAccent != useAccent) {
            this.useAccent = useAccent;
            refreshColors();
        }
    }

    private int resolveTextColor() {
        if (coloredText) {
            // Picks the role color by sender; with coloredText false the role is ignored and one
            // neutral button text color is used instead.
            return getResources().getColor(sender
                    ? R.color.sender_main_color
                    : R.color.receiver_main_color);
        } else {
            return getResources().getColor(R.color.main_screens_button_text_color);
        }
    }

    private int resolveAccentColor() {
        int accent;
        // On LOLLIPOP or later the accent is the theme's colorPrimaryDark, or 0 (transparent) if
        // the theme does not define it; earlier versions use a fixed app color.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.LOLLIPOP)) {
            TypedArray attributes = getContext().getTheme()
                    .obtainStyledAttributes(new int[] {
                            android.R.attr.colorPrimaryDark
                    });
            accent = attributes.getColor(0, 0);
            attributes.recycle();
        } else {
            accent = getResources().getColor(R.color.primary_color);
        }

        return accent;
    }

    private void refreshColors() {
        int textColor;
        int backgroundColor = getResources().getColor(android.R.color.white);
        // Example: enabled, inverted, no accent, coloredText and sender give white text on a
        // sender_main_color background; with inverted false the two swap, giving sender-colored
        // text on white. The accent branch swaps the same way using the theme accent.
        if (isEnabled()) {
            if (useAccent) {
                int accentColor = resolveAccentColor();
                textColor = inverted ? backgroundColor : accentColor;
                backgroundColor = inverted ? accentColor : backgroundColor;
            } else {
                textColor = inverted ? backgroundColor : resolveTextColor();
                backgroundColor = inverted ? resolveTextColor() : backgroundColor;
            }
        } else {
            textColor = getResources().getColor(R.color.disabled_text);
            backgroundColor = getResources().getColor(R.color.disabled_button);
        }
        setTextColor(textColor);
        setButtonColor(backgroundColor, PorterDuff.Mode.SRC_IN);

        // getDimension returns pixels as a float, truncated here; large picks the wider minimum
        // width, while the height is the same for both.
        int width = (int) getResources()
                .getDimension(large
                        ? R.dimen.footer_button_large_width
                        : R.dimen.footer_button_width);
        int height = (int) getResources().getDimension(R.dimen.footer_button_height);
        setMinimumWidth(width);
        setMinimumHeight(height);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // setEnabled and press changes both trigger a drawable state change, so recoloring here
        // keeps the colors in step with isEnabled.
        refreshColors();
    }
}
