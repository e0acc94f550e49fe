/*
 * Tracks iOS devices reached over USB through Mux or over Wi-Fi through Bonjour discovery, and
 * reports attach, detach, password and connection-failure events to device listeners, and
 * device-list changes, basic info and app lists to helper listeners. When Mux reports a device
 * ready, an AsyncTask opens a lockdown session, reads properties and sync data classes, and caches
 * a DeviceInfo per device. For a TCP device, that first fetch also starts a WifiMonitor thread,
 * which probes the lockdown port to mark the device lost or rediscovered and can reset Bonjour
 * after a long outage. mDeviceInfo is written by the background fetch and read by the
 * monitor-control methods and callers.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.dd.plist.NSArray;
import com.velnenor.xperiatransfermobile.ios.backup.app.App;
import com.velnenor.xperiatransfermobile.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile.ios.iossync.bonjour.Bonjour;
import com.velnenor.xperiatransfermobile.ios.iossync.bonjour.BonjourWrapper;
import com.velnenor.xperiatransfermobile.ios.iossync.db.Device;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.DeviceProperties;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.Lockdown;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDeviceTCP;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.Mux;
import com.velnenor.xperiatransfermobile.ios.iossync.springboard.SpringboardService;
import com.velnenor.xperiatransfermobile.ios.iossync.sync.SyncHelper;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IOSSyncHelper implements Bonjour.BonjourListener, Mux.MuxListener {

    private BonjourWrapper mBonjourWrapper;
    private boolean mWifiEnabled;

    /**
     * Switch read by reset, stopBonjour, getActiveWifiDeviceUuid and the monitor's rediscovery
     * check; when false, each of them skips Bonjour.
     */
    private static final boolean ENABLE_BONJOUR = true;

    private Mux mMux;
    private IOSSocketManager mSocketManager;

    private UsbManager mManager;

    /**
     * onBasicInfo and onAppList are delivered from AsyncTask.onPostExecute on the main thread,
     * while onDeviceListChanged runs on whichever thread attaches or removes a device, including a
     * WifiMonitor thread.
     */
    public static interface IOSSyncHelperListener {
        public void onBasicInfo(DeviceInfo device);
        public void onAppList(DeviceInfo device, List<App> apps, BackupResult result);
        public void onDeviceListChanged();
    }

    /**
     * onDeviceIsPasswordProtected and onDeviceConnectionFailure are driven by Mux events 3 and 4
     * in onDeviceEvent.
     */
    public static interface IOSSyncHelperDeviceListener {
        public void onDeviceAttached(IOSDevice device);
        public void onDeviceDetached(IOSDevice device);
        public void onDeviceIsPasswordProtected(IOSDevice device);
        public void onBonjourConnected();
        public void onDeviceConnectionFailure();
    }

    /**
     * Polls one TCP device by connecting to its lockdown port every mSleepTime ms while resumed. A
     * successful probe on a stopped device re-attaches it, and a failed probe on a running device
     * detaches it and records when the loss happened.
     */
    public class WifiMonitor extends Thread {
        private static final int TIME_UNTIL_REDISCOVER = 1000 * 60 * 2; // 2 minutes (in milliseconds)
        private static final int DEFAULT_SLEEP_TIME = 1500; // 1.5 seconds (in milliseconds)

        /**
         * Assigned by GetBasicInfoAsyncTask before start(); run dereferences it at once, so it
         * must be set first.
         */
        DeviceInfo mDeviceInfo;

        /**
         * Starts true, so a freshly started monitor blocks in wait until resumeMonitor is called.
         */
        boolean mSuspended = true;

        /**
         * Wall-clock time in ms of the last recorded loss; it is zero until a loss is recorded, so
         * a failed probe before then already satisfies the two-minute check.
         */
        private long mTimeSinceConnectionLost;

        /**
         * Limits the Bonjour reset to once per outage; it is cleared whenever a new loss is
         * recorded.
         */
        private boolean mCalledRediscover;

        int mSleepTime = DEFAULT_SLEEP_TIME;

        public WifiMonitor() {
            setName("WifiMonitor");
        }

        public void setMonitorInterval(int ms) {
            TransferLog.d("WifiMonitor interval = " + ms);
            mSleepTime = ms;
        }

        /**
         * Takes effect on the next loop pass, where the thread blocks in wait; the !mSuspended
         * checks also stop a probe already under way from attaching, detaching or resetting.
         */
        public void suspendMonitor() {
            TransferLog.d("Suspend WifiMonitor");
            mSuspended = true;
            mSleepTime = DEFAULT_SLEEP_TIME;
        }

        /**
         * synchronized because notify requires holding the lock that run waits on.
         */
        public synchronized void resumeMonitor() {
            TransferLog.d("Resume WifiMonitor");
            mSuspended = false;
            notify();
        }

        public void run() {
            // The cast relies on monitors being created only for IOSDeviceTCP devices, as
            // GetBasicInfoAsyncTask does.
            IOSDeviceTCP device = (IOSDeviceTCP)mDeviceInfo.mDevice;
            try {
                while (true) {
                    synchronized (this) {
                        while (mSuspended) {
                            wait();
                        }
                    }

                    // Blocks for up to 60 s; a refused or timed-out connect counts as the
                    // connection being gone.
                    boolean connectionAlive = connectToLockdownPort(device.getIpAddress(), 60000);

                    // Lockdown is reachable again while the device is marked stopped, so it is
                    // re-attached with its last known address and port.
                    if (connectionAlive && device.isStopped() && !mSuspended) {
                        TransferLog.d("WifiMonitor rediscovered " + device.getBonjourFullServiceName() );
                        deviceAttached(device.getBonjourFullServiceName(), device.getIpAddress(), device.getPort());
                    } else if (!connectionAlive && !device.isStopped() && !mSuspended) {
                        TransferLog.d("WifiMonitor: wifi disconnected");
                        deviceRemoved(device.getBonjourFullServiceName());
                        mTimeSinceConnectionLost = System.currentTimeMillis();
                        mCalledRediscover = false;
                    }

                    // Example: a loss recorded at t, with probes failing until t+120001 ms, makes
                    // the next pass reset Bonjour once; further failed probes skip the reset until
                    // a new loss is recorded.
                    if (!connectionAlive && !mSuspended && ((System.currentTimeMillis() - mTimeSinceConnectionLost) > TIME_UNTIL_REDISCOVER) && !mCalledRediscover && ENABLE_BONJOUR) {
                        mCalledRediscover = true;
                        reset();
                    }
                    // The sleep happens outside the lock, so resumeMonitor never waits on it; an
                    // interrupt during wait or sleep ends the loop through the catch below.
                    Thread.sleep(mSleepTime);
                }
            } catch(InterruptedException e) {
                TransferLog.d("WifiMonitor stopped");
            }
        }

        /**
         * Returns true only if the connect completes within the timeout; the socket is then closed
         * at once. Any IOException, including a timeout, is logged and yields false.
         */
        private boolean connectToLockdownPort(InetAddress address, int timeout) {
            Socket socket = new Socket();
            boolean connected = false;
            try {
                // Lockdown service port
                socket.connect(new InetSocketAddress(address, 62078), timeout);
                connected = socket.isConnected();
                socket.close();
            } catch(IOException e) {
                TransferLog.d("WifiMonitor: " + e);
            }
            return connected;
        }
    }

    /**
     * Cached per device in mDeviceInfo. mMonitorThread is set only for TCP devices, and
     * mDeviceProperties and mSyncDataClasses are overwritten on each successful basic-info fetch;
     * mSyncDataClasses is null when the device returns no SyncDataClasses value.
     */
    public class DeviceInfo {
        public IOSDevice mDevice;
        public DeviceProperties mDeviceProperties;
        public String[] mSyncDataClasses;
        public WifiMonitor mMonitorThread;

    }

    private List<IOSSyncHelperListener> mListeners = new ArrayList<IOSSyncHelperListener>();
    private List<IOSSyncHelperDeviceListener> mDeviceListeners = new ArrayList<IOSSyncHelperDeviceListener>();
    /**
     * Entries are added only by GetBasicInfoAsyncTask and removed only on USB detach; a Wi-Fi
     * detach keeps the entry, so its monitor stays available to re-attach the device.
     */
    private HashMap<IOSDevice, DeviceInfo> mDeviceInfo = new HashMap<IOSDevice, DeviceInfo>();

    /**
     * Registers this object as a listener on both the BonjourWrapper and the Mux.
     */
    public IOSSyncHelper(Context context, UsbManager manager) {
        mManager = manager;
        mBonjourWrapper = new BonjourWrapper(context);
        mBonjourWrapper.addBonjourListener(this);

        mMux = new Mux(context, manager);
        mMux.addMuxListener(this);

        mSocketManager = IOSSocketManager.getInstance(context);

    }

    public void reset() {
        if (ENABLE_BONJOUR && mBonjourWrapper != null) mBonjourWrapper.reset();
    }

    public void stopBonjour() {
        if (ENABLE_BONJOUR && mBonjourWrapper != null) mBonjourWrapper.stop();
    }

    public boolean isWifiEnabled() {
        return mWifiEnabled;
    }

    /**
     * Enabling only resets Bonjour, and monitors are resumed separately through
     * startDeviceMonitor. Disabling stops Bonjour and suspends the monitor of every cached device;
     * USB devices have no monitor, so the call does nothing for them.
     */
    public void setWifiEnabled(boolean enable) {
        TransferLog.d("setWifiEnabled = " + enable );
    	mWifiEnabled = enable;
    	
    	if (mWifiEnabled) {
	    	reset();
    	} else {
            stopBonjour();
            for (IOSDevice d : mDeviceInfo.keySet()) {
                stopDeviceMonitor(d);
            }
    	}
    }

    private void signalDeviceAttached(IOSDevice device) {
        TransferLog.d();
        for (int i = 0; i < mDeviceListeners.size(); i++) {
            mDeviceListeners.get(i).onDeviceAttached(device);
        }
    }

    private void signalDeviceRemoved(IOSDevice device) {
        for (int i = 0; i < mDeviceListeners.size(); i++) {
            mDeviceListeners.get(i).onDeviceDetached(device);
        }
    }

    private void signalDeviceIsPasswordProtected(IOSDevice device) {
        for (IOSSyncHelperDeviceListener listener : mDeviceListeners) {
            listener.onDeviceIsPasswordProtected(device);
        }
    }

    private void signalDeviceConnectionFailure() {
        for (IOSSyncHelperDeviceListener listener : mDeviceListeners) {
            listener.onDeviceConnectionFailure();
        }
    }

    private void signalDeviceListChanged() {
        TransferLog.d();
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onDeviceListChanged();
        }
    }

    /**
     * device is null when the background fetch failed.
     */
    private void signalBasicInfo(DeviceInfo device) {
        for (int i = 0; i < mListeners.size(); i++)
            mListeners.get(i).onBasicInfo(device);
    }

    /**
     * Records the cable transfer method for any iOS USB device, even one already known, but adds
     * it to Mux only when Mux has no entry for it; listeners hear of it only if addDevice
     * succeeds.
     */
    public void deviceAttached(UsbDevice usbDevice) {
        TransferLog.d("usbDevice = " + usbDevice);
        TransferLog.d("mMux.isIOSDevice(usbDevice) = " + Mux.isIOSDevice(usbDevice));
        if (Mux.isIOSDevice(usbDevice)) {
            TransferLog.d("mMux.getDevice(usbDevice) == null = " + (mMux.getDevice(usbDevice) == null));
            IddManager.addIddTransferMethod(IddConstants.TransferMethod.CABLE);
            if (mMux.getDevice(usbDevice) == null) {
                boolean addDeviceResult = mMux.addDevice(usbDevice);
                TransferLog.d("mMux.addDevice(usbDevice) = " + addDeviceResult);
                if (addDeviceResult) {
                    IOSDevice addedDevice = mMux.getDevice(usbDevice);
                    signalDeviceListChanged();
                    signalDeviceAttached(addedDevice);
                }
            }
        }
    }

    /**
     * Only updates a device that Mux already knows by service name; an unknown name is logged and
     * recorded as a Wi-Fi transfer, but nothing else happens. Being synchronized with
     * deviceRemoved(String) keeps monitor threads and Bonjour callbacks from interleaving an
     * attach and a remove.
     */
    private synchronized void deviceAttached(String bonjourFullServiceName, InetAddress ipAddress, int port) {
        TransferLog.i("bonjourFullServiceName = " + bonjourFullServiceName);
        IddManager.addIddTransferMethod(IddConstants.TransferMethod.WIFI);
        IOSDeviceTCP device = mMux.getDevice(bonjourFullServiceName);
        if (device != null) {
            device.setIpAddress(ipAddress);
            device.setPort(port);
            device.setStopped(false);
            signalDeviceListChanged();
            signalDeviceAttached(device);
            // The stopped flag is cleared before listeners are signalled, and Mux is told the
            // device is ready only after they have seen the attach.
            mMux.onReady(device);
        }
    }

    /**
     * Drops the cached DeviceInfo as well as the Mux entry, so a re-plugged device gets a new
     * DeviceInfo on its next basic-info fetch.
     */
    public void deviceRemoved(UsbDevice usbDevice)
    {
        IOSDevice device = mMux.getDevice(usbDevice);
        if (device != null) {
            mMux.removeDevice(usbDevice);
            mDeviceInfo.remove(device);
            signalDeviceListChanged();
            signalDeviceRemoved(device);
        }
    }

    /**
     * Only stops the device, keeping both its Mux entry and its DeviceInfo; the isStopped check
     * makes repeated removals signal only once.
     */
    private synchronized void deviceRemoved(String bonjourFullServiceName)
    {
        IOSDeviceTCP device = mMux.getDevice(bonjourFullServiceName);
        if (device != null && !device.isStopped()) {
            device.stop();
            signalDeviceListChanged();
            signalDeviceRemoved(device);
        }
    }

    public List<IOSDevice> getDevices() {
        return mMux.getDevices();
    }

    /**
     * True only when Bonjour is enabled and the wrapper reports an active device.
     */
    public boolean canContinueViaWifi() {
        return (getActiveWifiDeviceUuid() != null);
    }

    public String getActiveWifiDeviceUuid() {
        if (ENABLE_BONJOUR && mBonjourWrapper != null ) {
            Device device = mBonjourWrapper.getActiveDevice();
            if (device != null) {
                return device.getUuid();
            }
        }
        return null;
    }

    public DeviceInfo getDeviceInfo(IOSDevice device) {
        if (device == null) {
            return null;
        }
        return mDeviceInfo.get(device);
    }

    public IOSSocketManager getSocketManager() {
        return mSocketManager;
    }

    @Nullable
    public UsbDevice getAttachedUsbDevice() {
        // Returns the first iOS device in the USB manager's map; with several attached, which one
        // comes first depends on the map's iteration order.
        HashMap<String, UsbDevice> devices = mManager.getDeviceList();
        for (UsbDevice device : devices.values()) {
            if (Mux.isIOSDevice(device)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Resuming wakes the waiting monitor thread, which starts probing at once.
     */
    public void startDeviceMonitor(IOSDevice device) {
        WifiMonitor monitor = getWifiMonitor(device);
        if (monitor != null) {
            monitor.resumeMonitor();
        }
    }

    public void stopDeviceMonitor(IOSDevice device) {
        WifiMonitor monitor = getWifiMonitor(device);
        if (monitor != null) {
            monitor.suspendMonitor();
        }
    }

    public void setDeviceMonitorInterval(IOSDevice device, int ms) {
        WifiMonitor monitor = getWifiMonitor(device);
        if (monitor != null) {
            monitor.setMonitorInterval(ms);
        }
    }

    /**
     * Only a TCP device with a cached DeviceInfo has a monitor; for any other device, or before
     * the first basic-info fetch, this returns null and the three callers above do nothing.
     */
    private WifiMonitor getWifiMonitor(IOSDevice device) {
        if (device != null && device instanceof IOSDeviceTCP) {
            IOSSyncHelper.DeviceInfo deviceInfo = getDeviceInfo(device);
            if(deviceInfo != null) {
                return deviceInfo.mMonitorThread;
            }
        }
        return null;
    }


    public void onDeviceFound(Device device, InetAddress ipAddress, int port) {
        TransferLog.i("address: " + ipAddress + " port: " + port);
        deviceAttached(device.getBonjourFullServiceName(), ipAddress, port);
    }

    public void onDeviceRemoved(Device device) {
        deviceRemoved(device.getBonjourFullServiceName());
    }

    @Override
    public void onBonjourConnected() {
        for (IOSSyncHelperDeviceListener l : mDeviceListeners)
            l.onBonjourConnected();
    }



    /**
     * Codes from Mux: 1 (ready) starts a basic-info fetch, 2 (remove) is only logged, and 3 and 4
     * are forwarded to device listeners; any other code is ignored.
     */
    @Override
    public void onDeviceEvent(int event, IOSDevice device) {
        if (event == 1) {
            TransferLog.i("EVENT_READY");
            getBasicInfo(device);
        } else if (event == 2) {
            TransferLog.i("EVENT_REMOVE");
        } else if (event == 3) {
            signalDeviceIsPasswordProtected(device);
        } else if (event == 4) {
            signalDeviceConnectionFailure();
        }
    }

    /**
     * Runs one lockdown session: connect, handshake, enable Wi-Fi sync, read properties and sync
     * data classes, request tethered sync, then stop and close. Any exception yields null, which
     * is still passed to onBasicInfo.
     */
    private class GetBasicInfoAsyncTask extends AsyncTask<IOSDevice, Void, DeviceInfo> {
        @Override
        protected DeviceInfo doInBackground(IOSDevice... params) {
            try {
                IOSDevice device = params[0];
                IOSSocketManager socketManager = mSocketManager;

                Lockdown lockdown =
                        new Lockdown(socketManager);
                lockdown.connect(device, IOSSyncHelper.class.getSimpleName());
                lockdown.handshake();
                lockdown.enableWifiSync();

                DeviceProperties deviceProperties = new DeviceProperties(lockdown);
                String[] syncDataClasses = getSyncDataClasses(lockdown);
                new SyncHelper(lockdown).getTetheredSync();

                // The session ends before the cache is touched, so a DeviceInfo changes only after
                // every lockdown read has succeeded.
                lockdown.stopSession();
                lockdown.close();

                // The first fetch for a device creates its DeviceInfo and, for a TCP device,
                // starts exactly one WifiMonitor; later fetches reuse the entry and its running
                // monitor.
                DeviceInfo deviceInfo = mDeviceInfo.get(device);
                if (deviceInfo == null) {
                    deviceInfo = new DeviceInfo();
                    deviceInfo.mDevice = device;
                    mDeviceInfo.put(device, deviceInfo);

                    if (device instanceof IOSDeviceTCP) {
                        if (deviceInfo.mMonitorThread == null) {
                            deviceInfo.mMonitorThread = new WifiMonitor();
                            deviceInfo.mMonitorThread.mDeviceInfo = deviceInfo;
                            // The monitor starts suspended and idles until startDeviceMonitor
                            // resumes it.
                            deviceInfo.mMonitorThread.start();
                        }
                    }
                }
                deviceInfo.mDeviceProperties = deviceProperties;
                deviceInfo.mSyncDataClasses = syncDataClasses;
                return deviceInfo;
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        /**
         * Reads the SyncDataClasses array from the com.apple.mobile.iTunes domain and converts
         * each element with toString. It returns null rather than an empty array when the value is
         * missing; a value of another type throws ClassCastException, which the outer catch turns
         * into a null result.
         */
        private String[] getSyncDataClasses(Lockdown lockdown) {
            NSArray syncDataClasses = (NSArray)lockdown.getValue("com.apple.mobile.iTunes", "SyncDataClasses");
            if (syncDataClasses == null) {
                TransferLog.e("Failed to get sync data classes");
                return null;
            }
            String[] result = new String[syncDataClasses.count()];
            TransferLog.i("SyncDataClasses:\n" + syncDataClasses.toASCIIPropertyList());
            for (int i = 0; i < syncDataClasses.count(); i++) {
                result[i] = syncDataClasses.objectAtIndex(i).toString();
            }
            return result;
        }
        @Override
        protected void onPostExecute(DeviceInfo param) {
            signalBasicInfo(param);
        }
    }

    public void getBasicInfo(IOSDevice device) {
        new GetBasicInfoAsyncTask().execute(device);
    }

    public void addListener(IOSSyncHelperListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(IOSSyncHelperListener listener) {
        mListeners.remove(listener);
    }

    public void addDeviceListener(IOSSyncHelperDeviceListener listener) {
        mDeviceListeners.add(listener);
    }

    public void removeDeviceListener(IOSSyncHelperDeviceListener listener) {
        mDeviceListeners.remove(listener);
    }

    /**
     * Device listeners stay registered. Wi-Fi monitors are suspended and interrupted. Mux and
     * Bonjour are released and set to null.
     */
    public void close() {

        if (mListeners != null) mListeners.clear();

        // Suspending first keeps a probe already in progress from acting on its result, and the
        // interrupt ends the thread from either wait or sleep.
        for (DeviceInfo deviceInfo : mDeviceInfo.values()) {
            if (deviceInfo.mMonitorThread != null) {
                deviceInfo.mMonitorThread.suspendMonitor();
                deviceInfo.mMonitorThread.interrupt();
            }
        }

        // Only the reference is dropped here; the IOSSocketManager obtained from getInstance is
        // not closed.
        if (mSocketManager != null) {
            mSocketManager = null;
        }

        if (mMux != null) {
            mMux.close();
            mMux = null;
        }

        if (mBonjourWrapper != null) {
            mBonjourWrapper.stop();
            mBonjourWrapper = null;
        }
    }

    /**
     * close can run both explicitly and at collection time. A second run is harmless: clearing and
     * suspending repeat, and the null checks skip the already released Mux and Bonjour.
     */
    @Override
    protected void finalize() {
        close();
    }

    private void signalApps(DeviceInfo device, List<App> apps, BackupResult result) {
        for (int i = 0; i < mListeners.size(); i++)
            mListeners.get(i).onAppList(device, apps, result);
    }

    /**
     * Starts the springboard service through lockdown and fetches every app. result stays
     * ERROR_OTHER unless the service starts and getAllApps returns without an exception; apps can
     * still be null under SUCCESS if getAllApps returns null.
     */
    private class GetAppsAsyncTask extends AsyncTask<DeviceInfo, Void, List<App>> {
        /**
         * Shadows the helper's mDeviceInfo map inside this task; it is set in doInBackground and
         * read back in onPostExecute.
         */
        private DeviceInfo mDeviceInfo;
        private BackupResult result;

        @Override
        protected List<App> doInBackground(DeviceInfo... params) {
            result = BackupResult.ERROR_OTHER;
            List<App> apps = null;
            try {
                mDeviceInfo = params[0];
                IOSDevice device = mDeviceInfo.mDevice;
                IOSSocketManager socketManager = mSocketManager;
                Lockdown lockdown = new Lockdown(socketManager);
                ServiceDescriptor service = lockdown.startService(device, IOSSyncHelper.class.getSimpleName(), "com.apple.springboardservices");
                if (service != null) {
                    SpringboardService springboardService = new SpringboardService(socketManager, device, service);
                    TransferLog.i("Calling getAllApps");
                    List<App> allApps = springboardService.getAllApps();
                    TransferLog.i("Got all apps: " + (allApps == null ? "null" : allApps.size()));
                    springboardService.close();

                    result = BackupResult.SUCCESS;
                    apps = allApps;
                }

            } catch (Exception e) {
                TransferLog.e("Exception in getApps", e);
            }
            return apps;
        }

        @Override
        protected void onPostExecute(List<App> param) {
            signalApps(mDeviceInfo, param, result);
        }
    }

    /**
     * The outcome reaches listeners through onAppList on the main thread, together with the device
     * and the BackupResult.
     */
    protected void getAppsAsync(DeviceInfo device) {
        new GetAppsAsyncTask().execute(device);
    }

}
