/*
 * Finds a previously paired iOS device on the local network by browsing DNS-SD service types
 * through Android's NsdManager. Each entry of SERVICE_TYPES gets a ServiceType record. Its
 * ScanState moves from STOPPED to STARTING when discovery is requested, and to STARTED when the
 * platform confirms. A found service is resolved only if its name matches the Bonjour name of the
 * device whose UUID is saved as active, and a successful resolve passes that device, host and port
 * to every registered DeviceListener. resolvedServices remembers names already resolved, so
 * repeated sightings are skipped until the service is lost or resetDiscovery clears the set.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.discovery;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.velnenor.xperiatransfermobile.ios.iossync.pairing.Device;
import com.velnenor.xperiatransfermobile.ios.iossync.pairing.SettingsDatabase;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * NsdManager is available from API level 16, the level this class is marked for.
 */
@TargetApi(16)
public class BonjourDiscovery {
    /*
     * Service type list.
     */
    private static final String[] SERVICE_TYPES = new String[] { "_apple-mobdev._tcp", "_apple-mobdev2._tcp" };

    private Context context;
    private NsdManager nsdManager;
    /**
     * Listeners are notified in the order they were added; duplicates are not filtered, so a
     * listener added twice is called twice.
     */
    private List<DeviceListener> listeners = new ArrayList<DeviceListener>();
    private List<ServiceType> serviceTypes = new ArrayList<ServiceType>();
    /**
     * Names leave this set through onServiceLost or resetDiscovery. It is wrapped with
     * Collections.synchronizedSet so that single calls from NsdManager callback threads and from
     * the public methods do not interleave.
     */
    private Set<String> resolvedServices = Collections.synchronizedSet(new HashSet<String>());
    private SettingsDatabase deviceStore;
    /**
     * onServiceFound sets this to 0 before each resolve, and onResolveFailed increments it per
     * retry. restartDiscovery sets it to 20, so a later FAILURE_ALREADY_ACTIVE triggers another
     * restart instead of a retry.
     */
    private int resolveAttempts;

    public interface DeviceListener {
        /**
         * Called when known device is found.
         */
        void onDeviceFound(Device device, InetAddress host, int port);

        /**
         * Called when the discovery object has been created.
         */
        void onReady();
    }

    /**
     * STARTING blocks a second discoverServices call for the same type until the platform answers
     * with onDiscoveryStarted or onStartDiscoveryFailed.
     */
    enum ScanState {
        STOPPED,
        STARTING,
        STARTED;
    }

    /**
     * Builds one STOPPED ServiceType per entry of SERVICE_TYPES; no scan runs until
     * restartDiscovery or resetDiscovery is called.
     */
    public BonjourDiscovery(Context context) {
        this.context = context;
        deviceStore = SettingsDatabase.getInstance(context);
        initServiceTypes();
    }

    /**
     * Registers a new listener for this object.
     */
    public void addListener(DeviceListener listener) {
        listeners.add(listener);
    }

    /**
     * Stops the discovery.
     */
    public synchronized void stopDiscovery() {
        TransferLogger.info();
        // Only types that are STARTING or STARTED are stopped.
        for (ServiceType serviceType : serviceTypes) {
            if (serviceType.state != ScanState.STOPPED) {
                try {
                    // NsdManager throws IllegalArgumentException for a listener it does not hold,
                    // and that is ignored here. The finally block clears the listener and sets
                    // STOPPED either way, so findServiceType no longer matches the old callback,
                    // and its onDiscoveryStopped does not restart the scan.
                    nsdManager.stopServiceDiscovery(serviceType.listener);
                } catch (IllegalArgumentException e) {
                    // ignored
                } finally {
                    serviceType.listener = null;
                    serviceType.state = ScanState.STOPPED;
                }
            }
        }
    }

