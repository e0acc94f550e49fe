package com.velnenor.drm.tpmserviceapi;

import android.util.Log;

public class TpmServiceManager {
    private final static String TAG = "TpmServiceManager";

    /**
     * Limits checked before any native call: salt 0..128 bytes, plaintext 1..2048, ciphered
     * 1..2080. The ciphered limit is 32 bytes above the plaintext one.
     */
    private final static int MAX_SALT_SIZE = 128;
    private final static int MAX_PLAINTEXT_SIZE = 2048;
    private final static int MAX_CIPHERED_SIZE = 2080;

    static {
        // A missing library is only logged. The native methods then throw UnsatisfiedLinkError
        // when called.
        try {
            System.loadLibrary("tpmserviceManagerjni");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "UnsatisfiedLinkError! " + e);
        }
    }

    /**
     * Converts plaintext to ciphered and returns the ciphered as a byte array.
     * 
     * @param data The plaintext[].
     * @param dLength Declared length of data. This shall be in the range 1...2048 and not exceed
     *            data.length.
     * @param salt The salt[].
     * @param sLength Declared length of salt. This shall be in the range 0...128 and not exceed
     *            salt.length.
     * @return The ciphered (byte []).
     */
    public byte[] protectData(byte[] data, int dLength, byte[] salt, int sLength) {
        if (this.isValidLengthSize(dLength, sLength, data, salt)) {
            // The whole arrays are passed to native code, not only the first dLength or sLength
            // bytes. The declared lengths are used only for validation.
            return this.protectDataJNI(data, salt);
        } else {
            throw new IllegalArgumentException(
                    "Error illegal argument, salt size or data size is wrong");
        }
    }

    /**
     * Converts ciphered to plaintext and returns the plaintext as a byte array.
     * 
     * @param data The ciphered[].
     * @param dLength Declared length of data. This shall be in the range 1...2080 and not exceed
     *            data.length.
     * @param salt The salt[].
     * @param sLength Declared length of salt. This shall be in the range 0...128 and not exceed
     *            salt.length.
     * @param length Not used.
     * @return The plaintext (byte []).
     */
    public byte[] unprotectData(byte[] data, int dLength, byte[] salt, int sLength, int length) {
        if (this.isValidLengthSize(dLength, sLength, data, salt, MAX_CIPHERED_SIZE)) {
            return this.unprotectDataJNI(data, salt);
        } else {
            throw new IllegalArgumentException(
                    "Error illegal argument, salt size or data size is wrong");
        }
    }

    public native byte[] protectDataJNI(byte[] src, byte[] salt);

    public native byte[] unprotectDataJNI(byte[] src, byte[] salt);


    /**
     * Returns false instead of throwing, and callers turn false into IllegalArgumentException. For
     * example, dLength 2049 passes for ciphered input but fails for plaintext.
     */
    private boolean isValidLengthSize(int dLength, int sLength, byte[] data, byte[] salt,
            int maxTextSize) {
        if (sLength > MAX_SALT_SIZE) {
            // Illegal argument size to large
            return false;
        }

        if (sLength > salt.length) {
            // Illegal argument size don't match salt size.
            return false;
        }

        if (sLength < 0) {
            // Illegal argument negative number
            return false;
        }

        if (dLength > data.length) {
            // Illegal argument size don't match data size.
            return false;
        }

        if (dLength > maxTextSize) {
            // Illegal argument data size is to big.
            return false;
        }

        if (dLength < 1) {
            // Illegal argument data cant be less the 1 byte.
            return false;
        }

        return true;
    }

    /**
     * Plaintext variant, capped at MAX_PLAINTEXT_SIZE.
     */
    private boolean isValidLengthSize(int dLength, int sLength, byte[] data, byte[] salt) {
        return isValidLengthSize(dLength, sLength, data, salt, MAX_PLAINTEXT_SIZE);
    }

}
