/*
 * Reads device identity values from a lockdown session once, in the constructor, and keeps them in
 * fields, so the getters and toString never query the device again. Besides the named values, the
 * constructor keeps the whole dictionary returned by getValue with a null domain and a null key,
 * and getProperty looks up any key in that snapshot.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.device;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class DeviceInfo {
    private LockdownSession client;
    private String productVersion;
    private String productType;
    private String buildVersion;
    private boolean supportsWifiSyncing;
    private boolean supportsAirTraffic;
    private String deviceClass;
    private String deviceName;
    private String hardwareModel;
    private String bonjourFullServiceName;
    /**
     * Root lockdown dictionary; the cast in the constructor throws ClassCastException if the
     * session returns another plist type for the null query.
     */
    private NSDictionary properties;

    public DeviceInfo(LockdownSession lockdown) {
        this.client = lockdown;

        productVersion = lockdown.getStringValue("ProductVersion");
        productType = lockdown.getStringValue("ProductType");
        buildVersion = lockdown.getStringValue("BuildVersion");
        deviceClass = lockdown.getStringValue("DeviceClass");
        deviceName = lockdown.getStringValue("DeviceName");
        hardwareModel = lockdown.getStringValue("HardwareModel");
        // The two flags and the Bonjour name are read with a domain argument, unlike the plain
        // string lookups above.
        supportsWifiSyncing = lockdown.getBoolValue("com.apple.mobile.wireless_lockdown", "SupportsWifiSyncing");
        supportsAirTraffic = lockdown.getBoolValue("com.apple.mobile.iTunes", "SupportsAirTraffic");
        bonjourFullServiceName = lockdown.getStringValueInDomain("com.apple.mobile.wireless_lockdown", "BonjourFullServiceName");

        NSDictionary root = (NSDictionary)lockdown.getValue(null, null);
        String[] keys = root.allKeys();
        this.properties = root;
    }

    public String getProductVersion() {
        return productVersion;
    }
    public String getProductType() {
        return productType;
    }
    public String getDeviceClass() {
        return deviceClass;
    }
    public String getDeviceName() {
        return deviceName;
    }
    public String getHardwareModel() {
        return hardwareModel;
    }

    /**
     * A null key returns null before the dictionary is touched; other keys are looked up in the
     * snapshot taken at construction.
     */
    public NSObject getProperty(String key) {
        if (key==null) {
            return null;
        }
        return properties.objectForKey(key);
    }

    @Override
    public String toString() {
        // Only five cached values are printed, and null fields print as "null"; for example, name
        // "A" and class "iPhone" give "Device properties> DeviceName: A DeviceClass: iPhone
        // ProductVersion: ...".
        StringBuilder sb=new StringBuilder();
        sb.append("Device properties>");
        sb.append(" DeviceName: ");
        sb.append(deviceName);
        sb.append(" DeviceClass: ");
        sb.append(deviceClass);
        sb.append(" ProductVersion: ");
        sb.append(productVersion);
        sb.append(" ProductType: ");
        sb.append(productType);
        sb.append(" BuildVersion: ");
        sb.append(buildVersion);
        return sb.toString();
    }
}