    /**
     * Stops and restarts the discovery.
     */
    public synchronized void restartDiscovery() {
        Device knownDevice = findKnownDevice();
        // Without an active known device that has a Bonjour name, nothing is started or stopped.
        if (knownDevice == null) {
            return;
        }
        TransferLogger.debug("known device: " + knownDevice);
        resolveAttempts = 20;
        for (ServiceType serviceType : serviceTypes) {
            // STOPPED types start right away. STARTED types are only stopped here; their
            // onDiscoveryStopped callback still sees STARTED and starts them again. STARTING types
            // are left alone.
            if (serviceType.state == ScanState.STOPPED) {
                serviceType.startDiscovery();
            } else if (serviceType.state == ScanState.STARTED) {
                nsdManager.stopServiceDiscovery(serviceType.listener);
            }
        }
    }

    /**
     * Resets the list of already resolved services and restarts the discovery.
     */
    public synchronized void resetDiscovery() {
        resolvedServices.clear();
        restartDiscovery();
    }

    /**
     * Tries to find the currently saved known device from the database.
     *
     * @return A {@link Device} object which represents the known device, or null.
     */
    public synchronized Device findKnownDevice() {
        String iosActiveUuid = AppPreferences.getIosActiveUuid(context);
        if (iosActiveUuid != null) {
            for (Device device : deviceStore.getDevices()) {
                // Both the saved active UUID and a non-null Bonjour name are required, because
                // matchKnownDevice cuts the instance name out of the Bonjour name; the first match
                // is returned.
                if (device.getUuid().equals(iosActiveUuid) && device.getBonjourName() != null) {
                    return device;
                }
            }
        }
        return null;
    }

