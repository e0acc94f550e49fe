package com.velnenor.xperiatransfermobile.content.encryption;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Contains functionality related to different types of encryption.
 */
public class EncryptionTool {

    /**
     * Algorithm to create a random byte array.
     */
    private static final String RANDOM_NUMBER_GENERATOR = "SHA1PRNG";

    /**
     * Key derivation algorithm name.
     */
    private static final String ALGORITHM_NAME = "PBKDF2WithHmacSHA1";

    /**
     * Cipher name.
     */
    private static final String AES = "AES";

    /**
     * Minimum password length in characters.
     */
    public static final int PASSWORD_MIN_CHARS = 6;

    /**
     * Size of salt.
     */
    private static final int SALT_SIZE = 32;

    /**
     * Encryption bits.
     */
    private static final int ENCRYPTION_BITS = 32;

    /**
     * Key Size.
     */
    private static final int KEY_SIZE = 256;


    /**
     * Number of key derivation iterations.
     */
    private static final int DERIVATION_ITERATION_COUNT = 1024;

    private static final String SERVICE_MOUNT = "mount";

    /**
     * Encryption password derived.
     */
    private static byte[] mSDCardEncryptionKey;

    /**
     * Get the encryption password.
     *
     * @param context our context.
     * @return the encryption password.
     */
    @Nullable
    public static String getEncryptionPassword(@NonNull Context context) {
        // Returns null unless the device is a Sony Xperia platform and is encrypted.
        String password = null;

        if (DeviceManager.isSonyXperiaPlatform(context)) {
            // Every call generates a new value, so a caller must keep the password it gets back.
            password = DeviceManager.isDeviceEncrypted(context) ? getGeneratedSecureRandom() : null;
        }

        return password;
    }

    /**
     * Generate secure random.
     *
     * @return secure random.
     */
    @Nullable
    private static String getGeneratedSecureRandom() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(AES);
            keyGenerator.init(KEY_SIZE, SecureRandom.getInstance(RANDOM_NUMBER_GENERATOR));
            SecretKey secretKey = keyGenerator.generateKey();
            // NO_PADDING leaves out the trailing '=' characters of the Base64 text.
            return Base64.encodeToString(secretKey.getEncoded(), Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            // On this failure the method returns null, so getEncryptionPassword can return null
            // even on an encrypted device.
            TransferLog.e("Error occurred generating a secure random\n" + e.toString());
        }

        return null;
    }

    /**
     * Create a salt for the encryption.
     *
     * @param context context needed for getting settings.
     */
    public static void createEncryptionSalt(Context context) {
        // Each call replaces the stored salt, so a key derived from the old salt cannot be derived
        // again from the same pincode.
        Random random = new SecureRandom();
        byte[] temp = new byte[SALT_SIZE];
        random.nextBytes(temp);
        // createSDCardEncryptionKey reads this value back with getBytes().
        XTPreferences.putEncryptionSalt(context, new String(temp));
    }

    /**
     * Gets the stored initialization vector, creating and storing a new random one if none exists.
     *
     * @param context context needed for getting settings.
     * @return the initialization vector.
     */
    public static byte[] getIV(Context context) {
        // The IV is created once and stored, so later calls return the same bytes until the
        // preference is cleared.
        String encodedString = XTPreferences.getIV(context);
        if (encodedString != null) {
            return Base64.decode(encodedString, Base64.DEFAULT);
        }

        SecureRandom random = new SecureRandom();
        // 16 bytes is the AES block size.
        byte[] temp = new byte[16];
        random.nextBytes(temp);
        XTPreferences.putIV(context, Base64.encodeToString(temp, Base64.DEFAULT));
        return temp;
    }

    /**
     * Create a key for the compression of the SD Card.
     *
     * @param context     context needed for getting settings.
     * @param pincodeText pincode entered by the user.
     */
    public static void createSDCardEncryptionKey(Context context, String pincodeText) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM_NAME);
            // Requires createEncryptionSalt to have run first. The key is 256 bits (32 bytes),
            // from 1024 PBKDF2-HMAC-SHA1 iterations over the pincode and the stored salt.
            PBEKeySpec keySpec = new PBEKeySpec(pincodeText.toCharArray(),
                    XTPreferences.getEncryptionSalt(context).getBytes(),
                    DERIVATION_ITERATION_COUNT, KEY_SIZE);
            SecretKey helper = factory.generateSecret(keySpec);
            // Wraps the derived bytes as an AES key; getEncoded() returns the same 32 bytes.
            SecretKey key = new SecretKeySpec(helper.getEncoded(), AES);
            // The key is static, so every caller in the process shares it.
            mSDCardEncryptionKey = key.getEncoded();
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            // On failure the previous key, or null, stays in place.
            TransferLog.d(e.getMessage());
        }
    }

    /**
     * Get the encryption key for compressing SD card.
     *
     * @return encryption key for compressing SD card.
     */
    public static byte[] getSDCardEncryptionKey() {
        // Null until createSDCardEncryptionKey has succeeded.
        return mSDCardEncryptionKey;
    }

}
