package com.velnenor.xperiatransfermobile.communication;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.velnenor.xperiatransfermobile.util.TimedAsyncTask;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * ConnectionMonitor class to monitor the connection state a.k.a. internet access.<br>
 * The state can be retrieved either by receiving live updates Or by quering
 * manually via <code>refreshState</code>.<br>
 * The internet connection is detected by contacting 3 different url until one returns
 * http:200<br>
 * To use this you have to:<br>
 * 1-Set listeners via <code>addListener</code><br>
 * 2-Call <code>refreshState</code> to show the current state to the listeners quickly.<br>
 * 3-Call <code>release</code><br>
 *
 */
public class ConnectionMonitor extends BroadcastReceiver {

    /**
     * Registered only while at least one listener exists; see addListener and release.
     */
    private static final IntentFilter connectivityFilter = new IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION);

    private static final String[] TEST_URLS = new String[] {
            "https://www.google.com",
            "https://www.amazon.com",
            "https://www.baidu.com"};

    /**
     * 5000 ms is the overall task timeout and also the recheck delay. Each URL gets 5000 / 3 =
     * 1666 ms for connect and again for read.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    /**
     * At most five delayed rechecks run after the network looks down.
     */
    private static final int MAX_RETRIES = 5;

    /**
     * Package-visible so RecheckTask can replace it. removeListeners reads it to decide whether to
     * defer removal.
     */
    ConnectionCheckTask checkTask;
    private int retryCount = 0;
    private ConnectionResult lastResult;

    /**
     * App context
     */
    private Context context;

    /**
     * Listeners called when there is change in the internet access state
     */
    private CopyOnWriteArraySet<ConnectivityListener> listeners;

    /**
     * Helper to hold the listeners that were not released yet because a check task is still
     * running on the background executor
     * see {@link ConnectionMonitor#checkConnectivity()}
     */
    private CopyOnWriteArraySet<ConnectivityListener> pendingListeners;
    private boolean checkScheduled;

    private static ConnectionMonitor ConnectionMonitorInstance;

    /**
     * Constructor
     *
     * @param context
     *            android context
     */
    private ConnectionMonitor(Context context) {
        this.context = context.getApplicationContext();
        listeners = new CopyOnWriteArraySet<>();
        pendingListeners = new CopyOnWriteArraySet<>();
        lastResult = ConnectionResult.RESULT_NONE;
    }

    /**
     * Lazily creates one instance on the application context. After release, the next call builds
     * a new one.
     */
    public static ConnectionMonitor getInstance(Context context) {
        if (ConnectionMonitorInstance == null) {
            ConnectionMonitorInstance = new ConnectionMonitor(context);
        }

        return ConnectionMonitorInstance;
    }

    /**
     * Register for connectivity change notifications
     */
    public void addListener(ConnectivityListener listener) {
        // The receiver is registered when the first listener arrives. Later calls get an immediate
        // refresh instead, even for a listener already present.
        boolean firstListener = listeners.isEmpty();

        if (!listeners.contains(listener)) {
            listeners.add(listener);

            if (firstListener) {
                context.registerReceiver(this, connectivityFilter);
            }
        }

        if (!firstListener) {
            refreshState();
        }
    }

    /**
     * Remove the listener
     * If it's the last listener, then {@link #release()} will get called
     *
     * @param listeners
     *            listeners to remove
     */
    public synchronized void removeListeners(ConnectivityListener... listeners) {
        if (this.listeners == null || this.listeners.isEmpty()) {
            return;
        }

        // While a check task runs, removal is deferred so these listeners still get its result.
        // handleResult removes them afterwards.
        if ((checkTask == null || !checkTask.isRunning())) {
            for (ConnectivityListener listener : listeners) {
                this.listeners.remove(listener);
            }

            // Removing the last listener releases the monitor, which unregisters the receiver and
            // drops the singleton.
            if (this.listeners.isEmpty()) {
                release();
            }
        } else {
            // a check is in progress, collect and remove later...
            Collections.addAll(pendingListeners, listeners);
        }
    }

    /**
     * Removes each listener of the given set
     */
    public void removeAllListeners(Set<ConnectivityListener> allListeners) {
        for (ConnectivityListener listener : allListeners) {
            removeListeners(listener);
        }
    }

    public void clearListeners() {
        removeAllListeners(listeners);
    }

    /**
     * Listens for connectivity state changes and notifies the listeners if the result changed
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     *      android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // checkConnectivity returns an interim result at once and starts the real check. Listeners
        // hear it only if it differs from the last state.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectionResult result = checkConnectivity();

            if (lastResult != result) {
                notifyListeners(result);
            }
        }
    }

    /**
     * Checks the connectivity and notifies the listeners, if there are any.
     */
    public synchronized void refreshState() {
        // Unlike onReceive, this notifies even when the state is unchanged.
        if (listeners.isEmpty()) {
            return;
        }

        notifyListeners(checkConnectivity());
    }

    /**
     * Removes the connectivity receiver and set members to null
     */
    public synchronized void release() {
        // After this the instance holds no context or listeners. handleResult checks those fields
        // for null and then skips notifying and rechecking.
        if (context == null) {
            return;
        }
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // receiver was never registered because no listener was added
        }
        listeners = null;
        pendingListeners.clear();
        pendingListeners = null;
        context = null;
        ConnectionMonitorInstance = null;
    }

    /**
     * Checks if connected to the internet: quickly checks for connection
     * information provided by net info and the contacts servers to determine
     * actual internet access
     *
     * @return A result object {@link ConnectionResult} based on the state which is either:
     *         <br>
     *         <i>ConnectionMonitor.ConnectionResult.PRE_RESULT_INTERNET_AVAILABLE_VIA_WIFI|
     *         ConnectionMonitor.ConnectionResult.PRE_RESULT_INTERNET_AVAILABLE_VIA_MOBILE| </>
     *         the interim results which pre-dict internet availability
     *         <i>ConnectionMonitor.ConnectionResult.RESULT_INTERNET_UNAVAILABLE</> if wan access
     *         is not available
     */
    private ConnectionResult checkConnectivity() {

        ConnectionResult result = ConnectionResult.RESULT_INTERNET_UNAVAILABLE;

        if (DeviceManager.isInternetAvailableThroughWifi(context)) {
            result = ConnectionResult.PRE_RESULT_INTERNET_AVAILABLE_VIA_WIFI;
        } else if (DeviceManager.isMobileConnected(context)) {
            result = ConnectionResult.PRE_RESULT_INTERNET_AVAILABLE_VIA_MOBILE;
        }

        // A fresh check restarts the retry budget. RecheckTask does not come through here, so the
        // MAX_RETRIES cap holds across rechecks.
        retryCount = 0;

        if (result != ConnectionResult.RESULT_INTERNET_UNAVAILABLE) {
            checkTask = new ConnectionCheckTask(CONNECTION_TIMEOUT);
            checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            scheduleRecheck();
        }

        return result;
    }

    /**
     * Notifies listeners about the change in the internet connection state
     *
     * @param state
     *            detected internet connection state
     */
    private void notifyListeners(final ConnectionResult state) {
        // Set before dispatch so onReceive compares against the latest notified state.
        lastResult = state;
        TransferLogger.info("notifyListeners: ConnectionMonitor >> " + state);
        for (ConnectivityListener listener : listeners) {
            listener.onConnectionChanged(state);
        }
    }

    private void scheduleRecheck() {
        // Only one recheck may be pending. handleResult clears the flag before deciding on
        // another.
        if (checkScheduled) {
            return;
        }
        checkScheduled = true;
        retryCount++;
        // Handler() binds to the calling thread's Looper, so RecheckTask runs there 5000 ms later.
        Handler handler = new Handler();
        if (retryCount <= MAX_RETRIES) {
            handler.postDelayed(new RecheckTask(this), CONNECTION_TIMEOUT);
        } else {
            // After five rechecks, polling stops until the next broadcast or refreshState.
            checkScheduled = false;
            retryCount = 0;
        }
    }

    class ConnectionCheckTask extends TimedAsyncTask<Void, Void, Boolean> {

        public ConnectionCheckTask(int timeoutMillis) {
            super(timeoutMillis, true);
        }

        @Override
        protected Boolean processInBackground(Void... params) {

            // The setting xt.connectivity_url points the probe at one address of its own.
            String[] testUrls = System.getProperty("xt.connectivity_url") == null ? TEST_URLS
                    : new String[] {System.getProperty("xt.connectivity_url")};
            for (int i = 0; i < testUrls.length; i++) {
                HttpURLConnection httpUrlConnection = null;
                try {
                    URL url = new URL(testUrls[i]);
                    httpUrlConnection = (HttpURLConnection) url.openConnection();
                    // "Connection: close" asks for each probe's socket to be closed rather than
                    // kept alive.
                    httpUrlConnection.setRequestProperty("User-Agent", "Test");
                    httpUrlConnection.setRequestProperty("Connection", "close");
                    httpUrlConnection.setConnectTimeout(CONNECTION_TIMEOUT / TEST_URLS.length);
                    httpUrlConnection.setReadTimeout(CONNECTION_TIMEOUT / TEST_URLS.length);
                    httpUrlConnection.connect();

                    // Any other status moves on to the next URL. The result is false only when all
                    // three fail.
                    if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        TransferLogger.verbose("HttpAsyncTask > " + testUrls[i] + " OK");
                        return true;
                    }
                } catch (IOException e) {
                    // Timeout or host unavailable, will try another URL before returning false
                } catch (Exception e) {
                    TransferLogger.error("Error occurred: " + e.getMessage());
                } finally {
                    if (httpUrlConnection != null) {
                        httpUrlConnection.disconnect();
                    }
                }
            }
            return false;
        }

        @Override
        protected void onTimeout() {
            handleResult(false);
        }

        @Override
        protected void onResult(Boolean result) {
            handleResult(result);
        }

        private void handleResult(Boolean result) {
            ConnectionResult connectionResult = ConnectionResult.RESULT_INTERNET_UNAVAILABLE;

            // The connection type is read again here because it may have changed while the probe
            // ran.
            if (result && context != null) {
                if (DeviceManager.isInternetAvailableThroughWifi(context)) {
                    connectionResult = ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_WIFI;
                } else if (DeviceManager.isMobileConnected(context)) {
                    connectionResult = ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_MOBILE;
                }
            }

            TransferLogger.info("From async task >> " + connectionResult.toString());

            if (listeners != null) {
                notifyListeners(connectionResult);
            }

            // remove the listeners whose removal was deferred while the check was running
            if (pendingListeners != null && !pendingListeners.isEmpty()) {
                Set<ConnectivityListener> deferred = new CopyOnWriteArraySet<>(pendingListeners);
                pendingListeners.clear();
                removeAllListeners(deferred);
            }

            checkScheduled = false;

            // Only an unavailable result triggers another recheck; any success resets the retry
            // count.
            if (connectionResult == ConnectionResult.RESULT_INTERNET_UNAVAILABLE
                    && context != null) {
                scheduleRecheck();
            } else {
                retryCount = 0;
            }
        }
    }
}
