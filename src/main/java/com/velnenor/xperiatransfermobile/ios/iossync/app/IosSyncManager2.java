/*
 * Tracks iOS devices reached over USB or Wi-Fi and builds a per-device DeviceSession for each one.
 * USB attach and detach calls, Bonjour discovery and the WifiMonitor threads feed devices into
 * Mux. Mux reports back through onDeviceEvent, and event 1 starts a background DeviceSetupTask
 * that talks to lockdown and stores the session in the sessions map, keyed by device. Results
 * reach SyncListeners and DeviceListeners on whichever thread runs the notify method. release()
 * suspends and interrupts the monitors, disconnects mux, stops discovery and then nulls those
 * fields.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.dd.plist.NSArray;
import com.velnenor.xperiatransfermobile.ios.iossync.device.DeviceInfo;
import com.velnenor.xperiatransfermobile.ios.iossync.device.LockdownSession;
import com.velnenor.xperiatransfermobile.ios.iossync.device.ServiceInfo;
import com.velnenor.xperiatransfermobile.ios.iossync.discovery.BonjourDiscovery;
import com.velnenor.xperiatransfermobile.ios.iossync.discovery.BonjourService;
import com.velnenor.xperiatransfermobile.ios.iossync.iconstate.IconStateService;
import com.velnenor.xperiatransfermobile.ios.iossync.tetheredsync.TetheredSync;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.Mux;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.MuxDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.TcpMuxManager;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.WifiDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.pairing.Device;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.ios.playlists.Playlist;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IosSyncManager2 implements BonjourDiscovery.DeviceListener, Mux.DeviceEventListener {
    
    /**
     * Filled in by DeviceSetupTask. syncDataClasses is null when the device returned no list, and
     * monitor is set only for WifiDevice sessions.
     */
    public class DeviceSession {
		public MuxDevice device;
		public DeviceInfo deviceInfo;
		public String[] syncDataClasses;
		public WifiMonitor monitor;
	}

	/**
	 * Runs the lockdown handshake off the main thread and hands the session to SyncListeners from
	 * onPostExecute. Any exception makes the result null, so listeners can receive null.
	 */
	private class DeviceSetupTask extends AsyncTask<MuxDevice, Void, DeviceSession> {

		protected void onSessionReady(DeviceSession session) {
			notifySessionAdded(session);
		}

		@Override
		protected DeviceSession doInBackground(MuxDevice... params) {
			DeviceSession result;
			LockdownSession lockdown = null;
			try {
				MuxDevice device = params[0];
				TcpMuxManager dispatcher = muxManager;
				lockdown = new LockdownSession(dispatcher);
				// These steps share one connection and must run in order, because pairing and
				// enabling Wi-Fi sync come before any value is read. Any throw jumps to the catch,
				// which disconnects.
				lockdown.connect(device, "IOSSyncHelper");
				lockdown.ensurePaired();
				lockdown.enableWifiSync();
				DeviceInfo deviceInfo = new DeviceInfo(lockdown);
				String[] syncDataClasses = loadSyncDataClasses(lockdown);
				TetheredSync tetheredSync = new TetheredSync(lockdown);
				tetheredSync.loadSettings();
				// Every read through lockdown (DeviceInfo, the data classes, TetheredSync) must
				// happen above this line, because the session is stopped here.
				lockdown.stopSession();
				lockdown.disconnect();
				// An existing session is reused, so a reconnect refreshes deviceInfo and
				// syncDataClasses in place and a device gets at most one monitor.
				DeviceSession session = sessions.get(device);
				if (session == null) {
					session = new IosSyncManager2.DeviceSession();
					session.device = device;
					sessions.put(device, session);
					// The monitor starts with suspended true, so its thread blocks until
					// resumeWifiMonitor is called.
					if (device instanceof WifiDevice) {
					    if(session.monitor == null){
    						session.monitor = new WifiMonitor();
    						session.monitor.session = session;
    						session.monitor.start();
					    }
					}
				}
				session.deviceInfo = deviceInfo;
				session.syncDataClasses = syncDataClasses;
				result = session;
			}
			catch (Exception e) {
				e.printStackTrace();
				if (lockdown != null) {
					lockdown.disconnect();
				}
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(DeviceSession session) {
			onSessionReady(session);
		}

		/**
		 * Returns null when the SyncDataClasses key is absent. Otherwise the array is copied
		 * element by element through toString(), so a three-entry array gives a String[3].
		 */
		private String[] loadSyncDataClasses(LockdownSession lockdown) {
			NSArray dataClasses = (NSArray) lockdown.getValue("com.apple.mobile.iTunes", "SyncDataClasses");
			if (dataClasses == null) {
				TransferLogger.error("Failed to get sync data classes");
				return null;
			}
			String[] syncDataClasses = new String[dataClasses.count()];
			TransferLogger.info("SyncDataClasses:\n" + dataClasses.toASCIIPropertyList());
			for (int i = 0; i < dataClasses.count(); i++) {
				syncDataClasses[i] = dataClasses.objectAtIndex(i).toString();
			}
			return syncDataClasses;
		}

	}

	/**
	 * Checks a Wi-Fi device by opening a TCP connection to port 62078, then reports the device as
	 * found or lost through the manager. While suspended it blocks in wait().
	 */
	public class WifiMonitor extends Thread {

		boolean suspended = true;

	    /**
	     * Pause between probes. suspendMonitoring resets it to 1500.
	     */
	    int intervalMs = 1500;
        
        /**
         * Together with lastSeenTime, this makes a Bonjour restart happen at most once per
         * reported loss.
         */
        private boolean disconnectNotified;
        
        /**
         * Set when a loss is reported. Before any loss it is 0, so an unreachable, already closed
         * device triggers a Bonjour restart on the first probe.
         */
        private long lastSeenTime;
        
        public WifiMonitor(){
            super();
            this.setName("WifiMonitor");
        }
        
        public void setInterval(int intervalInMillisecond){
           TransferLogger.debug("WifiMonitor interval = "+intervalInMillisecond);
            intervalMs = intervalInMillisecond;
        }
        
        /**
         * Not synchronized: it only flips the flag. A probe already in progress sees !suspended as
         * false and takes no action.
         */
        public void suspendMonitoring(){
            TransferLogger.debug("Suspend WifiMonitor");
            suspended = true;
            intervalMs = 1500;
        }
        
        /**
         * Must hold the monitor lock to call notify(), which wakes the wait() in run().
         */
        public synchronized void resumeMonitoring(){
            TransferLogger.debug("Resume WifiMonitor");
            suspended = false ;
            notify();
        }

		DeviceSession session;

		@Override
		public void run() {
			try {
				// The cast holds because only WifiDevice sessions get a monitor.
				WifiDevice device = (WifiDevice) session.device;
				while (true) {	
					synchronized (this) {
						while (this.suspended)
                            wait();
					}
					// A probe can block for up to 60 seconds, so one loop pass can take 60000 ms
					// plus intervalMs.
					boolean reachable = isReachable(device.getAddress(), 60000);
					// Reachable but marked closed means it came back, so it is re-added. suspended
					// is checked again because it may have been set during the probe.
					if (reachable && device.isClosed() && !suspended) {
					    TransferLogger.debug("WifiMonitor rediscovered " + device.getIdentifier());
					    /** Notify "device connected" */
						onWifiDeviceFound(device.getIdentifier(), device.getAddress(), device.getPort());
					} else if (!reachable && !device.isClosed() && !suspended) {
						TransferLogger.debug("WifiMonitor: wifi disconnected" );
						/** Notify "device disconnected" */
						onWifiDeviceLost(device.getIdentifier());
						lastSeenTime = System.currentTimeMillis();
	                    disconnectNotified  = false;
					}
					/**
					 * If not reachable for more then 2 minutes, try to start bonjour.
					 */
					if( !reachable && !suspended && System.currentTimeMillis() - lastSeenTime > 2 * 60 * 1000 && !disconnectNotified){
					    disconnectNotified = true;
					    startBonjourBrowsing();
					}
					// An interrupt during this sleep or during wait() ends the thread through the
					// catch, which release() relies on.
					Thread.sleep(intervalMs);
				}
			} catch (InterruptedException ex) {
				TransferLogger.debug("WifiMonitor stopped");
			}
		}

		/**
		 * Returns true only when connect succeeds. A timeout or any other IOException is logged
		 * and gives false.
		 */
		private boolean isReachable(InetAddress address, int timeoutMs) {
			Socket socket = new Socket();
			boolean connected = false;
			try {
				socket.connect(new InetSocketAddress(address, 62078), timeoutMs);
				connected = socket.isConnected();
				socket.close();
			} catch (IOException e) {
				TransferLogger.debug("WifiMonitor: " + e);
			}
			return connected;
		}
	}

	/**
	 * Starts the springboard service through lockdown, reads icon states as Playlist objects and
	 * delivers them with a status to SyncListeners on the main thread.
	 */
	private class AppListLoader extends AsyncTask<DeviceSession, Void, List<Playlist>> {
		private DeviceSession session;
		private TransferResult result;

		@Override
		protected List<Playlist> doInBackground(DeviceSession... params) {
			return load(params);
		}

		@Override
		protected void onPostExecute(List<Playlist> result) {
			deliver(result);
		}

		protected List<Playlist> load(DeviceSession... params) {
			// Stays ERROR_OTHER, with a null list, unless the service starts and getIconStates
			// returns without throwing.
			result = TransferResult.ERROR_OTHER;
			List<Playlist> playlists = null;
			try {
				session = params[0];			
				
				MuxDevice device = session.device;				
				TcpMuxManager dispatcher = muxManager;

				ServiceInfo service = new LockdownSession(dispatcher).startService(device, "IOSSyncHelper", "com.apple.springboardservices");
				if (service != null) {
					IconStateService apps = new IconStateService(dispatcher, device, service);
					TransferLogger.info("Calling getAllApps");
					List<Playlist> loaded = apps.getIconStates();
					TransferLogger.info("Got all apps: " + (loaded == null ? "null" : loaded.size()));
					apps.close();
					result = TransferResult.SUCCESS;
					playlists = loaded;
				}
			} catch (Exception e) {
				TransferLogger.error("Exception in getApps", e);
			}
			return playlists;
		}

		/**
		 * The parameter is the loaded list, while this.result is the status field that load() set.
		 */
		protected void deliver(List<Playlist> result) {
			notifySyncListenersAppsLoaded(session, result, this.result);
		}

	}


	private Mux mux;

	private List<SyncListener> syncListeners = new ArrayList<SyncListener>();

	/**
	 * Entries are added by DeviceSetupTask and removed only on USB detach, so a lost Wi-Fi device
	 * keeps its session and monitor and can be rediscovered.
	 */
	private HashMap<MuxDevice, DeviceSession> sessions = new HashMap<MuxDevice, DeviceSession>();
	
	private TcpMuxManager muxManager;

	private UsbManager usbManager;

	private boolean wifiEnabled;

	private BonjourService bonjourBrowser;

   private List<DeviceListener> deviceListeners = new ArrayList<DeviceListener>();

	/**
	 * Called when Wi-Fi is enabled and by a WifiMonitor after two minutes unreachable. It does
	 * nothing once release() has nulled bonjourBrowser.
	 */
	public void startBonjourBrowsing() {
		if (bonjourBrowser != null) {
			bonjourBrowser.resetDiscovery();	
			// Setting for a run without Bonjour: the address of an iPhone reachable over Wi-Fi.
			String address = System.getProperty("xt.ios.wifiAddress");
			if (address != null) {
				try {
					// The address string serves as the device identifier, with the same port the
					// monitor probes.
					onWifiDeviceFound(address, InetAddress.getByName(address), 62078);
				} catch (IOException e) {
					TransferLogger.error("xt.ios.wifiAddress: " + e);
				}
			}
		}
	}
	
	public void stopBonjourBrowsing() {
		if (bonjourBrowser != null) {
		    bonjourBrowser.stopDiscovery();
		}		
	}
	
	public boolean isWifiEnabled() {
		return wifiEnabled;
	}
	
	/**
	 * Disabling suspends every session's monitor, but enabling does not resume them; that happens
	 * only through resumeWifiMonitor.
	 */
	public void setWifiEnabled(boolean enabled){	
		TransferLogger.debug("setWifiEnabled = " + enabled);
		this.wifiEnabled = enabled;
		if (this.wifiEnabled) {
			startBonjourBrowsing();
		} else {			
			stopBonjourBrowsing();
			for (MuxDevice d : sessions.keySet()) {
				suspendWifiMonitor(d);
			}
		}
		
	}
	
	/**
	 * Listeners run on the caller's thread, which may be a monitor thread, a Bonjour callback or
	 * the main thread.
	 */
	private void notifyDeviceAdded(MuxDevice device) {
		TransferLogger.debug();
		for (int i = 0; i < deviceListeners.size(); i++) {
			DeviceListener listener = deviceListeners.get(i);
			listener.onResult(device);
		}
	}
	
	private void notifyDeviceRemoved(MuxDevice device) {
		for (int i = 0; i < deviceListeners.size(); i++) {
         DeviceListener listener = deviceListeners.get(i);
			listener.onDeviceRemoved(device);
		}
	}
	
	private void notifyDeviceReady(MuxDevice device) {
		for (DeviceListener listener : deviceListeners) {
			listener.onDeviceReady(device);
		}
	}

	private void notifyWifiDeviceFound() {
		for (DeviceListener listener : deviceListeners) {
			listener.onWifiConnected();
		}
	}

	private void notifySyncListenersChanged() {
        TransferLogger.debug();
		for (int i = 0; i < syncListeners.size(); i++) {
			SyncListener listener = syncListeners.get(i);
			listener.onSyncSessionsChanged();
		}		
	}
	
	/**
	 * session is null when setup failed.
	 */
	void notifySessionAdded(DeviceSession session) {
		for (int i = 0; i < syncListeners.size(); i++) {
			SyncListener listener = syncListeners.get(i);
			listener.onResult(session);
		}
	}


	/**
	 * Called when a new device has been connected to the usb port.
	 * 
	 */
	public void onUsbDeviceAttached(UsbDevice usbDevice) {
		TransferLogger.debug("usbDevice = "+usbDevice);
		boolean isSupportedDevice = Mux.isSupportedDevice(usbDevice);
		TransferLogger.debug("mMux.isIOSDevice(usbDevice) = " + isSupportedDevice);
		if (isSupportedDevice) {
	       TransferLogger.debug("mMux.getDevice(usbDevice) == null = " +( mux.findConnectedDevice(usbDevice) == null));
	       IddReporter.setTransferMethod(IddEventKeys.TransferMethod.CABLE);
			if (mux.findConnectedDevice(usbDevice) == null) {
				boolean added = mux.connectDevice(usbDevice);
	            TransferLogger.debug("mMux.addDevice(usbDevice) = " + added);
				if (added) {
	               MuxDevice muxDevice = mux.findConnectedDevice(usbDevice);
	               notifySyncListenersChanged();
		           notifyDeviceAdded(muxDevice);
				}
			}

		}
	}	

	/**
	 * Synchronized with onWifiDeviceLost so a monitor thread and Bonjour callbacks cannot
	 * interleave updates to one device. Address, port and the open state are set before listeners
	 * and mux hear of it.
	 */
	private synchronized void onWifiDeviceFound(String bonjourFullServiceName, InetAddress address, int port) {
		TransferLogger.info("bonjourFullServiceName = "+bonjourFullServiceName);
		IddReporter.setTransferMethod(IddEventKeys.TransferMethod.WIFI);
		WifiDevice device = mux.getOrAddWifiDevice(bonjourFullServiceName);		
		if (device != null) {
			device.setAddress(address);
			device.setPort(port);
			device.setClosed(false);
			notifySyncListenersChanged();
			notifyDeviceAdded(device);
			mux.onDeviceConnected(device);
		}
		
	}

	/**
	 * Called when a device has been disconnected from the usb port.
	 * 
	 */
	public void onUsbDeviceDetached(UsbDevice usbDevice) {
		MuxDevice muxDevice = mux.findConnectedDevice(usbDevice);
		if (muxDevice != null) {
			mux.disconnectDevice(usbDevice);
			sessions.remove(muxDevice);
			notifySyncListenersChanged();
			notifyDeviceRemoved(muxDevice);
		}
	}
	
	/**
	 * A device that is already closed is skipped, so repeated loss reports do not repeat the
	 * removal notices.
	 */
	private synchronized void onWifiDeviceLost(String bonjourFullServiceName) {
		WifiDevice device = mux.getOrAddWifiDevice(bonjourFullServiceName);	
		if (device != null && !device.isClosed()) {	         
			device.stop();
			notifySyncListenersChanged();
			notifyDeviceRemoved(device);
		}
	}
	
    /**
     * The manager registers itself as the listener for both Bonjour and Mux, so discovery and
     * device events all come back through this object.
     */
    public IosSyncManager2(Context context, UsbManager usbManager) {
		super();
        this.usbManager = usbManager;
		bonjourBrowser = new BonjourService(context);
        bonjourBrowser.addListener(this);
        mux = new Mux(context, usbManager);
		mux.addListener(this);
        muxManager = TcpMuxManager.getInstance(context);
	}

	/**
	 * True when getConnectedDeviceName finds a name from Bonjour or from the xt.ios.wifiAddress
	 * property.
	 */
	public boolean hasConnectedDevice() {
		return getConnectedDeviceName() != null;
	}

    public String getConnectedDeviceName() {
        String ret = null;
        if (bonjourBrowser != null) {
            Device wifiDevice = bonjourBrowser.getKnownDevice();
            if (wifiDevice != null) {
                ret = wifiDevice.getUuid();
            }
        }
        // Without Bonjour the phone at the setting's address is the known one, named by its
        // lockdown id once read and by the address until then.
        String address = System.getProperty("xt.ios.wifiAddress");
        if (ret == null && address != null && mux != null) {
            String id = mux.getOrAddWifiDevice(address).getDeviceId();
            ret = id != null ? id : address;
        }
        return ret;
    }

	public DeviceSession getSession(MuxDevice device) {
		if(device == null)
			return null;
		return sessions.get(device);
	}

	public TcpMuxManager getMuxManager() {
		return muxManager;
	}	

	/**
	 * Returns the first supported device in HashMap order, which is unspecified, so with several
	 * iOS devices attached the choice is arbitrary.
	 */
	public UsbDevice findUsbIosDevice() {
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		for (UsbDevice d : deviceList.values()) {
			if (Mux.isSupportedDevice(d)) {
				return d;
			}
		}
		return null;
	}
	
	public void suspendWifiMonitor(MuxDevice device){
	   WifiMonitor wifimonitor = getWifiMonitor(device);
		if (wifimonitor != null) {
			wifimonitor.suspendMonitoring();
		}
	}
	
	public void resumeWifiMonitor(MuxDevice device){
	   WifiMonitor wifimonitor = getWifiMonitor(device);
		if (wifimonitor != null) {
			wifimonitor.resumeMonitoring();
		}
	}
	
	public void setWifiMonitorInterval(MuxDevice device, int interval){
	    WifiMonitor wifimonitor = getWifiMonitor(device);
	    if(wifimonitor != null){
	        wifimonitor.setInterval(interval);
	    }
	}
	
	/**
	 * Null for a null device, a USB device or a device without a session.
	 */
	private WifiMonitor getWifiMonitor(MuxDevice device){
		if(device != null && device instanceof WifiDevice){
            DeviceSession session = getSession(device);
            if (session != null) {
               return session.monitor;
            }
		
		}
		return null;
	}

	@Override
	public void onDeviceFound(Device device, InetAddress address, int port) {
	    TransferLogger.info("address: "+address+" port: "+port);
		onWifiDeviceFound(device.getBonjourName(), address, port);
	}

	@Override
	public void onReady() {
		for (DeviceListener listener : deviceListeners) {	
            listener.onWifiDisconnected();
		}
	}

	@Override
	public void onDeviceEvent(int event, MuxDevice device) {
	   if (event == 1) {
   		TransferLogger.info("EVENT_READY");
   		startDeviceSetup(device);
   	} else if (event == 2) {
   		TransferLogger.info("EVENT_REMOVE");
   	} else if (event == 3) {
           notifyDeviceReady(device);
   	} else if (event == 4) {
           notifyWifiDeviceFound();
    }
	}
	
	/**
	 * execute() uses AsyncTask's default serial executor, so setups queue behind each other and
	 * behind app list loads.
	 */
	public void startDeviceSetup(MuxDevice device) {
	   new DeviceSetupTask().execute(device);
	}


	/**
	 * onResult may receive null when setup failed.
	 */
	public interface SyncListener{
		public void onSyncSessionsChanged();
		public void onResult(IosSyncManager2.DeviceSession session);
		public void onAppsLoaded(IosSyncManager2.DeviceSession session, List<Playlist> playlists, TransferResult result);
	}

	public interface DeviceListener{
		public void onWifiConnected();
		public void onWifiDisconnected();
		public void onResult(MuxDevice device);
		public void onDeviceRemoved(MuxDevice device);
		public void onDeviceReady(MuxDevice device);
	}
	
	public void addSyncListener(SyncListener listener){
		syncListeners.add(listener);
	}
	
	public void addDeviceListener(DeviceListener listener){
		deviceListeners.add(listener);
	}
	
    /**
     * Release all device resources
     */
    public void release() {
        if (syncListeners != null) {
        	syncListeners.clear();
        }
        // Suspended first, so a probe still running acts on nothing once mux is cleared.
        for (DeviceSession session : sessions.values()) {
        	if (session.monitor != null) {
        		session.monitor.suspendMonitoring();
        		session.monitor.interrupt();
        	}
        }
        if(muxManager != null){
        	muxManager = null;
        }
        if(mux != null){
        	mux.disconnectAll();
        	mux = null;
        }
        if (bonjourBrowser != null) {
        	bonjourBrowser.stopDiscovery();
        	bonjourBrowser = null;  
        }
    }
   
    @Override
    protected void finalize() {
        release();
    }

	private void notifySyncListenersAppsLoaded(DeviceSession session, List<Playlist> playlists, TransferResult result) {
		for (int i = 0; i < syncListeners.size(); i++) {
			SyncListener listener = syncListeners.get(i);
			listener.onAppsLoaded(session, playlists, result);
		}
	}

	/**
	 * Results arrive later through SyncListener.onAppsLoaded.
	 */
	protected void loadAppList(DeviceSession session) {
		new AppListLoader().execute(session);
	}

}
