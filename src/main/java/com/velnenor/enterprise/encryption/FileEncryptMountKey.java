/*
 * Creates and caches a 256-bit AES mount key. createMountKey generates the raw key, passes it
 * through TpmServiceManager.protectData, stores the returned blob Base64-encoded under the secure
 * setting "sdencrypt_mountkey", and keeps a lowercase hex copy in mProtectedKey. getProtectedKey
 * returns that cached string, or rebuilds it from the setting. isProtectedKeyExist treats a
 * 128-character result as present. One instance, held in a static field, shares this cache with
 * every caller of getInstance.
 */
package com.velnenor.enterprise.encryption;

import android.content.Context;
import android.provider.Settings;
import android.security.KeyStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Slog;

import com.velnenor.drm.tpmserviceapi.TpmServiceManager;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Sony Mobile specific implementation for managing mount key for encryption.
 *
 */
public class FileEncryptMountKey {

    private static final String TAG = "FileEncryptMountKey";
    private static final String MOUNT_KEY = "MOUNTKEY.key";
    private static final int KEY_SIZE = 256;
    private static final int PROTECTED_KEY_SIZE = 128;

    /**
     * Set by the first getInstance call and never replaced afterwards, so the Context passed on
     * that first call is the one used for all later settings reads and writes.
     */
    private static FileEncryptMountKey mInstance = null;

    private Context mContext;
    private KeyStore mKeyStore;
    /**
     * Lowercase hex of the protected blob; an empty value means it has not been loaded or created
     * yet. A 64-byte blob gives 128 hex characters, the length isProtectedKeyExist expects.
     */
    private String mProtectedKey = "";

    private FileEncryptMountKey(Context context) {
        mContext = context;
        mKeyStore = KeyStore.getInstance();
    }

    public static FileEncryptMountKey getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FileEncryptMountKey(context);
            return mInstance;
        } else {
            return mInstance;
        }
    }

    public boolean isProtectedKeyExist() {
        return getProtectedKey().length() == PROTECTED_KEY_SIZE;
    }

    /**
     * Generates a new key, protects it with the TPM service and stores it
     * Base64-encoded in secure settings.
     */
    public String createMountKey() {

        byte[] keyData = generateKey();
        // If generateKey or protectData returns null, nothing is stored and the previous
        // mProtectedKey, possibly empty, is returned.
        if (keyData != null) {
            TpmServiceManager tpmManager = new TpmServiceManager();
            byte[] protectedKeyData = tpmManager.protectData(keyData, keyData.length,
                    new byte[] {}, 0);

            if (protectedKeyData != null) {
                String savedKey = Base64.encodeToString(protectedKeyData, 0);
                Settings.Secure.putString(mContext.getContentResolver(),
                        "sdencrypt_mountkey", savedKey);
                mProtectedKey = bytesToHexString(protectedKeyData);
            }
        }

        return mProtectedKey;
    }

    public String getProtectedKey() {
        // A non-empty cache is returned without rereading the setting, so a later change to the
        // setting is not seen.
        if (!TextUtils.isEmpty(mProtectedKey)) {
            return mProtectedKey;
        }

        String getKey = Settings.Secure.getString(mContext.getContentResolver(),
                "sdencrypt_mountkey");
        if(getKey != null) {
            mProtectedKey = bytesToHexString(Base64.decode(getKey, 0));
            return mProtectedKey;
        } else {
            return "";
        }
    }

    private byte[] generateKey() {
        KeyGenerator keyGen;
        try {
            keyGen = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            Slog.e(TAG, "NoSuchAlgorithmException occurred in generateKey");
            return null;
        }
        // A size of 256 bits yields a 32-byte encoded key.
        keyGen.init(KEY_SIZE, new SecureRandom());
        SecretKey key = keyGen.generateKey();
        return key.getEncoded();
    }

    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) return "";
        for (int i = 0; i < src.length; i++) {
            // Masking turns a negative byte such as -1 into 255, which gives "ff". Values below
            // 16, such as 10, give "a" and are padded to "0a".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

}
