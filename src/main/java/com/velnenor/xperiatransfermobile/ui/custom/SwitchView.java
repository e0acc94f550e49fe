/*
 * Two-state switch built from a track view and a thumb image that it lays out itself. checked true
 * places the thumb at the left inset and false at the right end. setChecked moves thumbX and
 * requests layout, and onLayout then positions the thumb from thumbX. A tap goes through the
 * GestureDetector and toggles, moves while dragging make the thumb follow the finger, and a
 * release snaps it to the nearer edge. The listener hears only real changes of state.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.xperiatransfermobile.R;

/**
 * View showing a switch in two states; selected and not selected.
 */
public class SwitchView extends ViewGroup {

    private boolean checked = true;
    boolean dragging;

    private View track;
    private ImageView thumb;
    private GestureDetector gestureDetector;
    private int thumbInset;
    private int thumbX;
    private SelectionListener listener;

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.gestureDetector = new GestureDetector(context, new ToggleGestureListener());

        float switchHeight = getResources().getDimension(R.dimen.switch_height);
        float thumbSize = getResources().getDimension(R.dimen.switch_thumb_size);
        // The inset centers the thumb vertically; e.g. a 32px switch and a 24px thumb give 4px,
        // which is also the horizontal margin at both ends.
        this.thumbInset = (int) ((switchHeight - thumbSize) / 2);

        addTrack();
        addThumb();
    }

    public void setCheckedChangeListener(SelectionListener listener) {
        this.listener = listener;
    }

    /** {@inheritDoc}. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        track.setEnabled(enabled);
        thumb.setEnabled(enabled);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning true while disabled consumes the gesture, so nothing toggles.
            return true; // discard event
        }
        // onDown returns true, so the detector consumes the down event and a tap's up event; a tap
        // therefore toggles there and never reaches the snap below.
        if (this.gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (this.dragging) {
                    moveThumb(event);
                    return true;
                }
                // not dragging: snap like a release
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                snapToNearestEdge();
                this.dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public void setThumbColor(int color, PorterDuff.Mode mode) {
        thumb.setColorFilter(color, mode);
    }

    /** {@inheritDoc}. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The track takes the parent's width spec and its own height. The view's height is the
        // track's, and its width is the spec size even under wrap_content.
        int wrapSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        track.measure(widthMeasureSpec, wrapSpec);
        thumb.measure(wrapSpec, wrapSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = track.getMeasuredHeight();

        setMeasuredDimension(width, height);
    }

    /** {@inheritDoc}. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        track.layout(0, 0, right - left, bottom - top);
        thumb.layout(thumbX, thumbInset, thumbX + thumb.getMeasuredWidth(),
                thumbInset + thumb.getMeasuredHeight());
    }

    /** {@inheritDoc}. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Re-applying the state recomputes thumbX, because the unchecked position depends on the
        // new track width.
        setChecked(this.checked);
    }

    private class ToggleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            setChecked(!SwitchView.this.checked);
            SwitchView.this.dragging = false;
            return true;
        }
    }

    private void addTrack() {
        track = new View(getContext());
        track.setBackgroundResource(R.drawable.transfer_switch_track);
        addView(track);
    }

    private void addThumb() {
        thumb = new ImageView(getContext());
        thumb.setImageDrawable(getResources().getDrawable(R.drawable.transfer_switch_thumb));
        thumb.setOnTouchListener(new SwitchTouchListener(this));
        addView(thumb);
    }

    private void moveThumb(MotionEvent event) {
        // Centers the thumb on the finger and clamps it; e.g. track 200, thumb 24 and inset 4
        // allow thumbX from 4 to 172.
        int next = (int) (event.getX() - thumb.getWidth() / 2f);
        // keep within bounds of track
        this.thumbX = Math.max(this.thumbInset, Math.min(maxThumbX(), next));
        requestLayout();
    }

    private void snapToNearestEdge() {
        float half = this.track.getWidth() / 2f;
        // The switch is checked when the thumb's center is in the left half: with track 200, a
        // 24px thumb at left 80 has its center at 92, at most 100, so it checks.
        setChecked(this.thumb.getLeft() + this.thumb.getWidth() / 2f <= half);
    }

    private int maxThumbX() {
        return this.track.getMeasuredWidth() - this.thumb.getMeasuredWidth() - this.thumbInset;
    }

    /**
     * thumbX is always reset and a layout requested even when the state does not change, so a
     * released drag snaps back to an edge.
     */
    void setChecked(boolean newValue) {
        if (newValue) {
            this.thumbX = this.thumbInset;
            if (!this.checked) {
                this.checked = true;
                notifyListener();
            }
        } else {
            this.thumbX = maxThumbX();
            if (this.checked) {
                this.checked = false;
                notifyListener();
            }
        }

        this.requestLayout();
    }

    private void notifyListener() {
        if (this.listener == null) {
            return;
        }
        this.listener.onSelectionChanged(this.checked);
    }
}
