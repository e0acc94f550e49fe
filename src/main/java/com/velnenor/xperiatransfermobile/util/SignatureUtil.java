package com.velnenor.xperiatransfermobile.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility for signing and verifying the signatures for the file.
 */
public class SignatureUtil {

    /**
     * The HMAC Type
     */
    private static final String HMAC_TYPE = "HmacSHA256";

    /**
     * Signs the file with given secret key
     *
     * @param path        Path to the source file
     * @param secret      Byte array of secret to sign the file with
     * @return  String file signature or null if any error occurs
     */
    @Nullable
    public static String getSignature(@NonNull String path, @NonNull byte[] secret) {
        ByteArrayOutputStream os = null;
        FileInputStream fis = null;
        String output = null;

        try {
            fis = new FileInputStream(path);

            // The file is hashed in 131072-byte (128 KiB) blocks, so memory use stays bounded
            // whatever the file size.
            byte[] bytes = new byte[131072];

            // Initialize HMAC signature
            Mac hasher = Mac.getInstance(HMAC_TYPE);
            hasher.init(new SecretKeySpec(secret, HMAC_TYPE));

            // Read data from stream
            int readBytes = fis.read(bytes);
            while (readBytes != -1) {
                os = new ByteArrayOutputStream();
                os.write(bytes, 0, readBytes);
                // Only the first readBytes bytes are hashed, since the last block is usually
                // shorter than the buffer.
                hasher.update(os.toByteArray());

                readBytes = fis.read(bytes);
            }

            byte[] hash = hasher.doFinal();

            // Base64.DEFAULT ends the text with a newline: a 32-byte HMAC-SHA256 becomes 44
            // characters plus "\n".
            output = Base64.encodeToString(hash, Base64.DEFAULT);
        } catch (Exception e) {
            // Any failure, such as a missing or unreadable file or a rejected key, is logged and
            // yields null instead of an exception.
            TransferLog.e(e.getMessage(), e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    TransferLog.e(e.getMessage(), e);
                }
            }
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    TransferLog.e(e.getMessage(), e);
                }
            }
        }

        return output;
    }

    /**
     * Verifies that the signature is correct
     *
     * @param path        Path to the source file to verify the signature against
     * @param secret      Byte array of secret to verify the secret with
     * @param signature   String representing the file signature
     * @return            true if verification was successful
     */
    public static boolean verifySignature(String path, byte[] secret, String signature) {
        String createdSignature = getSignature(path, secret);
        // trim() removes the trailing newline left by DEFAULT encoding on either side. A null
        // signature or a failed computation always gives false.
        return (signature != null && createdSignature != null && signature.trim().equals
                (createdSignature.trim()));
    }
}
