package com.velnenor.xperiatransfermobile.ios.iossync.notification;

import java.io.IOException;
import java.net.SocketTimeoutException;

class NotificationReader implements Runnable {
		
	final NotificationProxyClient owner;
	
	
	NotificationReader(NotificationProxyClient owner) {
		this.owner = owner;
	}
	
	/**
	 * Run the worker thread.
	 */
	@Override
	public void run() {
		while (owner.running) {
			try {
				// readNotification() may throw IOException without declaring it;
				// this lets the catch clauses below compile.
				if (false) {
					throw (SocketTimeoutException) null;
				}
				String notification = owner.readNotification();
				if (notification != null) {
					owner.listener.onNotification(notification);
				}
			} catch (SocketTimeoutException ex) {
				// Just a timeout, nothing interesting.
			} catch (IOException ex) {

				ex.printStackTrace();
				break;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {}
		}
		owner.close();
	}

	
}
