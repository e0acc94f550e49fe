/*
 * Compound option button inflated from option_view. Its inner button_layout carries the
 * background, the click listener and the enabled look, while the outer LinearLayout only stacks it
 * vertically. applyAttributes fills in the icon, text, summary, tint and orientation from XML at
 * construction. setTintColor and onAttachedToWindow keep the background's color filter in line
 * with tintColor, where 0 means untinted. Every later setter finds its view by id in the inflated
 * layout, so they all depend on the inflate in applyAttributes having run.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ResourceIds;

/**
 * View representing an option with an optional icon image and texts.
 */
public class OptionView extends LinearLayout {
    /**
     * 0 means no tint; the value comes from XML or setTintColor and is checked when the view is
     * attached.
     */
    int tintColor = 0;

    /**
     * Constructor.
     *
     * @param context Context in which the current instance is created.
     * @param attrs Attributes that are relevant to OptionView.
     */
    public OptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    /** {@inheritDoc}. */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without a tint, any color filter already on the background is removed on attach, so the
        // background shows its own colors.
        if (tintColor == 0) {
            Drawable background = ((LinearLayout) findViewById(R.id.button_layout)).getBackground();
            if (background != null) {
                background.clearColorFilter();
            }
        }
    }

    /** {@inheritDoc}. */
    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener goes to the inner button_layout, which setEnabled makes non-clickable, so a
        // disabled option does not fire it.
        findViewById(R.id.button_layout).setOnClickListener(l);
    }

    public void setSummaryText(String text) {
        ((TextView) findViewById(R.id.button_summary_text)).setText(text);
    }

    /** {@inheritDoc}. */
    @Override
    public void setEnabled(boolean enabled) {
        View layout = findViewById(R.id.button_layout);
        // super.setEnabled is not called, so isEnabled on this view keeps its old value; only the
        // inner layout changes, dimming to 30% alpha and no longer taking clicks.
        layout.setAlpha(enabled ? 1f : 0.3f);
        layout.setClickable(enabled);
    }

    public void setTintColor(int color) {
        Drawable background = ((LinearLayout) findViewById(R.id.button_layout)).getBackground();
        if (background != null) {
            // Clearing first and then applying SRC_IN paints the tint color only where the
            // background has alpha, keeping its shape but replacing its colors.
            background.clearColorFilter();
            background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        this.tintColor = color;
    }

    private void applyAttributes(AttributeSet attrs) {
        // generate shell of OptionButton from xml resolver
        inflate(getContext(), R.layout.option_view, this);
        setOrientation(LinearLayout.VERTICAL);

        //retrieve values from XML
        TypedArray attributeArray = getContext()
                .obtainStyledAttributes(attrs, ResourceIds.Styleable.searchAttrs);
        // Values are read by position in ResourceIds.Styleable.searchAttrs; the image alpha
        // defaults to 0xFF, fully opaque on setImageAlpha's 0 to 255 scale, and both text alphas
        // default to 1.0.
        int buttonImageResource = attributeArray.getResourceId(6, 0);
        int buttonImageTransparency = attributeArray.getInt(4, 0xFF);
        String buttonText = attributeArray.getString(2);
        float buttonTextAlpha = attributeArray.getFloat(3, 1.0f);
        String buttonSummaryText = attributeArray.getString(1);
        float buttonSummaryTextAlpha = attributeArray
                .getFloat(9, 1.0f);
        String buttonOrientation = attributeArray
                .getString(7);
        boolean buttonDescription = attributeArray
                .getBoolean(10,
                        true);
        this.tintColor = attributeArray.getColor(0, 0);
        findViewById(R.id.option_description)
                .setVisibility(buttonDescription ? VISIBLE : GONE);
        // This one color is used for the title text, the summary text and, when tintImage is set,
        // the icon background.
        int color = attributeArray.getColor(5, 0);
        boolean tintImage = attributeArray
                .getBoolean(8, false);
        attributeArray.recycle();

        if (this.tintColor != 0) {
            setTintColor(this.tintColor);
        }

        // Image View
        if (buttonImageResource > 0) {
            AppCompatImageView imageView = (AppCompatImageView) findViewById(R.id.button_image);
            imageView.setImageResource(buttonImageResource);

            Drawable backgroundDrawable = imageView.getBackground();
            if (backgroundDrawable != null && tintImage) {
                backgroundDrawable.clearColorFilter();
                // MULTIPLY darkens the icon background by the color rather than replacing it.
                backgroundDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }

            // imageAlpha method available since API 16
            if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.JELLY_BEAN)) {
                imageView.setImageAlpha(buttonImageTransparency);
            }
        }
        // Text View
        if (buttonText != null) {
            TextView optionText = (TextView) findViewById(R.id.button_text);
            optionText.setText(buttonText);
            optionText.setTextColor(color);
            optionText.setAlpha(buttonTextAlpha);
        }
        //Text View
        if (buttonSummaryText != null) {
            TextView optionSummaryText = (TextView) findViewById(R.id.button_summary_text);
            optionSummaryText.setText(buttonSummaryText);
            optionSummaryText.setTextColor(color);
            optionSummaryText.setAlpha(buttonSummaryTextAlpha);
            optionSummaryText.setVisibility(View.VISIBLE);
        } else {
            ViewGroup optionSummary = (ViewGroup) findViewById(R.id.option_description);
            optionSummary.setLayoutParams(
                    new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
        }

        if (buttonOrientation != null) {
            // Only the exact string horizontal gives HORIZONTAL; any other value gives VERTICAL,
            // and a missing attribute keeps the inflated orientation.
            boolean isHorizontal = (buttonOrientation.equals("horizontal"));
            ((LinearLayout) findViewById(R.id.button_layout))
                    .setOrientation(isHorizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
    }

    public int getButtonHeight() {
        // The measured height is 0 until a measure pass has run.
        return findViewById(R.id.button_layout).getMeasuredHeight();
    }

    public void setButtonMinHeight(int minHeight) {
        findViewById(R.id.button_layout).setMinimumHeight(minHeight);
    }
}
