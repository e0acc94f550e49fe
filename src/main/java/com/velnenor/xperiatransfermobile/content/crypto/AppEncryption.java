package com.velnenor.xperiatransfermobile.content.crypto;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.xperiatransfermobile.util.AppConfig;

/**
 * A convenience wrapper for {libxtadditionals} Encryption.
 */
public class AppEncryption extends Encryption {

    /**
     * Both constructors pass AppConfig.iosBackupEnabled; this one takes no password, the other adds
     * the given bytes.
     */
    public AppEncryption() {
        super(AppConfig.iosBackupEnabled);
    }

    public AppEncryption(byte[] password) {
        super(password, AppConfig.iosBackupEnabled);
    }
}
