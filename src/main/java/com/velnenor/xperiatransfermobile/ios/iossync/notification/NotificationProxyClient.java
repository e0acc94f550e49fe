/*
 * Speaks the notification proxy protocol over the plist transport inherited from SecureConnection.
 * observeNotification and postNotification send command dictionaries. startListening starts a
 * NotificationReader thread that calls readNotification repeatedly while running is true and
 * passes each relayed name to the listener. All three plist methods are synchronized on this
 * client, so a send waits for any read in progress, which lasts up to 500 ms.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.notification;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile.ios.iossync.device.SecureConnection;
import com.velnenor.xperiatransfermobile.ios.iossync.device.ServiceInfo;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.MuxDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.TcpMuxManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;

/**
 * Client implementation for the Notification Proxy service.
 * This service allows us to listen to notifications that the device broadcasts, and also to 
 * post notifications of our own.
 *  We send:
 *    { Command: "ObserveNotification", Name: ... }
 *    { Command: "PostNotification",    Name: ... }
 *  The device will post:
 *    { Command: "RelayNotification", Name: ... }
 */
public class NotificationProxyClient extends SecureConnection 
{	    
    /**
     * Called on the reader thread, not on the thread that called startListening.
     */
    public interface NotificationListener
    {
        public void onNotification(final String notificationName);
    }
	
    private Thread thread;
    /**
     * Package-private so that NotificationReader can call it directly.
     */
    NotificationListener listener;
    /**
     * Volatile because it is written by stopListening or readNotification and read by the loop on
     * the reader thread.
     */
    volatile boolean running;
    
    public NotificationProxyClient(TcpMuxManager muxManager, MuxDevice connector, ServiceInfo serviceInfo) throws IOException {
    	super(muxManager, connector, serviceInfo);
    }
    
    /**
     * The listener is stored before the thread starts, so the first notification it reads has
     * somewhere to go.
     */
    public void startListening(NotificationListener listener) {
    	this.listener = listener;
        this.running = true;
        thread = new Thread(new NotificationReader(this));
        thread.start();
    }
    
    /**
     * Read the next notification and return it. Returns null if no notification was received.
     */
    public synchronized String readNotification() {
    	// Waits up to 500 ms; a null result means nothing arrived.
    	NSObject message = getPlistTransport().receivePlistWithTimeout(500);
    	String notification = null;
    	
    	if (message != null && message instanceof NSDictionary) {
			NSDictionary dict = (NSDictionary)message;

			String command = null;
			NSObject value = dict.objectForKey("Command");
			if (value != null && value instanceof NSString) {
				command = value.toString();
			}

			if ("RelayNotification".equals(command)) {
				value = dict.objectForKey("Name");
				if (value != null && value instanceof NSString) {
					notification = value.toString();
				}
			} else if ("ProxyDeath".equals(command)) {
				// After ProxyDeath the reader loop ends and closes the connection.
				this.running = false;
			} else {
				// A message without a string Command is logged as "Unknown command: null".
				TransferLogger.error("Unknown command: " + command);
			}
    	}
    	
    	return notification;
    }
    
    public void stopListening() {
    	this.running = false;
    }
    
    public synchronized void observeNotification(String notification) throws IOException {
    	NSDictionary dict = new NSDictionary();
        dict.put("Command", "ObserveNotification");
        dict.put("Name", notification);
        getPlistTransport().sendPlist(dict);
    }

    /**
     * Posts a notification to the device and expects no reply.
     */
    public synchronized void postNotification(String notification) throws IOException {
    	NSDictionary dict = new NSDictionary();
    	dict.put("Command", "PostNotification");    	
    	dict.put("Name", notification);
    	getPlistTransport().sendPlist(dict);
    	dict = new NSDictionary();
    }
}
