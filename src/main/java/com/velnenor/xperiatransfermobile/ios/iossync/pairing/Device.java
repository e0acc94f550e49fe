package com.velnenor.xperiatransfermobile.ios.iossync.pairing;

import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;

/**
 * Paired-device record. The escrow bag is not a field: it lives in IosSyncManager, keyed by this
 * object's uuid.
 */
public class Device {

    /**
     * -1 means the device has not been saved to the devices table yet.
     */
    private int rowId;

    private String uuid;

    private byte[] publicKey;

    private String bonjourName;

    private int status = 0;

    public Device() {
        // default row id is -1 meaning a new device doesn't have a row id yet.
        setRowId(-1);
    }

    public Device(int rowId, String uuid, byte[] publicKey, String bonjourName, NSObject escrowBag) {
        setRowId(rowId);
        setUuid(uuid);
        setPublicKey(publicKey);
        setBonjourName(bonjourName);
        // Must come after setUuid, because the bag is stored under the current uuid.
        setEscrowBag(escrowBag);
    }

    public Device(String uuid, byte[] publicKey, String bonjourName, NSObject escrowBag) {
        this(-1, uuid, publicKey, bonjourName, escrowBag);
    }

    /**
     * @return the rowId
     */
    public int getRowId() {
        return this.rowId;
    }

    /**
     * @param rowId the rowId to set
     */
    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    /**
     * @return the uuid
     */
    public String getUuid() {
        return this.uuid;
    }

    /**
     * @param uuid the uuid to set
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * @return the publicKey
     */
    public byte[] getPublicKey() {
        return this.publicKey;
    }

    /**
     * @param publicKey the publicKey to set
     */
    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * @return the fullbonjourName
     */
    public String getBonjourName() {
        return this.bonjourName;
    }

    /**
     * @param fullbonjourName the fullbonjourName to set
     */
    public void setBonjourName(String fullbonjourName) {
        this.bonjourName = fullbonjourName;
    }

    @Override
    public String toString() {
        return "Device: _id: " + this.rowId + " uuid: " + this.uuid + " bonjour: "
                                                            + this.bonjourName;
    }

    /**
     * Sets the escrowbag for this device.
     *
     * @param escrowBag The escrowbag as a NSObject
     */
    public void setEscrowBag(NSObject escrowBag) {
        // Stored under the uuid held at call time. If the uuid changes later, getEscrowBag looks
        // under the new uuid.
        IosSyncManager.getInstance().putDeviceKey(this.uuid, escrowBag);
    }

    /**
     * Returns the escrowbag for this device.
     *
     * @return The escrowbag as a NSObject
     */
    public NSObject getEscrowBag() {
        return IosSyncManager.getInstance().getDeviceKey(this.uuid);
    }

    public void setStatus(int status) {
        this.status  = status;
    }

    public int getStatus() {
        return this.status;
    }
}
