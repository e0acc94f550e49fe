/*
 * Animates the selected-size text of a SpaceSizeAndTime: each run moves lastTotal one step toward
 * totalSize, refreshes the time and size texts, and reposts itself through the view's handler
 * until the two totals match. The size is colored only while the view is active.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.ColoredTypefaceSpan;

/**
 * Steps the selected size text towards the total size, with a growing delay between steps.
 */
class SelectedSizeUpdater implements Runnable {

    final SpaceSizeAndTime spaceSizeAndTime;

    SelectedSizeUpdater(final SpaceSizeAndTime spaceSizeAndTime) {
        this.spaceSizeAndTime = spaceSizeAndTime;
    }

    @Override
    public void run() {
        // The clamp depends on the step's sign so an overshoot lands exactly on totalSize; for
        // example from 0 with step 40 toward 100 the values are 40, 80, then 100 instead of 120.
        spaceSizeAndTime.lastTotal += spaceSizeAndTime.step;
        if (spaceSizeAndTime.step > 0) {
            spaceSizeAndTime.lastTotal = spaceSizeAndTime.lastTotal >= spaceSizeAndTime.totalSize
                    ? spaceSizeAndTime.totalSize : spaceSizeAndTime.lastTotal;
        } else {
            spaceSizeAndTime.lastTotal = spaceSizeAndTime.lastTotal <= spaceSizeAndTime.totalSize
                    ? spaceSizeAndTime.totalSize : spaceSizeAndTime.lastTotal;
        }
        spaceSizeAndTime.updateTimeText();
        updateSelectedSizeText();
        if (spaceSizeAndTime.lastTotal != spaceSizeAndTime.totalSize) {
            // Each repost waits 3 ms longer than the previous one, because itemCount grows by one
            // per step.
            ++spaceSizeAndTime.itemCount;
            spaceSizeAndTime.handler.postDelayed(spaceSizeAndTime.updateTask, 3 * spaceSizeAndTime.itemCount);
        }
    }

    private void updateSelectedSizeText() {
        String readableSize = Formatter.formatFileSize(spaceSizeAndTime.getContext(),
                spaceSizeAndTime.lastTotal);
        String selectedSizeText = spaceSizeAndTime.getContext().getString(
                R.string.selected_size, readableSize);
        SpannableStringBuilder spannable = new SpannableStringBuilder(selectedSizeText);

        if (spaceSizeAndTime.active) {
            int colorRId = spaceSizeAndTime.isReady() ? R.color.space_ok : R.color.red;
            int color = spaceSizeAndTime.getContext().getResources().getColor(colorRId);
            // The color span covers only the formatted size inside the localized sentence, located
            // by searching for it; the color is space_ok when isReady holds and red otherwise.
            int start = selectedSizeText.indexOf(readableSize);
            int end = start + readableSize.length();
            ColoredTypefaceSpan span = new ColoredTypefaceSpan(spaceSizeAndTime.robotoMedium, color);
            spannable.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        spaceSizeAndTime.selectedSizeView.setText(spannable);
    }
}
