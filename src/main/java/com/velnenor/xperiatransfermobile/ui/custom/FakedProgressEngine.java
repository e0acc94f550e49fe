/*
 * Simulates progress from 0 to MAX_PROGRESS for registered listeners. start runs a chain of
 * CountDownTimers: each finish adds a step that shrinks as progress nears the maximum, then starts
 * the next timer until pause stops the chain. setCompletedWithAnimation pauses that chain and
 * climbs past the maximum in random jumps on a background thread, then calls onCompleted on the
 * main thread. The listener list is guarded by synchronized methods and copied before each
 * notification, and removing the last listener pauses the engine.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FakedProgressEngine {

    /**
     * The maximum progress for faked progress.
     */
    protected static final int MAX_PROGRESS = 1000;
    private static final int DEFAULT_PROGRESS_STEP = 25;
    private static final int MIN_STEP = 1;

    private UpdateTimer mTimer;

    /**
     * Length of one timer in milliseconds. It is read when each UpdateTimer is built, so a change
     * applies from the next iteration.
     */
    private long mUpdateIterationDuration = 5000;

    private boolean mIsRunning = false;
    private int mProgress = 0;

    private int mRandomMin = 25;
    private int mRandomMax = 75;

    private int mAnimationSleepTime = 20;
    /**
     * Once set it is never cleared, so later calls to setCompletedWithAnimation only pause.
     */
    boolean mIsAnimating = false;

    private List<FakedProgressListener> mListeners = new ArrayList<>();

    /**
     * Set only after the animation finishes; setCompleted does not set it.
     */
    boolean mIsCompleted = false;

    public FakedProgressEngine() {
    }

    public void setUpdateIterationDuration(long duration) {
        mUpdateIterationDuration = duration;
    }

    public void reset() {
        setProgress(0);
    }

    /**
     * Jumps to the maximum without setting mIsCompleted or calling onCompleted.
     */
    public void setCompleted() {
        pause();
        setProgress(MAX_PROGRESS);
    }

    public void pause() {
        mIsRunning = false;
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    public void start() {
        if (mIsRunning) {
            return;
        }

        mIsRunning = true;
        startTimer();
    }

    public synchronized void addListener(FakedProgressListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(FakedProgressListener listener) {
        if (listener != null && !mListeners.isEmpty()) {
            mListeners.remove(listener);
        }
        // Pauses whenever the list ends up empty, even if the given listener was not registered.
        if (mListeners.size() == 0) {
            pause();
        }
    }

    public int getProgress() {
        return mProgress;
    }

    protected void updateProgress() {
        // Worked steps: at 0 the ratio is 1.0, giving 25; at 900 it is 0.1, giving 2; at 980 the
        // 0.5 result is raised to the minimum of 1. The min caps progress at 1000, so the timer
        // chain ends up there.
        int remainingProgress = MAX_PROGRESS - mProgress;
        float relativeProgress = remainingProgress / (MAX_PROGRESS * 1f);

        // The step shrinks with the remaining progress but never goes below the minimum step
        int step = (int) Math.max(DEFAULT_PROGRESS_STEP * relativeProgress, MIN_STEP);
        setProgress(Math.min(mProgress + step, MAX_PROGRESS));
    }

    /**
     * No range check is made. During the animation this runs on a worker thread, so
     * onProgressUpdate is then called off the main thread.
     */
    public void setProgress(int progress) {
        if (mProgress == progress) {
            return; // No progress increment => no point to notify listeners!
        }

        mProgress = progress;
        for (FakedProgressListener listener : getCopyOfListeners()) {
            if (listener != null) {
                listener.onProgressUpdate(mProgress);
            }
        }
    }

    /**
     * @return A list with a copy of the listeners to this class
     */
    final synchronized ArrayList<FakedProgressListener> getCopyOfListeners() {
        ArrayList<FakedProgressListener> listeners = new ArrayList<>();
        listeners.addAll(mListeners);
        return listeners;
    }

    private void startTimer() {
        mTimer = new UpdateTimer();
        mTimer.start();
    }

    public void setRandomMinValue(int value) {
        mRandomMin = value;
    }

    /**
     *
     * @return the lowest number to increase the progress by in a simulated sync action
     */
    final int getRandomMinValue() {
        return mRandomMin;
    }

    public void setRandomMaxValue(int value) {
        mRandomMax = value;
    }

    /**
     *
     * @return the highest number to increase the progress by in a simulated sync action
     */
    private int getRandomMaxValue() {
        return mRandomMax;
    }

    public void setAnimationSleepTime(int value) {
        mAnimationSleepTime = value;
    }

    /**
     *
     * @return the amount of milliseconds the Thread sleeps between each update when simulating a
     * sync action
     */
    final int getAnimationSleepTime() {
        return mAnimationSleepTime;
    }

    public void setCompletedWithAnimation() {
        pause();

        if (!mIsAnimating) {
            mIsAnimating = true;

            final Random random = new Random();
            // nextInt(range) plus the minimum yields values from min to max inclusive, e.g. 25 to
            // 75 with the defaults. nextInt throws unless range is positive, so max must not be
            // below min.
            final int range = 1 + getRandomMaxValue() - getRandomMinValue();

            new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... params) {
                    int currentProgress = params[0];
                    // Loops while progress is at most 1000, so the last value set exceeds it; e.g.
                    // from 960 a jump of 50 sets 1010 and ends the loop.
                    while (currentProgress <= MAX_PROGRESS) {
                        currentProgress = currentProgress + random.nextInt(range)
                                + getRandomMinValue();
                        setProgress(currentProgress);
                        SystemClock.sleep(getAnimationSleepTime());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // onPostExecute runs on the main thread after the loop ends.
                    mIsCompleted = true;
                    for (FakedProgressListener listener : getCopyOfListeners()) {
                        listener.onCompleted();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mProgress);
        }
    }

    public boolean isCompleted() {
        return mIsCompleted;
    }

    public int getMaxProgress() {
        return MAX_PROGRESS;
    }

    private class UpdateTimer extends CountDownTimer {

        public UpdateTimer() {
            // Ticks every 500 ms, but onTick is empty; only onFinish advances progress.
            super(mUpdateIterationDuration, 500);
        }

        @Override
        public void onTick(long millisUntilFinished) { // NOSONAR - Does nothing, but needed
        }

        @Override
        public void onFinish() {
            // Keeps a timer that finishes after pause from adding a step or starting another
            // timer.
            if (!mIsRunning) {
                return;
            }

            updateProgress();
            startTimer();
        }
    }
}
