package com.velnenor.xperiatransfermobile.ios.iossync.device;

/**
 * Struct for RHS port and secure flag of a service, as returned from Lockdown.
 */
public class ServiceInfo {
	
	public ServiceInfo(int port, boolean secure) {
		this.port = port;
		this.secure = secure;
	}
	
	public int getPort() {
		return port;
	}
	
	public boolean getSecure() {
		return secure;
	}
	
	private int port;
	private boolean secure;
}
