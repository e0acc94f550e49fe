/*
 * Declares callbacks for device connection, closure, disconnection and error events.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.mux;

interface DeviceListener {
	void onDeviceConnected(MuxDevice device);
	void onConnectionClosed(UsbMuxDevice device);
	void onDeviceDisconnected(MuxDevice device);
	void onDeviceError(MuxDevice connectedDevice);
}
