/*
 * Produces simulated progress on a 0 to 1000 scale and reports it to registered listeners. In
 * timer mode, begun by start, a chain of countdown timers adds a shrinking step every delayMs
 * until stop is called. startSimulation instead stops the timer and hands the current progress to
 * a RandomProgressTask, which climbs in random steps on a background thread. Both modes report
 * through setProgress, which notifies a snapshot of the listeners.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.os.AsyncTask;
import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ProgressSimulator {
    private StepTimer timer;
    /**
     * This is read only when a StepTimer is built, so setDelay affects the next timer and not the
     * running one.
     */
    private long delayMs = 5000L;
    private boolean running = false;
    private int progress = 0;

    private int minStep = 25;
    private int maxStep = 75;

    /**
     * Milliseconds the background task sleeps between random steps.
     */
    private int stepDelay = 20;

    /**
     * Set once a random simulation is launched, so later calls to startSimulation start no second
     * task.
     */
    boolean executing = false;

    private List<ProgressListener> listeners = new ArrayList<ProgressListener>();

    boolean finished = false;

    public void setDelay(long delay) {
        this.delayMs = delay;
    }

    public void reset() {
        setProgress(0);
    }

    public void restart() {
        stop();
        // The timer is stopped first, then progress is set to the maximum of 1000.
        setProgress(1000);
    }

    public void stop() {
        running = false;
        if (timer != null) {
            timer.cancel();
        }
    }

    public void start() {
        // Repeated start calls while running keep a single timer chain.
        if (running) {
            return;
        }
        running = true;
        startTimer();
    }

    public synchronized void addListener(ProgressListener listener) {
        if (listener == null) {
            return;
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(ProgressListener listener) {
        if (listener != null && !listeners.isEmpty()) {
            listeners.remove(listener);
        }
        // Removing the last listener stops the timer.
        if (listeners.size() == 0) {
            stop();
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Advance progress.
     */
    protected void advance() {
        // The step shrinks as progress nears the end. At 600 the step is 25 * 0.4 = 10, giving
        // 610. At 990 it is 0.25, raised to 1, giving 991. The result is capped at 1000.
        int currentInverse = 1000 - progress;
        float step = 25.0f * (currentInverse / 1000.0f);
        setProgress(Math.min(progress + (int) Math.max(step, 1), 1000));
    }

    public void setProgress(int progress) {
        // Unchanged values are not reported again.
        if (this.progress == progress) {
            return;
        }

        this.progress = progress;
        // This iterates a copy taken under the lock, so listeners can be added or removed while
        // notification runs, including from the background task.
        for (ProgressListener listener : copyListeners()) {
            if (listener != null) {
                listener.onProgress(this.progress);
            }
        }
    }

    ArrayList<ProgressListener> copyListeners() {
        ArrayList<ProgressListener> listenerArray = new ArrayList<ProgressListener>();
        synchronized (this) {
            listenerArray.addAll(listeners);
        }
        return listenerArray;
    }

    private void startTimer() {
        timer = new StepTimer();
        timer.start();
    }

    /**
     * Timer helper class which executes "advance progress" when it finishes and
     * then starts ticking again.
     */
    private class StepTimer extends CountDownTimer {

        public StepTimer() {
            // Counts down delayMs with 500 ms ticks, and only onFinish does work.
            super(delayMs, 500);
        }

        @Override
        public void onFinish() {
            // This is checked because stop may run after the timer was scheduled.
            if (!running) {
                return;
            }
            advance();
            // Each finish starts a fresh timer, giving one advance per delay.
            startTimer();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // do nothing on tick
        }
    }

    final int getMinStep() {
        return minStep;
    }

    private int getMaxStep() {
        return maxStep;
    }

    final int getStepDelay() {
        return stepDelay;
    }

    public void startSimulation() {
        // making sure we stop first
        stop();

        if (!executing) {
            executing = true;
            Random random = new Random();
            // With steps of 25 and 75 the range is 51, so each random step is 25 to 75.
            int range = getMaxStep() - getMinStep() + 1;
            RandomProgressTask simulationTask = new RandomProgressTask(this, random, range);
            simulationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, progress);
        }
    }

    public int getMaxProgress() {
        return 1000;
    }
}
