/*
 * Describes a paired device: a numeric id, a uuid, the device's public key bytes, a network
 * service name and an OS version number. The escrow bag is not kept in the object: its setter and
 * getter forward to the CommandCenter singleton keyed by uuid, so every Device with the same uuid
 * sees the same bag.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.db;

import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile.ios.iossync.app.CommandCenter;

public class Device {
    private static final String KEY = "device";
    /**
     * Marks a device that has no id yet; the no-argument and id-less constructors use it.
     */
    public static final int NO_ID = -1;

    private int _id;
    private String uuid;
    private byte[] mDevicePublicKey;
    private String mBonjourFullServiceName;
    /**
     * No constructor sets this; it stays 0 until setIOSVersion is called.
     */
    private int mIOSVersion = 0;

    public Device() {
        this.set_id(NO_ID);
    }
    public Device(String uuid, byte[] devicePublicKey, String bonjourFullServiceName, NSObject escrowBag) {
        this(NO_ID, uuid, devicePublicKey, bonjourFullServiceName, escrowBag);
    }
    public Device(int _id, String uuid, byte[] devicePublicKey, String bonjourFullServiceName, NSObject escrowBag) {
        this.set_id(_id);
        // uuid must be set before setEscrowBag, because the bag is filed under the current uuid;
        // reversing these lines would store it under a null uuid.
        setUuid(uuid);
        setDevicePublicKey(devicePublicKey);
        setBonjourFullServiceName(bonjourFullServiceName);
        setEscrowBag(escrowBag);
    }
    public int get_id() {
        return _id;
    }
    public void set_id(int _id) {
        this._id = _id;
    }
    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    public byte[] getDevicePublicKey() {
        return mDevicePublicKey;
    }
    public void setDevicePublicKey(byte[] devicePublicKey) {
        mDevicePublicKey = devicePublicKey;
    }
    public String getBonjourFullServiceName() {
        return mBonjourFullServiceName;
    }
    public void setBonjourFullServiceName(String bonjourFullServiceName) {
        mBonjourFullServiceName = bonjourFullServiceName;
    }
    @Override
    public String toString() {
        return "Device: _id: " + _id + " uuid: " + uuid + " bonjour: " +  mBonjourFullServiceName;
    }
    public void setEscrowBag(NSObject escrowBag) {
        CommandCenter.getInstance().setEscrowBag(uuid, escrowBag);
    }
    public NSObject getEscrowBag() {
        // Looks up by the current uuid, so changing uuid after storing a bag makes that bag
        // unreachable through this object.
        return CommandCenter.getInstance().getEscrowBag(uuid);
    }
    public void setIOSVersion(int version) {
        mIOSVersion = version;
    }
    public int getIOSVersion() {
        return mIOSVersion;
    }
}
