package com.velnenor.xperiatransfermobile.ios.iossync.bonjour;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.ios.iossync.db.Device;
import com.velnenor.xperiatransfermobile.util.AsyncTaskWithTimer;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for the Bonjour class, to handle background initialization and timeouts.
 */
public class BonjourWrapper {

    /**
     * Kept under the 5 second input-dispatch ANR limit of Android.
     */
    private static final int ANR_TIMEOUT_MS = 4500;

    private Bonjour mBonjour;
    private List<Bonjour.BonjourListener> mPendingListeners = new ArrayList<>();

    private Object mLock = new Object();
    private Context mContext;
    private boolean mStopRequested;

    public BonjourWrapper(Context context) {
        mContext = context;

        synchronized (mLock) {
            if (mBonjour != null) {
                mBonjour.stop();
            }

            // Bonjour is built off the main thread. Until onPostExecuteImpl runs, the calls below
            // do nothing or queue listeners.
            BonjourStarter bonjourStarter = new BonjourStarter(mContext, ANR_TIMEOUT_MS);
            bonjourStarter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Forwards the call to Bonjour.reset(). No-op if Bonjour hasn't been initialized.
     */
    public void reset() {
        synchronized (mLock) {
            mStopRequested = false;
            if (mBonjour != null) {
                mBonjour.reset();
            }
        }
    }

    /**
     * Forwards the call to Bonjour.stop(). No-op if Bonjour hasn't been initialized.
     */
    public void stop() {
        synchronized (mLock) {
            mStopRequested = true;
            if (mBonjour != null) {
                mBonjour.stop();
            }
        }
    }

    /**
     * Forwards the call to Bonjour.getActiveDevice(). Returns null if Bonjour hasn't been initialized.
     *
     * @return active device stored in preferences
     */
    public Device getActiveDevice() {
        synchronized (mLock) {
            if (mBonjour != null) {
                return mBonjour.getActiveDevice();
            }
        }

        return null;
    }

    /**
     * Forwards the call to Bonjour.addBonjourListener. If Bonjour hasn't been initialized, listener will be stored
     * until it has.
     *
     * @param listener listener to be added
     */
    public void addBonjourListener(Bonjour.BonjourListener listener) {
        // Only queued listeners receive onBonjourConnected; listeners added after initialization
        // do not.
        synchronized (mLock) {
            // If Bonjour hasn't been initialized, listener will be stored until it has.
            if (mBonjour == null) {
                mPendingListeners.add(listener);
            } else {
                mBonjour.addBonjourListener(listener);
            }
        }
    }

    /**
     * Class for creating Bonjour instance in the background with a timeout to avoid ANR.
     */
    private class BonjourStarter extends AsyncTaskWithTimer<Void, Void, Bonjour> {
        private Context mContext;

        public BonjourStarter(Context context, int timeout) {
            super(timeout, true);
            mContext = context;
        }

        @Override
        protected Bonjour doInBackgroundImpl(Void... params) {
            return new Bonjour(mContext);
        }

        @Override
        protected void onPostExecuteImpl(Bonjour result) {
            // Assigning and flushing under the same lock keeps addBonjourListener from queuing a
            // listener between the flush and clear().
            synchronized (mLock) {
                mBonjour = result;
                for (Bonjour.BonjourListener listener : mPendingListeners) {
                    mBonjour.addBonjourListener(listener);
                    listener.onBonjourConnected();
                }
                mPendingListeners.clear();
                if (mStopRequested) {
                    mBonjour.stop();
                }
            }
        }

        @Override
        protected void onTimeOut() {
            TransferLog.e("Creating Bonjour timeout");
        }
    }
}
