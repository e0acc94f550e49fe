/*
 * Drives a ProgressSimulator from a start value toward 1000 in random steps on a background
 * thread, then tells each listener that the simulation is complete.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.Random;

/* package */ class RandomProgressTask extends AsyncTask<Integer, Void, Void> {
    final ProgressSimulator simulator;
    final Random random;
    final int range;

    /* package */ RandomProgressTask(ProgressSimulator simulator, Random randomizer, int range) {
        this.simulator = simulator;
        random = randomizer;
        this.range = range;
    }

    @Override
    protected Void doInBackground(Integer... progresses) {
        // This runs off the main thread, so the onProgress calls made through setProgress arrive
        // on a worker thread.
        return simulateProgress(progresses);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        finishSimulation(aVoid);
    }

    protected Void simulateProgress(Integer... progresses) {
        int progress = progresses[0];
        // Steps until progress passes 1000. From 980, a step of 25 to 75 reports 1005 to 1055 and
        // ends the loop.
        while (progress <= 1000) {
            progress += random.nextInt(range) + simulator.getMinStep();
            simulator.setProgress(progress);
            SystemClock.sleep(simulator.getStepDelay());
        }
        return null;
    }
    protected void finishSimulation(Void v) {
        // Called from onPostExecute on the main thread after the loop; it marks the simulator
        // finished and notifies a copy of the listeners.
        simulator.finished = true;
        for (ProgressListener listener : simulator.copyListeners()) {
            listener.onComplete();
        }
    }
}