    /*
     * Notify listeners that a known device is found and passes along some additional data.
     */
    private void notifyListeners(Device device, InetAddress host, int port) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onDeviceFound(device, host, port);
        }
    }

    /*
     * Creates ServiceType objects.
     */
    private void initServiceTypes() {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        for (String type : SERVICE_TYPES) {
            ServiceType serviceType = new ServiceType();
            serviceType.name = type;
            serviceType.state = ScanState.STOPPED;
            serviceTypes.add(serviceType);
        }
    }

    /*
     * Returns a valid Device object if discovered device is in database. Otherwise the discovered device has never connected so return null.
     */
    private synchronized Device matchKnownDevice(NsdServiceInfo info) {
        Device device = findKnownDevice();
        if (device != null) {
            String bonjourFullServiceName = device.getBonjourName();
            // Keeps the text before the first dot. For example, a stored name
            // Phone._apple-mobdev2._tcp.local. gives Phone, which is then compared
            // case-insensitively with the reported service name.
            String knownDeviceName = bonjourFullServiceName.substring(0, bonjourFullServiceName.indexOf("."));
            TransferLogger.verbose("known device: <" + knownDeviceName + ">; find <" + info.getServiceName() + ">");
            if ((info.getServiceName() != null) && (knownDeviceName != null) && info.getServiceName().equalsIgnoreCase(
                    knownDeviceName)) {
                return device;
            }
        }
        return null;
    }

    private synchronized ServiceType findServiceType(NsdManager.DiscoveryListener listener) {
        for (ServiceType serviceType : serviceTypes) {
            // Matches by the listener object currently held by each ServiceType; after
            // stopDiscovery clears it, callbacks from the old listener get null and change
            // nothing.
            if (listener.equals(serviceType.listener)) {
                return serviceType;
            }
        }
        return null;
    }

    /*
     * Objects of this type are managed by Android SDK.
     */
    class ResolveCallback implements NsdManager.ResolveListener {

        @Override
        public void onResolveFailed(NsdServiceInfo info, int errorCode) {
            TransferLogger.info("errorCode: " + errorCode + " serviceInfo: " + info.toString());
            // Only FAILURE_ALREADY_ACTIVE is retried. Other error codes are just logged, and the
            // service stays out of resolvedServices, so a later sighting can resolve it again.
            if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                if (resolveAttempts < 20) {
                    try {
                        // The sleep blocks the callback thread. Attempts 0 to 4 wait 100 ms and
                        // attempts 5 to 19 wait 1000 ms, so a full run of 20 retries sleeps 5*100
                        // + 15*1000 = 15500 ms before the restart.
                        Thread.sleep(resolveAttempts < 5 ? 100 : 1000);
                        TransferLogger.error("Trying again, attempt " + resolveAttempts);
                        nsdManager.resolveService(info, this);
                        resolveAttempts++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With the 20 retries used up, discovery restarts, which also sets the counter
                    // back to 20.
                    restartDiscovery();
                }
            }
        }

        @Override
        public void onServiceResolved(NsdServiceInfo info) {
            // The name is recorded before matching, so a resolved service that turns out unknown
            // is also skipped on later sightings.
            resolvedServices.add(info.getServiceName());
            Device device = matchKnownDevice(info);
            if (device == null) {
                TransferLogger.debug("Unknown device " + info);
            } else {
                TransferLogger.info("BonjourFullServiceName = " + device.getBonjourName());
                notifyListeners(device, info.getHost(), info.getPort());
            }
        }
    }

    /*
     * Objects of this type are managed by Android SDK.
     */
    class DiscoveryCallback implements NsdManager.DiscoveryListener {

        @Override
        public void onStartDiscoveryFailed(String serviceTypeName, int errorCode) {
            TransferLogger.info("serviceType: " + serviceTypeName + " errorCode: " + errorCode);
            ServiceType serviceType = findServiceType(this);
            if (serviceType != null) {
                // Back to STOPPED so a later restartDiscovery can start this type again.
                serviceType.state = ScanState.STOPPED;
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceTypeName, int errorCode) {
            TransferLogger.info("serviceType: " + serviceTypeName + " errorCode: " + errorCode);
        }

        @Override
        public void onDiscoveryStarted(String serviceTypeName) {
            TransferLogger.info("serviceType: " + serviceTypeName);
            ServiceType serviceType = findServiceType(this);
            if (serviceType != null) {
                // Once STARTED, restartDiscovery stops this type instead of starting it.
                serviceType.state = ScanState.STARTED;
            }
        }

        /*
         * Restarts the discovery if it was stopped while running.
         */
        @Override
        public void onDiscoveryStopped(String serviceTypeName) {
            TransferLogger.info("serviceType: " + serviceTypeName);
            ServiceType serviceType = findServiceType(this);
            if (serviceType != null) {
                // A stop made through stopDiscovery never reaches this branch, since that method
                // clears the listener and sets STOPPED first.
                if (serviceType.state == ScanState.STARTED) {
                    serviceType.startDiscovery();
                }
            }
        }

        /*
         *  If onServiceResolved() is already called for this service no need to resolve it again.
         *  Otherwise start resolving it if it's a known device.
         */
        @Override
        public void onServiceFound(NsdServiceInfo info) {
            TransferLogger.info("serviceInfo: " + info.toString());
            ServiceType serviceType = findServiceType(this);
            if (serviceType != null) {
                if (!resolvedServices.contains(info.getServiceName())) {
                    if (matchKnownDevice(info) != null) {
                        TransferLogger.debug("resolveService " + serviceType.name);
                        // Each new resolve starts a fresh retry budget, and each gets its own
                        // ResolveCallback.
                        resolveAttempts = 0;
                        nsdManager.resolveService(info, new ResolveCallback());
                    } else {
                        TransferLogger.debug("unknown device; not resolving");
                    }
                } else {
                    TransferLogger.debug("already resolved this service");
                }
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo info) {
            TransferLogger.info("serviceInfo: " + info.toString());
            // Dropping the name lets the service be resolved again when it reappears.
            resolvedServices.remove(info.getServiceName());
        }
    }

    /*
     * Class to track service types and their discovery state.
     */
    private class ServiceType {
        /*
         * Service type name.
         */
        String name;
        /*
         * DiscoveryListener object is needed for stopping discovery.
         */
        NsdManager.DiscoveryListener listener;
        /*
         * State on discovery operation.
         */
        ScanState state = ScanState.STOPPED;

        /*
         * Creates new DiscoveryListener and starts the discovery.
         */
        public void startDiscovery() {
            // Runs from STOPPED or STARTED. A new DiscoveryCallback is made each time, so
            // findServiceType ties callbacks to the current scan only.
            if (state != ScanState.STARTING) {
                listener = new DiscoveryCallback();
                TransferLogger.info("discoverService " + name);
                nsdManager.discoverServices(name, NsdManager.PROTOCOL_DNS_SD, listener);
                state = ScanState.STARTING;
            }
        }
    }
}
