package com.velnenor.onehand;

import android.content.Context;
import android.content.res.Configuration;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.android.internal.R;

/**
 * Detects any swipe to left or right gesture.
 */
public class OneHandTriggerGestureDetector {

    final Context mContext;
    final int mTouchSlop;

    private final GestureDetector mGestureDetector;

    private final GestureDetector.SimpleOnGestureListener mGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent start, MotionEvent finish,
                               float velocityX, float velocityY) {
            // Orientation is checked on every fling, so a rotation applies without rebuilding the
            // detector.
            Configuration config = mContext.getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Disabled while in landscape mode.
                return true;
            }
            float xDistance = finish.getX() - start.getX();

            float absXdistance = Math.abs(xDistance);
            // Only sideways travel counts, and fling speed is never checked. Travel of exactly
            // mTouchSlop passes.
            if (absXdistance < mTouchSlop) {
                // Within threshold, not a one hand trigger.
                return true;
            }

            // A negative distance means the finger moved left. If the slop is 0, zero travel
            // counts as right.
            if (xDistance < 0.f) {
                OneHandTriggerEventNotifier.notifyAlignLeft(mContext);
            } else {
                OneHandTriggerEventNotifier.notifyAlignRight(mContext);
            }
            // Every branch returns true, so the fling is marked as handled even when it is
            // ignored.
            return true;
        }
    };

    /**
     * Creates a detector that reports horizontal swipes as one hand triggers.
     *
     * @param context the application's context
     */
    public OneHandTriggerGestureDetector(Context context) {
        mContext = context;
        mGestureDetector = new GestureDetector(context, mGestureListener);
        // The dimension resource is converted to whole pixels here.
        mTouchSlop = context.getResources().getDimensionPixelSize(
                R.dimen.config_onehandTriggerMinSwipeDistance);
    }

    /**
     * Equivalent to {@link GestureDetector#onTouchEvent(MotionEvent)}.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }
}
