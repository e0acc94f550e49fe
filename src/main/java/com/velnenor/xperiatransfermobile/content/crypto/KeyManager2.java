/*
 * Supplies key material through static methods. getEncryptionKey returns a fresh random AES key
 * only when DeviceManager reports both the platform check and device encryption.
 * storeRandomPassword saves a random value under the SD card salt preference; deriveKey later
 * feeds that value to PBKDF2 with a user password and leaves the result in the shared static key
 * that getKey returns.
 */
package com.velnenor.xperiatransfermobile.content.crypto;

import android.content.Context;
import android.util.Base64;

import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyManager2 {

    /**
     * Null until deriveKey succeeds; a failed derivation leaves the previous value in place.
     */
    private static byte[] key;

    /**
     * Returns a 256-bit AES key as Base64 without padding, or null when the algorithm or random
     * generator is unavailable.
     */
    private static String generateKey() {
        KeyGenerator kg;
        try {
            kg = KeyGenerator.getInstance("AES");
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            kg.init(256, sr);
            return Base64.encodeToString(kg.generateKey().getEncoded(), Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            TransferLogger.error("Error occurred generating a secure random\n" + e.toString());
            return null;
        }
    }

    /**
     * Nothing is cached, so each qualifying call yields a different key.
     */
    public static String getEncryptionKey(Context context) {
        if (DeviceManager.isSonyXperiaPlatform(context)) {
            if (DeviceManager.isDeviceEncrypted(context)) {
                return generateKey();
            }
            return null;
        } else {
            return null;
        }
    }

    public static void storeRandomPassword(Context context) {
        Random r = new SecureRandom();
        byte[] randomBytes = new byte[32];
        r.nextBytes(randomBytes);
        AppPreferences.setSdCardEncryptionSalt(context, new String(randomBytes));
    }

    /**
     * Reads and writes the SD card IV preference: the first call stores 16 random bytes as Base64,
     * and later calls decode and return those same bytes.
     */
    public static byte[] getOrCreateSalt(Context context) {
        String existing = AppPreferences.getSdCardEncryptionIv(context);
        if (existing != null) {
            return Base64.decode(existing, Base64.DEFAULT);
        } else {
            SecureRandom r = new SecureRandom();
            byte[] randomBytes = new byte[16];
            r.nextBytes(randomBytes);
            AppPreferences.setSdCardEncryptionIv(context, Base64
                    .encodeToString(randomBytes, Base64.DEFAULT));
            return randomBytes;
        }
    }

    /**
     * Derive key from a password using PBKDF2 algorithm.
     *
     * @param context Application context
     * @param userPassword The plain password from which key will be generated
     */
    public static void deriveKey(Context context, String userPassword) {
        try {
            // Uses 1024 iterations and a 256-bit output. The salt is the bytes of the string that
            // storeRandomPassword saved, so that call is expected to have run earlier.
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec keySpec = new PBEKeySpec(userPassword.toCharArray(),
                    AppPreferences.getSdCardEncryptionSalt(context).getBytes(), 1024, 256);
            SecretKey secretKey = factory.generateSecret(keySpec);
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
            key = secretKeySpec.getEncoded();
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            TransferLogger.debug(e.getMessage());
        }
    }

    public static byte[] getKey() {
        return key;
    }
}
