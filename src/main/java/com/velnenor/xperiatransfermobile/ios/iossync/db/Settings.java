/*
 * Holds the local pairing identity: a uuid, a system id, and the encoded root and host
 * certificates with their private keys. Byte arrays are stored and returned by reference, with no
 * copying. The generate methods fill an id only when it is still unset.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.db;

import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.util.UUID;

public class Settings {
    /**
     * Id value for settings that have not been given an id yet.
     */
    public static final int NO_ID = -1;

    private int _id;
    private String uuid;
    private byte[] mRootCert;
    private byte[] mRootPk;
    private byte[] mHostCert;
    private byte[] mHostPk;
    private String mSystemBuid;

    public Settings() {
        this.set_id(NO_ID);
    }
    public Settings(String uuid, byte[] rootCert, byte[] rootPk, byte[] hostCert, byte[] hostPk, String systemBuid) {
        this(NO_ID, uuid, rootCert, rootPk, hostCert, hostPk, systemBuid);
    }
    /**
     * The constructors and setters overwrite uuid and system id directly, without the already-set
     * check that the generate methods apply.
     */
    public Settings(int _id, String uuid, byte[] rootCert, byte[] rootPk, byte[] hostCert, byte[] hostPk, String buid) {
        this.set_id(_id);
        setUuid(uuid);
        setRootCert(rootCert);
        setRootPrivateKey(rootPk);
        setHostCert(hostCert);
        setHostPrivateKey(hostPk);
        setSystemBuid(buid);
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
    /**
     * Creates a random UUID only once: if uuid is already set it logs an error, returns null and
     * leaves the existing value, so a null result means the caller should read getUuid instead.
     */
    public String generateUuid() {
        if (uuid != null) {
            TransferLog.e("uuid already set");
            return null;
        } else {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }
    @Override
    public String toString() {
        return "Settings: _id: " + _id + " uuid: " + uuid;
    }
    public byte[] getRootCert() {
        return mRootCert;
    }
    public void setRootCert(byte[] rootCert) {
        mRootCert = rootCert;
    }
    public byte[] getRootPrivateKey() {
        return mRootPk;
    }
    public void setRootPrivateKey(byte[] rootPk) {
        mRootPk = rootPk;
    }
    public byte[] getHostCert() {
        return mHostCert;
    }
    public void setHostCert(byte[] hostCert) {
        mHostCert = hostCert;
    }
    public byte[] getHostPrivateKey() {
        return mHostPk;
    }
    public void setHostPrivateKey(byte[] hostPrivateKey) {
        mHostPk = hostPrivateKey;
    }
    /**
     * Same single-use rule as generateUuid: a second call logs an error and returns null, keeping
     * the first random value.
     */
    public String generateSystemBuid() {
        if (mSystemBuid != null) {
            TransferLog.e("systemBuid already set");
            return null;
        } else {
            mSystemBuid = UUID.randomUUID().toString();
        }
        return mSystemBuid;
    }
    public void setSystemBuid(String systemBuid) {
        mSystemBuid = systemBuid;
    }
    public String getSystemBuid() {
        return mSystemBuid;
    }
}
