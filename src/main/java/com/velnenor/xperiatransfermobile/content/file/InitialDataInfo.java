package com.velnenor.xperiatransfermobile.content.file;

import android.support.annotation.NonNull;

import com.velnenor.xperiatransfermobile.content.encryption.Encryption;

/**
 * Container for information about the device.
 */
public class InitialDataInfo {

    /**
     * Xperia Transfer data transfer version.
     */
    private String transferVersion;

    /**
     * The available space left on the receiver (Xperia Device).
     */
    private long availableStorage;

    /**
     * Object contains all info related to encryption on the device.
     */
    private Encryption encryption;
    private int appList;

    /**
     * Brand of device build.
     */
    private String buildBrand;

    /**
     * encryption is expected to be non-null. The build brand is not set here and stays null until
     * setBuildBrand is called.
     */
    public InitialDataInfo(String transferVersion, long availableStorage, @NonNull Encryption encryption, int appList) {
        this.transferVersion = transferVersion;
        this.availableStorage = availableStorage;
        this.encryption = encryption;
        this.appList = appList;
    }

    public void setBuildBrand(String brand) {
        this.buildBrand = brand;
    }

    public String getTransferVersion() {
        return transferVersion;
    }

    public long getAvailableStorage() {
        return availableStorage;
    }

    @NonNull
    public Encryption getEncryption() {
        return encryption;
    }

    public int getAppList() {
        return appList;
    }

    public String getBuildBrand() {
        return buildBrand;
    }
}
