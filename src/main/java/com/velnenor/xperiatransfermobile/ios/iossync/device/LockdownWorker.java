/*
 * Runs on its own thread to connect to the device's lockdown service through the mux manager,
 * store its product version and start a session, then reports the outcome to the UsbMuxDevice
 * callbacks through activate, register or update. An SSL error makes it retry with a fresh
 * session. Other results lead to pairing, chosen by the major iOS version. On version 7 and later,
 * a failed pairing opens the insecure notification proxy with this worker as listener. A later
 * request_pair notification then pairs again and restarts the device's receiver.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.device;

import android.content.Context;

import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.TcpMuxManager;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.UsbMuxDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.notification.NotificationProxyClient;
import com.velnenor.xperiatransfermobile.ios.iossync.pairing.SettingsDatabase;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;

/**
 * Connects to lockdown, starts a session and pairs with the device, or listens
 * for pairing notifications from the device when pairing is not yet possible.
 */
public class LockdownWorker
implements NotificationProxyClient.NotificationListener, Runnable {
	
	private TcpMuxManager muxManager;
	private UsbMuxDevice callbacks;
	private SettingsDatabase settingsDatabase;
	
	private Thread thread;
	private boolean running;
	/**
	 * Set when startSession returns a result not handled by name, so that the version 7+ path
	 * skips pair() and goes straight to the notification proxy.
	 */
	private boolean failed;

	public LockdownWorker(Context context, UsbMuxDevice callbacks) {
		this.muxManager = TcpMuxManager.getInstance(context);
		this.callbacks = callbacks;
		settingsDatabase = SettingsDatabase.getInstance(context);
	}
	
	/**
	 * Each call creates and starts a new thread that runs run(); the check above only logs.
	 */
	public void start() {
		if (thread != null) {			
			TransferLogger.error("Already running");
		}
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		LockdownSession lockdown;
		String productVersion;
		// Loops again only after an SSL error, each time with a new session; every other result
		// either returns or breaks out to the pairing step.
		while (true) {
			lockdown = new LockdownSession(muxManager);
			// connectLockdown logs an IOException and returns false, so a failed connection is
			// reported through activate() and the thread ends.
			if (!connectLockdown(lockdown)) {
				callbacks.activate();
				return;
			}
			
			productVersion = lockdown.getStringValue("ProductVersion");
			IosSyncManager.getInstance().setProductVersion(productVersion);
			LockdownSession.LockdownResult result = lockdown.startSession();
			boolean again = false;
			
			switch (result) {
			
			// An invalid host ID leaves the loop with the session still open so that the pairing
			// code below can pair it.
			case LOCKDOWN_E_INVALID_HOST_ID:
				again = false;
				break;
				
			case LOCKDOWN_E_SUCCESS:
				lockdown.disconnect();					
				callbacks.register();
				return;
				
			// The session is dropped here and a new LockdownSession is built on the next pass.
			case LOCKDOWN_E_SSL_ERROR: 
				lockdown.disconnect();
				lockdown = null;
				again = true;					
				break;
				
			default:
				again = false;
				failed = true;
				break;
			}
			
			if (!again) {
				break;
			}
		}
				
		if (productVersion != null) {
			// The major version is the text before the first dot, for example "6.1.3" gives 6 and
			// "12.4" gives 12.
			int version = Integer.parseInt(productVersion.substring(0, productVersion.indexOf('.')));
			
			if (version >= 7) {
				queryDeviceName(lockdown);
				// The || short-circuits: when failed is set, pair() is not called and the
				// notification proxy is started instead.
				if (failed || lockdown.pair() != LockdownSession.LockdownResult.LOCKDOWN_E_SUCCESS) {
					startInsecureNotificationProxy(lockdown);
					lockdown.disconnect();
				} else {
					lockdown.disconnect();
					callbacks.register();
				}
			} else {
				// Older devices pair once and the session is closed before the result is mapped;
				// any result not listed produces no callback.
				LockdownSession.LockdownResult pairResult = lockdown.pair();
				lockdown.disconnect();
				
				switch (pairResult) {
				
				case LOCKDOWN_E_FAILED:
					TransferLogger.debug("Lockdown failed");
					callbacks.activate();
					break;
					
				case LOCKDOWN_E_PASSWORD_PROTECTED:
					callbacks.update();
					break;
					
				case LOCKDOWN_E_SUCCESS:
					callbacks.register();
					break;
					
				default:
					break;
				}
			}
		} else {
			lockdown.disconnect();
		}
	}
	
	private String getDeviceName() {
		String name = settingsDatabase.getOrCreateSettings().getDeviceName();
		if (name == null) {
			name = settingsDatabase.getOrCreateSettings().getDefaultDeviceName();
		}
		
		return name;
	}
	
	private void queryDeviceName(LockdownSession lockdownSession) {
		String deviceName = getDeviceName();
	}
		
	private void startInsecureNotificationProxy(LockdownSession lockdownSession) {
		ServiceInfo serviceInfo = lockdownSession.startServiceOrDefault("com.apple.mobile.insecure_notification_proxy");

		try {
			NotificationProxyClient client = new NotificationProxyClient(muxManager, callbacks, serviceInfo);
			client.observeNotification("com.apple.mobile.lockdown.request_host_buid");
			client.observeNotification("com.apple.mobile.lockdown.request_pair");
			client.startListening(this);
		} catch (IOException ex) {
			TransferLogger.error("Exception in startInsecureNotificationProxy", ex);				
		}
	}



	// Handles the lockdown pairing notifications relayed by the device's
	// insecure notification proxy.
	@Override
	public void onNotification(String notification) {
		// Called from the notification proxy's reader thread once startInsecureNotificationProxy
		// has registered this worker.
		if ("com.apple.mobile.lockdown.request_pair".equalsIgnoreCase(notification)) {
			// Pair again, then reset the attachment state and restart receiving.
			LockdownSession lockdownSession = new LockdownSession(muxManager);
			if (connectLockdown(lockdownSession)) {
				lockdownSession.pair();
				lockdownSession.disconnect();
			}
			
			// The callbacks run whether or not the new connection succeeded: mark attached,
			// detach, then restart the receiver.
			callbacks.setAttached(true);
			callbacks.detach();
			callbacks.restartReceiver();
		} else if ("com.apple.mobile.lockdown.request_host_buid".equalsIgnoreCase(notification)) {			
			// The session is disconnected even when connectLockdown returned false.
			LockdownSession lockdownSession = new LockdownSession(muxManager);
			connectLockdown(lockdownSession);
			queryDeviceName(lockdownSession);
			lockdownSession.disconnect();
		}
	}

	/**
	 * Turns a connect failure into false after logging, so callers can branch on it instead of
	 * catching IOException.
	 */
	private boolean connectLockdown(LockdownSession lockdownSession) {
		try {
			lockdownSession.connect(callbacks, "usbmuxd");
			return true;
		} catch (IOException ex) {
			TransferLogger.error("Exception connecting to lockdown", ex);
			return false;
		}
	}
}
