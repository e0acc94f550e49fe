package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velnenor.xperiatransfermobile.R;

/**
 * A layout component which uses a progress simulator to fake a progress bar.
 */
public class FakedProgressBar extends LinearLayout implements ProgressListener {

    private ProgressBar progressBar;

    /**
     * No listener is attached to this initial model here. Only a model set through
     * setProgressModel reports progress to this bar.
     */
    private ProgressSimulator progressModel = new ProgressSimulator();

    /**
     * Constructor
     *
     * @param context the context for where to place the progress bar
     * @param attrs the attributes for the layout
     */
    public FakedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.progress_bar, this, true);

        initProgressBar();
    }

    /**
     * Runs a progress simulation which completes around the average duration.
     */
    public void start() {
        progressModel.startSimulation();
    }

    /**
     * Pause the current simulation
     */
    public void pause() {
        progressModel.restart();
    }

    /**
     * Reset and stop the simulation
     */
    public void stop() {
        progressModel.reset();
    }

    /**
     * Tells the progress simulator that the layout is no longer shown on screen.
     * (not called when the progress bar itself is set to hidden)
     */
    public void onHidden() {
        if (progressModel == null) {
            return;
        }
        progressModel.stop();
    }

    /**
     * Sets a new model for this progress bar
     *
     * @param newModel the new model to replace the current progress model
     */
    public void setProgressModel(ProgressSimulator newModel) {
        // The bar is detached from the old model first, so it never takes progress from two
        // models.
        if (progressModel != null) {
            progressModel.removeListener(this);
        }
        progressModel = newModel;
        progressModel.addListener(this);
        // Current progress is copied at once, so the bar shows the new model's state before its
        // next callback.
        progressBar.setProgress(progressModel.getProgress());
    }

    /**
     * Resets the simulator without stopping it
     */
    public void reset() {
        progressModel.start();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only GONE stops the simulation; INVISIBLE leaves it running. changedView may also be an
        // ancestor of this bar.
        if (visibility == View.GONE) {
            onHidden();
        }
    }

    private void initProgressBar() {
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(false);
        // setProgressTintList exists only from API 21 on.
        if (DeviceManager.isTargetSdkOrHigher(android.os.Build.VERSION_CODES.LOLLIPOP)) {
            progressBar.setProgressTintList(ColorStateList.valueOf(
                    getResources().getColor(R.color.receiver_main_color)));
        }
        // The maximum comes from the initial model only. A model set later keeps this maximum.
        progressBar.setMax(progressModel.getMaxProgress());
    }

    @Override
    public void onProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void onComplete() {}
}
