package com.velnenor.xperiatransfermobile.ios.iossync.pairing;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.UUID;

/**
 * The single row of the settings table: a uuid, the root and host certificates with their private
 * keys as raw bytes, and the system buid.
 */
public class Settings2 {

    private int rowId;

    private String uuid;

    private byte[] rootCert;

    private byte[] rootPrivateKey;

    private byte[] hostCert;

    private byte[] hostPrivateKey;

    private String systemBuid;

    private String deviceName;

    public Settings2() {
        // default row id is -1 meaning a new device doesn't have a row id yet.
        setRowId(-1);
    }

    public Settings2(int rowId, String uuid, byte[] rootCert, byte[] rootPrivateKey,
            byte[] hostCert, byte[] hostPrivateKey, String systemBuid) {
        setRowId(rowId);
        setUuid(uuid);
        setRootCert(rootCert);
        setRootPrivateKey(rootPrivateKey);
        setHostCert(hostCert);
        setHostPrivateKey(hostPrivateKey);
        setSystemBuid(systemBuid);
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
     * Assigns a random UUID only while uuid is null. Once one is set, this logs an error, returns
     * null and leaves the existing value unchanged.
     */
    public String generateUuid() {
        if (this.uuid != null) {
            TransferLogger.error("uuid already set");
            return null;
        }
        // The string form has 36 characters, for example 8-4-4-4-12 hex digits joined by hyphens.
        this.uuid = UUID.randomUUID().toString();
        return this.uuid;
    }

    /**
     * @return the rootCert
     */
    public byte[] getRootCert() {
        return this.rootCert;
    }

    /**
     * @param rootCert the rootCert to set
     */
    public void setRootCert(byte[] rootCert) {
        this.rootCert = rootCert;
    }

    /**
     * @return the rootPrivateKey
     */
    public byte[] getRootPrivateKey() {
        return this.rootPrivateKey;
    }

    /**
     * @param rootPrivateKey the rootPrivateKey to set
     */
    public void setRootPrivateKey(byte[] rootPrivateKey) {
        this.rootPrivateKey = rootPrivateKey;
    }

    /**
     * @return the hostCert
     */
    public byte[] getHostCert() {
        return this.hostCert;
    }

    /**
     * @param hostCert the hostCert to set
     */
    public void setHostCert(byte[] hostCert) {
        this.hostCert = hostCert;
    }

    /**
     * @return the hostPrivateKey
     */
    public byte[] getHostPrivateKey() {
        return this.hostPrivateKey;
    }

    /**
     * @param hostPrivateKey the hostPrivateKey to set
     */
    public void setHostPrivateKey(byte[] hostPrivateKey) {
        this.hostPrivateKey = hostPrivateKey;
    }

    /**
     * Generates a new modified system buid and returns the new value
     */
    public String generateSystemBuid() {
        // Same rule as generateUuid: only the first call assigns a value. Later calls return null
        // and keep the stored buid.
        if (this.systemBuid != null) {
            TransferLogger.error("systemBuid already set");
            return null;
        }
        this.systemBuid = UUID.randomUUID().toString();
        return this.systemBuid;
    }

    /**
     * Sets the system buid. This is already created randomly and there is no
     * verification that this really is a modified system buid.
     *
     * @param modifiedSystemBuid the modifiedSystemBuid
     */
    public void setSystemBuid(String modifiedSystemBuid) {
        this.systemBuid = modifiedSystemBuid;
    }

    /**
     * Returns the modified system buid. This is already created randomly and there is no
     * verification that this really is a modified system buid.
     *
     * @return the system buid
     */
    public String getSystemBuid() {
        return this.systemBuid;
    }

    /** Name this host shows to the device; no column stores it, so it stays null until set. */
    public String getDeviceName() {
        return this.deviceName;
    }

    /** The name used when none is set: the model of this Android device. */
    public String getDefaultDeviceName() {
        return android.os.Build.MODEL;
    }

    @Override
    public String toString() {
        // Prints only the row id and uuid. Certificates, keys and the buid are left out.
        return "Settings: _id: " + this.rowId + " uuid: " + this.uuid;
    }
}
