/*
 * Watches the local network through Android's NsdManager for the iOS device whose UUID is stored
 * as active in preferences, and reports its host and port to registered listeners. One discovery
 * entry per service type tracks its own state and NsdManager listener. rediscover starts stopped
 * entries and restarts started ones, while stop tears them all down. A found service is resolved
 * only when its name matches the active device's Bonjour name, and it is retried when a resolve is
 * already running. Each resolved name is remembered so it is not resolved again until it is lost
 * or reset is called.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.bonjour;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import com.velnenor.xperiatransfermobile.ios.iossync.db.Device;
import com.velnenor.xperiatransfermobile.ios.iossync.db.SettingsDB;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bonjour makes it possible to detect the connection to a selected iOS device through network service discovery.
 * The active device to perform Bonjour with, is read from the XTPreferences.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class Bonjour {

    /**
     * onDeviceFound receives the resolved host and port of the active device; onBonjourConnected
     * is called by BonjourWrapper when a pending listener is attached after creation.
     */
    public interface BonjourListener {
        /*
         * Callback when the service of the active device has been resolved.
         */
        void onDeviceFound(Device device, InetAddress address, int port);

        void onDeviceRemoved(Device device);

        void onBonjourConnected();
    }

    /*
     * ServiceType definitions when searching for iOS device on the network.
     */
    private static final String[] serviceTypesToDiscover = new String[]{
            "_apple-mobdev._tcp",
            "_apple-mobdev2._tcp"};

    /**
     * Caps the retries that onResolveFailed makes for one resolve before it falls back to
     * rediscover.
     */
    private static final int MAX_RESOLVE_RETRIES = 20;

    private List<BonjourListener> mListeners;
    private List<BonjourService> mServiceList;
    /**
     * Service names already resolved; onServiceFound skips these until onServiceLost or reset
     * removes them.
     */
    private Set<String> mResolvedServices;
    private Context mContext;
    private SettingsDB mSettingsDB;
    private NsdManager mNsdManager;
    private int mResolveRetries; // used to resolve the service N number of times

    public Bonjour(Context context) {
        mListeners = new ArrayList<>();
        mServiceList = new ArrayList<>();
        mResolvedServices = new HashSet<>();

        mContext = context;
        mSettingsDB = SettingsDB.getInstance(mContext);

        // Must run after the fields above are set, since initialize reads mContext and fills
        // mServiceList.
        initialize();
    }

    public void addBonjourListener(BonjourListener listener) {
        mListeners.add(listener);
    }

    public void removeBonjourListener(BonjourListener listener) {
        mListeners.remove(listener);
    }

    /*
     * Stops searching for all services.
     */
    public synchronized void stop() {

        // Each non-stopped entry's listener is unregistered and then cleared; clearing it makes
        // find return null for that listener, so the later onDiscoveryStopped does not restart
        // discovery.
        TransferLog.i();
        for (BonjourService bonjourService : mServiceList) {
            if (bonjourService.mState != DiscoveryState.STOPPED) {
                try {
                    mNsdManager.stopServiceDiscovery(bonjourService.mDiscoveryListener);
                } catch (IllegalArgumentException e) {
                    // Trying to unregister service which is not registered.
                } finally {
                    bonjourService.mDiscoveryListener = null;
                    bonjourService.mState = DiscoveryState.STOPPED;
                }
            }
        }
    }

    /*
     * Tries to discover the active device.
     */
    public synchronized void rediscover() {
        // Without an active device that has a Bonjour name, findDevice could never match, so no
        // discovery is started.
        Device activeDevice = getActiveDevice();
        if (activeDevice == null) { // don't bother
            return;
        }
        TransferLog.d("known device: " + activeDevice);
        // Setting the counter to its cap means an outstanding resolve failure triggers rediscover
        // rather than more retries; onServiceFound sets it back to 0.
        mResolveRetries = MAX_RESOLVE_RETRIES;

        for (BonjourService bonjourService : mServiceList) {
            // Entries in STARTING are left alone so a second discoverServices is not issued while
            // one is pending.
            if (bonjourService.mState == DiscoveryState.STOPPED) {
                bonjourService.discover();
            } else if (bonjourService.mState == DiscoveryState.STARTED) {
                // Stop discovery; onDiscoveryStopped starts it again.
                mNsdManager.stopServiceDiscovery(bonjourService.mDiscoveryListener);
            }
        }
    }

    /**
     * Resets the state and tries to discover the active device.
     */
    public synchronized void reset() {
        mResolvedServices.clear();
        rediscover();
    }

    public synchronized Device getActiveDevice() {
        Device activeDevice = null;
        // Only a device whose UUID matches the stored one and that has a Bonjour full service name
        // is returned; the first such device wins, otherwise null.
        String activeIosDeviceUuid = XTPreferences.getActiveIosDeviceUuid(mContext);
        if (activeIosDeviceUuid != null) {
            for (Device device : mSettingsDB.getAllItemsDevices()) {
                if (device.getUuid().equals(activeIosDeviceUuid)) {
                    if (device.getBonjourFullServiceName() != null) {
                        activeDevice = device;
                        break;
                    }
                }
            }
        }

        return activeDevice;
    }

    private void signalDeviceFound(Device device, InetAddress serviceHost, int servicePort) {
        // Listeners are called in registration order with the resolved host and port.
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onDeviceFound(device, serviceHost, servicePort);
        }
    }

    private void initialize() {
        mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);

        // One entry per type in serviceTypesToDiscover, so two entries, each starting in STOPPED.
        for (String serviceType : serviceTypesToDiscover) {
            BonjourService bonjourService = new BonjourService();
            bonjourService.mServiceType = serviceType;
            bonjourService.mState = DiscoveryState.STOPPED;

            mServiceList.add(bonjourService);
        }
    }

    /**
     * Lifecycle of one discovery: STOPPED to STARTING in discover, STARTING to STARTED in
     * onDiscoveryStarted, and back to STOPPED on a start failure or stop.
     */
    enum DiscoveryState {
        STOPPED,
        STARTING, // the listener exists but has not received onDiscoveryStarted yet
        STARTED
    }

    private class BonjourService {
        String mServiceType;
        DiscoveryState mState = DiscoveryState.STOPPED;
        NsdManager.DiscoveryListener mDiscoveryListener;

        public void discover() {
            // Skipping STARTING avoids a duplicate request. From STOPPED, or from STARTED when
            // restarting after a stop, a new listener is made because NsdManager rejects a
            // listener that is still registered.
            if (mState != DiscoveryState.STARTING) {
                mDiscoveryListener = new AppleDevListener();
                TransferLog.i("discoverService " + mServiceType);
                mNsdManager.discoverServices(mServiceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
                mState = DiscoveryState.STARTING;
            }
        }
    }

    class AppleDevListener implements NsdManager.DiscoveryListener {

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            TransferLog.i("serviceType: " + serviceType + " errorCode: " + errorCode);
            // The lookup is by listener, so a callback from a listener that stop has cleared or
            // discover has replaced is ignored.
            BonjourService bonjourService = find(this);
            if (bonjourService != null) {
                // Back to STOPPED lets the next rediscover try again.
                bonjourService.mState = DiscoveryState.STOPPED;
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            TransferLog.i("serviceType: " + serviceType + " errorCode: " + errorCode);
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            TransferLog.i("serviceType: " + serviceType);
            BonjourService bonjourService = find(this);
            if (bonjourService != null) {
                bonjourService.mState = DiscoveryState.STARTED;
            }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            TransferLog.i("serviceType: " + serviceType);
            BonjourService bonjourService = find(this);
            // A STARTED state here means the stop came from rediscover; stop clears the listener
            // first, so find returns null and no restart happens.
            if (bonjourService != null) {
                // Restart service discovery.
                if (bonjourService.mState == DiscoveryState.STARTED) {
                    bonjourService.discover();
                }
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            TransferLog.i("serviceInfo: " + serviceInfo.toString());

            BonjourService bonjourService = find(this);
            if (bonjourService != null) {
                // Each name is resolved once until it is lost or reset, and names not matching the
                // active device are never resolved.
                if (!mResolvedServices.contains(serviceInfo.getServiceName())) {
                    if (findDevice(serviceInfo) != null) {
                        TransferLog.d("resolveService " + bonjourService.mServiceType);
                        // A fresh resolve starts the retry count at 0 for onResolveFailed.
                        mResolveRetries = 0;
                        mNsdManager.resolveService(serviceInfo, new AppleDevResolveListener());
                    } else {
                        TransferLog.d("unknown device; not resolving");
                    }
                } else {
                    TransferLog.d("already resolved this service");
                }
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            // Forget the resolved service so it can be resolved again.
            TransferLog.i("serviceInfo: " + serviceInfo.toString());
            // Removing the name lets the next onServiceFound resolve it again.
            mResolvedServices.remove(serviceInfo.getServiceName());
        }

    }

    class AppleDevResolveListener implements NsdManager.ResolveListener {

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            TransferLog.i("errorCode: " + errorCode + " serviceInfo: " + serviceInfo.toString());
            // Only FAILURE_ALREADY_ACTIVE is retried; other error codes end the resolve with no
            // listener callback.
            if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                // The counter runs from 0 to 19, so there are at most 20 retries. Counts 0 to 4
                // sleep 100 ms and 5 to 19 sleep 1000 ms, 15.5 s in total, before rediscover is
                // tried.
                if (mResolveRetries < MAX_RESOLVE_RETRIES) {
                    try {
                        // Try with small sleep first, and after 5 attempts use longer sleep.
                        Thread.sleep(mResolveRetries < 5 ? 100 : 1000);
                        TransferLog.e("Trying again, attempt " + mResolveRetries);
                        // The same listener is passed again so the retry's result comes back to
                        // this object.
                        mNsdManager.resolveService(serviceInfo, this);
                        ++mResolveRetries;
                    } catch (InterruptedException e) {
                        // On interrupt no retry is made and the counter is not advanced.
                        e.printStackTrace();
                    }
                } else {
                    rediscover();
                }
            }
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            // The name is recorded before the device check, so even an unmatched name is not
            // resolved again until it is lost or reset.
            mResolvedServices.add(serviceInfo.getServiceName());
            // findDevice re-reads the active device, so the match is checked against the current
            // preferences.
            Device device = findDevice(serviceInfo);
            if (device == null) {
                TransferLog.d("Unknown device " + serviceInfo);

            } else {
                TransferLog.i("BonjourFullServiceName = " + device.getBonjourFullServiceName());
                signalDeviceFound(device, serviceInfo.getHost(), serviceInfo.getPort());
            }
        }
    }

    /*
     * Returns the active device if its Bonjour service name matches the given service.
     */
    private synchronized Device findDevice(NsdServiceInfo serviceInfo) {
        Device activeDevice = this.getActiveDevice();
        if (activeDevice != null) {

            String fullBonjourName = activeDevice.getBonjourFullServiceName();
            // The service name is the part before the first dot; for example
            // "dev1._apple-mobdev2._tcp.local" gives "dev1", which is compared ignoring case.
            String deviceServiceName = fullBonjourName.substring(0, fullBonjourName.indexOf("."));

            TransferLog.v("known device: <" + deviceServiceName + ">;" + " find <" + serviceInfo.getServiceName() + ">");
            if (serviceInfo.getServiceName() != null && deviceServiceName != null) {
                if (serviceInfo.getServiceName().equalsIgnoreCase(deviceServiceName)) {

                    return activeDevice;
                }
            }
        }

        return null;
    }

    private synchronized BonjourService find(NsdManager.DiscoveryListener discoveryListener) {
        for (BonjourService bonjourService : mServiceList) {
            // Matches by equals on the stored listener; an entry whose listener was cleared never
            // matches.
            if (discoveryListener.equals(bonjourService.mDiscoveryListener)) {
                return bonjourService;
            }
        }

        return null;
    }

}
