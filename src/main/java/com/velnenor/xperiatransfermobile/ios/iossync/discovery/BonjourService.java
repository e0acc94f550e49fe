/*
 * Creates a BonjourDiscovery on a background thread and hands it the listeners once it exists.
 * Listeners added before creation finishes are queued; in onResult they are registered and sent
 * onReady. Later listeners go straight to the discovery. Access to discovery and the queue is
 * guarded by lock, and until creation finishes the other methods do nothing or return null.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.discovery;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.ios.iossync.discovery.BonjourDiscovery.DeviceListener;
import com.velnenor.xperiatransfermobile.ios.iossync.pairing.Device;
import com.velnenor.xperiatransfermobile.util.TimedAsyncTask;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.List;

public class BonjourService {
    private BonjourDiscovery discovery;
    private Context context;
    private List<DeviceListener> listeners = new ArrayList<BonjourDiscovery.DeviceListener>();
    private Object lock = new Object();

    public BonjourService(Context context) {
        this.context = context;
        synchronized (lock) {
            if (this.discovery != null) {
                this.discovery.stopDiscovery();
            }
            // Creation runs on the thread-pool executor with a 4500 ms limit handed to
            // TimedAsyncTask.
            new DiscoveryStartTask(this.context, 4500).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void resetDiscovery() {
        synchronized (lock) {
            if (this.discovery != null) {
                this.discovery.resetDiscovery();
            }
        }
    }

    public void stopDiscovery() {
        synchronized (lock) {
            if (this.discovery != null) {
                this.discovery.stopDiscovery();
            }
        }
    }

    public Device getKnownDevice() {
        synchronized (lock) {
            if (this.discovery != null) {
                return this.discovery.findKnownDevice();
            }
            return null;
        }
    }

    public void addListener(DeviceListener listener) {
        synchronized (lock) {
            if (this.discovery == null) {
                listeners.add(listener);
            } else {
                // A listener added after creation is registered but gets no onReady call.
                this.discovery.addListener(listener);
            }
        }
    }

    private class DiscoveryStartTask extends TimedAsyncTask<Void, Void, BonjourDiscovery> {
        private Context context;

        public DiscoveryStartTask(Context context, int timeoutMillis) {
            super(timeoutMillis, true);
            this.context = context;
        }

        @Override
        protected BonjourDiscovery processInBackground(Void... params) {
            return new BonjourDiscovery(context);
        }

        @Override
        protected void onResult(BonjourDiscovery result) {
            synchronized (lock) {
                discovery = result;
                for (DeviceListener listener : listeners) {
                    // Each queued listener is registered before its onReady runs; the queue is
                    // emptied afterwards.
                    discovery.addListener(listener);
                    listener.onReady();
                }
                listeners.clear();
            }
        }

        @Override
        protected void onTimeout() {
            // The timeout is only logged; the queue is left as it is.
            TransferLogger.error("Creating Bonjour timeout");
        }
    }
}
