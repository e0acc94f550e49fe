/*
 * Builds a two-option switch by inflating the transfer_switch layout into itself, reading option
 * texts and optional images from styled attributes, and wiring the inner SwitchView back to
 * itself. A check change arrives in onSelectionChanged, which marks option A selected when checked
 * and option B otherwise, recolors images and thumb, then forwards the value to the external
 * listener if one is set. The constructor's order matters: children must be inflated before any
 * lookup by id, and switchView must be bound before updateColors runs.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ResourceIds;

public class TransferSwitch extends RelativeLayout implements SelectionListener {

    private TextView optionATextView;
    private TextView optionBTextView;
    private ImageView optionAImage;
    private ImageView optionBImage;
    private SwitchView switchView;
    private SelectionListener listener;

    public TransferSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation comes first because readAttributes and bindSwitchView both find child views by
        // id.
        inflateLayout();
        readAttributes(attrs);
        bindSwitchView();
    }

    /**
     * The enabled state is held by the inner switch view, which isEnabled reads back, so
     * updateColors sees the new state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        switchView.setEnabled(enabled);
        optionATextView.setEnabled(enabled);
        optionBTextView.setEnabled(enabled);
        updateColors();
    }

    @Override
    public boolean isEnabled() {
        return switchView.isEnabled();
    }

    public void setOnSwitchListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Checked selects option A. The switch view reports an actual change back through
     * onSelectionChanged.
     */
    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public void setTextColorResource(int colorRes) {
        int color = getResources().getColor(colorRes);
        optionATextView.setTextColor(color);
        optionBTextView.setTextColor(color);
        // Recoloring afterwards lets image tints and thumb follow the new text color.
        updateColors();
    }

    @Override
    public void onSelectionChanged(boolean selected) {
        // Exactly one option is selected: true selects A, false selects B.
        optionATextView.setSelected(selected);
        optionBTextView.setSelected(!selected);
        updateColors();
        if (listener != null) {
            listener.onSelectionChanged(selected);
        }
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.transfer_switch, this);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                ResourceIds.Styleable.transferSwitchAttrs);
        // Attribute indices follow the code: 0 and 2 are the A and B texts, 1 and 3 the A and B
        // images.
        String optionATextValue = typedArray.getString(0);
        String optionBTextValue = typedArray.getString(2);
        Drawable optionAImageValue = typedArray.getDrawable(1);
        Drawable optionBImageValue = typedArray.getDrawable(3);
        typedArray.recycle();

        optionATextView = (TextView) findViewById(R.id.switch_optionA);
        optionBTextView = (TextView) findViewById(R.id.switch_optionB);

        optionATextView.setText(optionATextValue);
        optionBTextView.setText(optionBTextValue);

        // An image view is only looked up and shown when a drawable is given; otherwise its field
        // stays null and updateColors skips tinting it.
        if (optionAImageValue != null) {
            optionAImage = (ImageView) findViewById(R.id.switch_optionA_image);
            optionAImage.setImageDrawable(optionAImageValue);
            optionAImage.setVisibility(View.VISIBLE);
        }

        if (optionBImageValue != null) {
            optionBImage = (ImageView) findViewById(R.id.switch_optionB_image);
            optionBImage.setImageDrawable(optionBImageValue);
            optionBImage.setVisibility(View.VISIBLE);
        }
    }

    private void bindSwitchView() {
        switchView = (SwitchView) findViewById(R.id.switch_view);
        switchView.setCheckedChangeListener(this);
    }

    private void updateColors() {
        if (optionAImage != null) {
            optionAImage.setColorFilter(optionATextView.getCurrentTextColor(),
                    PorterDuff.Mode.MULTIPLY);
        }
        if (optionBImage != null) {
            optionBImage.setColorFilter(optionBTextView.getCurrentTextColor(),
                    PorterDuff.Mode.MULTIPLY);
        }

        int color;

        // Enabled uses the selected option's text color, disabled the unselected one's: with A
        // selected, enabled gives A's color and disabled gives B's.
        if (isEnabled()) {
            color = optionATextView.isSelected() ? optionATextView.getCurrentTextColor()
                    : optionBTextView.getCurrentTextColor();
        } else {
            color = optionATextView.isSelected() ? optionBTextView.getCurrentTextColor()
                    : optionATextView.getCurrentTextColor();
        }

        // MULTIPLY tints the thumb when enabled, while SRC replaces its pixels with the flat color
        // when disabled.
        switchView.setThumbColor(color, isEnabled() ? PorterDuff.Mode.MULTIPLY
                : PorterDuff.Mode.SRC);
    }
}
