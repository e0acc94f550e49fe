/*
 * Keeps the registry of connected devices, USB and Wi-Fi, and relays device events to registered
 * listeners. connectDevice opens a USB device, finds its mux interface and endpoints, sets its
 * configuration through native code and claims the interface. It then wraps all of this in a
 * UsbMuxDevice that reports back here as its DeviceListener. Those callbacks become numbered
 * events for each DeviceEventListener. disconnectDevice and disconnectAll stop devices and drop
 * them from the list.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.mux;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.List;

public class Mux implements DeviceListener {
    static {
        // setConfiguration is native and resolved from this library, so the library must load
        // before any Mux method runs.
        System.loadLibrary("usbmux");
    }

    /**
     * Holds at most one UsbMuxDevice per USB device (connectDevice checks first) and one
     * WifiDevice per identifier.
     */
    private List<MuxDevice> devices = new ArrayList<MuxDevice>();

    private final Context context;
    private UsbManager usbManager;
    private List<DeviceEventListener> listeners;

    /**
     * Event codes sent: 1 connected, 2 disconnected, 3 error, 4 connection closed.
     */
    public interface DeviceEventListener {
        public void onDeviceEvent(int eventCode, MuxDevice device);
    }

    public Mux(Context _context, UsbManager _usbManager) {
        context = _context;
        usbManager = _usbManager;
        listeners = new ArrayList<DeviceEventListener>();
    }

    /**
     * Vendor id must be 0x05AC and product id within 0x1290 to 0x12AF inclusive. For example,
     * product 0x12A8 passes and 0x12B0 fails.
     */
    public static boolean isSupportedDevice(UsbDevice usbDevice) {
        boolean supported = ((0x05AC == usbDevice.getVendorId()) &&
                (0x1290 <= usbDevice.getProductId()) && (0x12AF >= usbDevice.getProductId()));
        return supported;
    }

    public static boolean isIOSDevice(UsbDevice usbDevice) {
        return isSupportedDevice(usbDevice);
    }

    /**
     * Returns the existing entry for an identifier, creating and registering one only on first
     * use. A null identifier registers nothing.
     */
    public WifiDevice getOrAddWifiDevice(String identifier) {
        if (identifier == null) {
            return null;
        }
        WifiDevice wifiDevice = findWifiDevice(identifier);
        if (wifiDevice == null) {
            TransferLogger.debug("Add new wifi device " + identifier);
            wifiDevice = new WifiDevice(identifier);
            devices.add(wifiDevice);
        }
        return wifiDevice;
    }

    public MuxDevice findConnectedDevice(UsbDevice dev) {
        if (dev == null) {
            return null;
        }
        return findUsbDevice(dev);
    }

    /**
     * Matches either by UsbDevice equality or by equal device name, so a new UsbDevice object for
     * the same device path still finds its entry.
     */
    private MuxDevice findUsbDevice(UsbDevice dev) {
        for (int i = 0; i < devices.size(); i++) {
            MuxDevice mdev = devices.get(i);
            if (mdev instanceof UsbMuxDevice) {
                UsbMuxDevice d = (UsbMuxDevice) mdev;
                if (d.getUsbDevice().equals(dev) || dev.getDeviceName().equals(d.getUsbDevice().getDeviceName())) {
                    return d;
                }
            }
        }
        return null;
    }

    private WifiDevice findWifiDevice(String identifier) {
        for (int i = 0; i < devices.size(); i++) {
            MuxDevice device = devices.get(i);
            if (device instanceof WifiDevice) {
                WifiDevice wifiDevice = (WifiDevice) device;
                if (wifiDevice.getIdentifier() != null && wifiDevice.getIdentifier().equals(identifier)) {
                    return wifiDevice;
                }
            }
        }
        return null;
    }

    /**
     * Returns false without side effects if the device is already registered. On success the new
     * UsbMuxDevice is registered and its receive thread is already running.
     */
    public boolean connectDevice(UsbDevice dev) {
        if (findUsbDevice(dev) != null) {
            return false;
        }

        // Milliseconds slept between openDevice attempts after a SecurityException.
        final int RETRY_COUNT_MS = 500;

        UsbDeviceConnection usbDeviceConnection = null;
        boolean doRetry = false;
        // Keeps retrying until the device can be opened or the thread is interrupted
        do {
            try {
                // openDevice returning null also ends the loop; the null check after the interface
                // scan then returns false.
                usbDeviceConnection = usbManager.openDevice(dev);
                doRetry = false;
            } catch (java.lang.SecurityException e) {
                TransferLogger.error("SecurityException in openDevice, retrying..");
                doRetry = true;
            }

            if (doRetry) {
                try {
                    Thread.sleep(RETRY_COUNT_MS);
                }
                catch (InterruptedException eRetry) {
                    eRetry.printStackTrace();
                    // Restores the interrupt flag so callers can still see it, and gives up
                    // retrying.
                    Thread.currentThread().interrupt();
                    doRetry = false;
                }
            }

        } while (doRetry);

        UsbInterface usbInterface = null;
        UsbEndpoint inEndpoint = null;
        UsbEndpoint outEndpoint = null;

        // Find the usbmux interface
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface iface = dev.getInterface(i);
            if (0xFF != iface.getInterfaceClass() ||
                0xFE != iface.getInterfaceSubclass() ||
                0x02 != iface.getInterfaceProtocol()) {
                continue;
            }

            // Found the mux interface; look for both endpoints and store reference to interface
            if (iface.getEndpoint(0).getDirection() == UsbConstants.USB_DIR_IN &&
                iface.getEndpoint(1).getDirection() == UsbConstants.USB_DIR_OUT) {
                inEndpoint = iface.getEndpoint(0);
                outEndpoint = iface.getEndpoint(1);
                usbInterface = iface;
            } else if (iface.getEndpoint(0).getDirection() == UsbConstants.USB_DIR_OUT &&
                iface.getEndpoint(1).getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = iface.getEndpoint(1);
                outEndpoint = iface.getEndpoint(0);
                usbInterface = iface;
            } else {
                usbInterface = iface;
            }
        }

        // An opened connection is closed on every failure path, so a false result never leaves the
        // device open.
        if (usbInterface == null || inEndpoint == null || outEndpoint == null || usbDeviceConnection == null) {
            if (usbDeviceConnection != null) {
                usbDeviceConnection.close();
            }
            return false;
        }

        int fd = usbDeviceConnection.getFileDescriptor();
        // Configuration value 4 is applied through the connection's file descriptor before
        // claiming; the native result is not checked.
        setConfiguration(fd, 4);
        // force=true lets the claim detach a kernel driver holding the interface.
        boolean claim_result = usbDeviceConnection.claimInterface(usbInterface, true);
        if (claim_result) {
            // Passing this Mux as the listener routes the device's register, detach, update and
            // activate calls into notifyListeners.
            UsbMuxDevice muxDevice = new UsbMuxDevice(dev, usbInterface, usbDeviceConnection, inEndpoint, outEndpoint,
                    getContext(), this);
            devices.add(muxDevice);
            return true;
        }
        usbDeviceConnection.close();
        return false;
    }

    /**
     * Only the first matching entry is stopped and removed. Returning right after the removal
     * keeps the for-each loop from iterating on a modified list.
     */
    public void disconnectDevice(UsbDevice dev) {
        if (dev == null) {
            return;
        }

        for (MuxDevice mdev : devices) {
            if (!(mdev instanceof UsbMuxDevice)) {
                continue;
            }

            UsbMuxDevice d = (UsbMuxDevice) mdev;
            if (dev.equals(d.getUsbDevice())) {
                devices.remove(d);
                d.stop();
                return;
            }
            else if (dev.getDeviceName().equals(d.getUsbDevice().getDeviceName())) {
                d.stop();
                devices.remove(d);
                return;
            }
        }
    }

    private native int setConfiguration(int fd, int configuration);

    private void notifyListeners(int eventCode, MuxDevice device) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onDeviceEvent(eventCode, device);
        }
    }

    public void addListener(DeviceEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Stops every device before clearing, so no running device is left untracked.
     */
    public void disconnectAll() {
        for (MuxDevice mdev : devices) {
            mdev.stop();
        }
        devices.clear();
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onDeviceConnected(MuxDevice device) {
        notifyListeners(1, device);
    }

    @Override
    public void onDeviceDisconnected(MuxDevice device) {
        notifyListeners(2, device);
    }

    @Override
    public void onConnectionClosed(UsbMuxDevice device) {
        notifyListeners(4, device);
    }

    @Override
    public void onDeviceError(MuxDevice device) {
        notifyListeners(3, device);
    }
}
