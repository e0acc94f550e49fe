package com.velnenor.xperiatransfermobile.ios.iossync.lockdown;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

/**
 * 
 * Represents the device properties for a connected device.
 * When a device is connected to lockdown, the device properties
 * are fetched.And when connecting to other services, some low 
 * level property fields needs to be used in the communication.
 * Therefore this class was introduced to hold and retrieve
 * the device properties. See <code>Lockdown</code> for details.
 * 
 */
public class DeviceProperties {

    private static final boolean DEBUG = false;

    private Lockdown mLockdown;
    private String mProductVersion;
    private String mProductType;
    private String mBuildVersion;
    private String mDeviceClass;
    private String mDeviceName;
    private boolean mSupportsWifiSyncing;
    private boolean mSupportsAirTraffic;
    private String mBonjourFullServiceName;

    private NSDictionary mAllProperties;

    /**
     * Creates the properties for a device, reading them through
     * the given lockdown.
     * 
     * @param lockdown the <code>Lockdown</code> the properties was
     *            provided through.
     */
    public DeviceProperties(Lockdown lockdown) {
        mLockdown = lockdown;
        mProductVersion = mLockdown.getStringValue("ProductVersion");
        mProductType = mLockdown.getStringValue("ProductType");
        mBuildVersion = mLockdown.getStringValue("BuildVersion");
        mDeviceClass = mLockdown.getStringValue("DeviceClass");
        mDeviceName = mLockdown.getStringValue("DeviceName");
        mSupportsWifiSyncing = mLockdown.getBooleanValue("com.apple.mobile.wireless_lockdown",
                        "SupportsWifiSyncing");
        mSupportsAirTraffic = mLockdown.getBooleanValue("com.apple.mobile.iTunes",
                        "SupportsAirTraffic");
        mBonjourFullServiceName = mLockdown.getStringValue("com.apple.mobile.wireless_lockdown",
                        "BonjourFullServiceName");

        // Get and populate the 'mAllProperties' dictionary with entire set of device properties
        NSDictionary properties = (NSDictionary) mLockdown.getValue(null, null);
        properties.allKeys();
        mAllProperties = properties;
    }

    private String getStringValue(String key) {
        return mLockdown.getStringValue(key);
    }

    /** Get the product version. @return the product version. */
    public String getProductVersion() {
        return mProductVersion;
    }

    /** Get the product type. @return the product type. */
    public String getProductType() {
        return mProductType;
    }

    /** Get the build version. @return the build version. */
    public String getBuildVersion() {
        return mBuildVersion;
    }

    /** Get the device class. @return the device class. */
    public String getDeviceClass() {
        return mDeviceClass;
    }

    /** Get the device name. @return the device name. */
    public String getDeviceName() {
        return mDeviceName;
    }

    /** Get support for wifi sync. @return true if wifi sync is supported. */
    public boolean getSupportsWifiSyncing() {
        return mSupportsWifiSyncing;
    }

    /** Get support for air traffic. @return true if air traffic is supported. */
    public boolean getSupportsAirTraffic() {
        return mSupportsAirTraffic;
    }
    
    /** 
     * Get one specific device property.
     * 
     * @param key the property key to get
     * @return the property for the selected key. 
     */
    public NSObject getProperty(String key) {
        if (key == null) {
            return null;
        }

        return mAllProperties.objectForKey(key);
    }

    /**
     * Get one specific device property, representing it as a string.
     * 
     * @param key the property key to get
     * @return the selected property as a string.
     */
    public String getStringProperty(String key) {
        NSObject property = getProperty(key);
        if (property != null) {
            return property.toString();
        } else {
            return null;
        }
    }

    /**
     * Create a printable string of the properties.
     * 
     * @return the string with the major properties.
     */
    @Override
    public String toString() {
        return "Device properties> DeviceName: " + mDeviceName + " DeviceClass: " + mDeviceClass
                        + " ProductVersion: " + mProductVersion + " ProductType: " + mProductType
                        + " BuildVersion: " + mBuildVersion;
    }
}
