/*
 * Wraps an inflated ProgressBar with a maximum of 100 and drives it from a ProgressTimerTask.
 * setListener stores the listener and at once starts a new task, setting running to true. When the
 * view becomes GONE, running is set to false and the current task is cancelled.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velnenor.xperiatransfermobile.R;

public class TransferProgressBar extends LinearLayout {

    ProgressBar progressBar;

    ProgressListener listener;

    /**
     * Set to true when a task starts and to false when the view becomes GONE.
     */
    boolean running = false;

    private ProgressTimerTask timerTask;

    public TransferProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
        startTimerTask();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Only GONE stops the task; INVISIBLE leaves it running. This method is also called when
        // an ancestor's visibility changes.
        if (visibility == View.GONE) {
            running = false;
            if (timerTask != null) {
                timerTask.cancel();
            }
        }
    }

    private void initView() {
        LayoutInflater lf = LayoutInflater.from(getContext());

        View view = lf.inflate(R.layout.progress_bar, this, true);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setMax(100);
    }

    final void startTimerTask() {
        running = true;
        timerTask = new ProgressTimerTask(this);
        timerTask.start();
    }

}
