package com.velnenor.libxtadditionals;

import com.velnenor.libxtadditionals.util.InvalidEncryptionKeyException;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentMerger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class that handles encryption of a {@link File}.
 */
public class Encryption {
    // Used to retrieve AES, in CBC mode, PKCS padding.
    private static final String ENCRYPTION_ALGORITHM = "AES/CBC/PKCS5Padding";

    // Size of the initial vector must match the crypto block.
    private static final int IV_LENGTH = 16;

    /**
     * Size of the buffers while reading and writing.
     */
    public static final int BUFFER_SIZE = 65536; // 64KB buffering while reading/writing.

    private boolean mIsDebug = false;
    protected UUID mUUID;

    /**
     * Holds the 16 bytes that serve both as the AES key (AES-128) and as the big-endian form of
     * mUUID. Both constructors keep the two in step.
     */
    protected byte[] mUuidBytes;

    /**
     * True if the encryption is cancelled, false otherwise.
     */
    private static volatile boolean sIsCancelled;

    /**
     * Created lazily on the first encryption and then shared by all instances, since it is static.
     */
    private static SecureRandom sRand;

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    private static final byte[] ZERO_IV = new byte[IV_LENGTH];

    /**
     * Constructor.
     * @param isDebug
     *          True if encryption is disabled for debug purposes, false otherwise.
     */
    public Encryption(boolean isDebug) {
        mIsDebug = isDebug;

        // A fresh random UUID per instance, so each instance without supplied bytes encrypts with
        // its own key.
        mUUID = UUID.randomUUID();

        long mostSignificantBits = mUUID.getMostSignificantBits();
        long leastSignificantBits = mUUID.getLeastSignificantBits();

        mUuidBytes = new byte[IV_LENGTH];
        for (int i = 0; i < (IV_LENGTH / 2); i++) {
            // Big-endian split. IV_LENGTH / 2 is 8, used both as the byte count per long and as
            // the bits per byte. For i = 0 the shift is 7 * 8 = 56, so the top byte of the most
            // significant long lands in index 0. For i = 7 the shift is 0, putting the lowest byte
            // in index 7. Index 8 to 15 take the least significant long the same way.
            mUuidBytes[i] = (byte) (mostSignificantBits >>> ((IV_LENGTH / 2 - 1 - i) * (IV_LENGTH / 2)));
            mUuidBytes[i + IV_LENGTH / 2] = (byte) (leastSignificantBits >>> ((IV_LENGTH / 2 - 1 - i) * (IV_LENGTH / 2)));
        }
        // The UUID bytes are the encryption key, so the value itself is not logged.
        LibLog.d("ENCRYPTION UUID created");
    }

    /**
     * Constructor.
     * @param encryptionBytes
     *          Bytes related to the encryption which should be used.
     * @param isDebug
     *          True if encryption is disabled for debug purposes, false otherwise.
     */
    public Encryption(byte[] encryptionBytes, boolean isDebug) {
        mIsDebug = isDebug;

        mUuidBytes = encryptionBytes;

        // A null array leaves mUUID null while mUuidBytes stays null. Any later encrypt or decrypt
        // then fails when the key spec is built.
        if (mUuidBytes != null) {
            // ByteBuffer reads big-endian, matching the layout written by the other constructor,
            // so the same 16 bytes give back the same UUID. Fewer than 16 bytes makes getLong
            // throw BufferUnderflowException. Bytes after the 16th are ignored for the UUID but
            // stay part of the key.
            ByteBuffer bytes = ByteBuffer.wrap(mUuidBytes);
            long mostSignificantBits = bytes.getLong();
            long leastSignificantBits = bytes.getLong();

            mUUID = new UUID(mostSignificantBits, leastSignificantBits);
        }

        // The UUID bytes are the encryption key, so the value itself is not logged.
        LibLog.d("ENCRYPTION UUID: " + (mUUID != null ? "set" : "null"));
    }

    /**
     * Merge the two given parts of an encryption key.
     * @param part1
     *          First part of the encryption key to merge.
     * @param part2
     *          Second part of the encryption key to merge.
     * @return  The merged encryption key.
     */
    public static byte[] createCombinedEncryptionKey(byte[] part1, byte[] part2) {
        // part1 comes first, then part2. A 6-byte and a 10-byte part give a 16-byte key. Either
        // part being null throws NullPointerException.
        byte[] combinedKey = new byte[part1.length + part2.length];

        System.arraycopy(part1, 0, combinedKey, 0, part1.length);
        System.arraycopy(part2, 0, combinedKey, part1.length, part2.length);

        return combinedKey;
    }

    /**
     * Get the unique id used when encryption the file.
     * @return  The unique id, or null if it does not exist.
     */
    public UUID getUuid() {
        return mUUID;
    }

    /**
     * Get the encryption key used for the encryption.
     * @return The encryption key, or null if no encryption was used.
     */
    public byte[] getEncryptionKey() {
        // In debug mode no key is reported even though mUuidBytes is still set, so callers treat
        // the data as unencrypted.
        return mIsDebug ? null : mUuidBytes;
    }

    /**
     * Get the encryption type which should be used in the extraction functionality.
     * @return  Encryption type.
     */
    public ContentExtractor.EncryptionType getExtractionEncryptionType() {
        return mIsDebug ? ContentExtractor.EncryptionType.NoEncryption :
                ContentExtractor.EncryptionType.AESEncryption;
    }

    /**
     * Get the encryption type which should be used in the merging functionality.
     * @return  Encryption type.
     */
    public ContentMerger.EncryptionType getMergerEncryptionType() {
        return mIsDebug ? ContentMerger.EncryptionType.NoEncryption :
                ContentMerger.EncryptionType.AESEncryption;
    }

    /**
     * Decrypt the given input file and writes the decrypted output file.
     * @param src
     *          File that will be decrypted.
     * @param dst
     *          Where the decrypted file should be written.
     * @throws IOException
     *          If an error occurred while reading/writing a file.
     */
    public void decrypt(File src, File dst) throws IOException {
        // Uses this instance's key even in debug mode. The debug flag only changes what the
        // getters report.
        Encryption.decrypt(src, dst, mUuidBytes);
    }

    /**
     * Create a {@link CipherOutputStream} which will encrypt everything written on the OutputStream.
     * @param outputStream
     *          OutputStream that the encrypted content will be written on.
     * @return  An CipherOutputStream that will encrypt everything that is written on it.
     * @throws IOException
     *          If an error occurred while initializing the encryption.
     * @throws InvalidAlgorithmParameterException
     *          If an error occurred while initializing the encryption.
     * @throws InvalidKeyException
     *          If an error occurred while initializing the encryption.
     * @throws NoSuchAlgorithmException
     *          If an error occurred while initializing the encryption.
     * @throws NoSuchPaddingException
     *          If an error occurred while initializing the encryption.
     */
    public CipherOutputStream cipherOutputStream(OutputStream outputStream)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        return cipherOutputStream(outputStream, mUuidBytes);
    }

    /**
     * Create a {@link CipherInputStream} which will decrypt everything read from the InputStream.
     * @param inputStream
     *          InputStream where content should be decrypted and read from.
     * @return  An CipherInputStream which will decrypt everything that is read from it.
     * @throws IOException
     *          If an error occurred while initializing the decryption.
     * @throws InvalidAlgorithmParameterException
     *          If an error occurred while initializing the decryption.
     * @throws InvalidKeyException
     *          If an error occurred while initializing the decryption.
     * @throws NoSuchAlgorithmException
     *          If an error occurred while initializing the decryption.
     * @throws NoSuchPaddingException
     *          If an error occurred while initializing the decryption.
     */
    public CipherInputStream cipherInputStream(InputStream inputStream)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        // The null third argument is ignored. The IV always comes from the first 16 bytes of the
        // stream.
        return cipherInputStream(inputStream, mUuidBytes, null);
    }

    /**
     * Create a {@link CipherInputStream} which will decrypt everything read from the InputStream.
     * @param inputStream
     *          InputStream where the content should be decrypted and read from.
     * @param alternativeIv
     *          Alternative initial vector; not used, the IV is read from the stream.
     * @return  An CipherInputStream which will decrypt everything that is read from it.
     * @throws IOException
     *          If an error occurred while initializing the decryption.
     * @throws InvalidAlgorithmParameterException
     *          If an error occurred while initializing the decryption.
     * @throws InvalidKeyException
     *          If an error occurred while initializing the decryption.
     * @throws NoSuchAlgorithmException
     *          If an error occurred while initializing the decryption.
     * @throws NoSuchPaddingException
     *          If an error occurred while initializing the decryption.
     */
    public CipherInputStream cipherInputStream(InputStream inputStream, byte[] alternativeIv)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        return cipherInputStream(inputStream, mUuidBytes, alternativeIv);
    }

    /**
     * Cancel any onGoing encryption/decryption which is currently running.
     * Once called the running encryption/decryption stops copying data.
     * @param isCancelled
     *          True if any onGoing encryption/decryption
     *          should be cancelled, false otherwise.
     */
    public static void setIsCancelled(boolean isCancelled) {
        // Static flag shared by all instances and every running copy loop. It is never reset by
        // the loops, so after true is set every later encrypt or decrypt stops at its first chunk
        // until false is set again.
        sIsCancelled = isCancelled;
    }

    /**
     * Encrypt the given input file and writes the encrypted file to the given output.
     * @param src
     *          File that will be encrypted.
     * @param dst
     *          Where the encrypted file should be written.
     * @param key
     *          Key that should be used in the encryption.
     * @throws IOException
     *          If an error occurred while reading/writing a file or initialize the encryption.
     */
    public static void encrypt(File src, File dst, byte[] key) throws IOException {
        // Both streams are handed over to the stream overload, which closes them.
        FileInputStream fis = new FileInputStream(src);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(dst);
        } catch (IOException e) {
            fis.close();
            throw e;
        }

        encrypt(fis, fos, key);
    }

    /**
     * Encrypt the given input file and writes the encrypted file to the given output.
     * @param is
     *          InputStream which unencrypted content will be read from.
     * @param os
     *          OutputStream which encrypted content will be written.
     * @param key
     *          Key that should be used in the encryption.
     * @throws IOException
     *          If an error occurred while reading/writing a file or initialize the encryption.
     */
    public static void encrypt(FileInputStream is, FileOutputStream os, byte[] key)
            throws IOException {
        CipherOutputStream cos = null;
        BufferedInputStream bis = null;
        OutputStream dstStream = null;

        try {
            bis = new BufferedInputStream(is);

            // Closing the outermost stream closes the wrapped file stream too.
            dstStream = new BufferedOutputStream(os, BUFFER_SIZE);
            cos = Encryption.cipherOutputStream(dstStream, key);

            byte[] buf = new byte[1024];

            int c;
            while ((c = bis.read(buf)) != -1) {
                // Checked after a read and before its write, so a cancelled run drops the chunk
                // just read. The output is still closed, keeping what was written so far.
                if (sIsCancelled) {
                    break;
                }

                cos.write(buf, 0, c);
            }

        } catch (GeneralSecurityException e) {
            LibLog.e("Failed to encrypt the source.", e);
            throw new IOException("Failed to encrypt the source.", e);
        } finally {
            try {
                // Closing the CipherOutputStream writes the final padded block. With 100 input
                // bytes the file holds 16 IV bytes plus 112 ciphertext bytes, 128 in all. 96 input
                // bytes also give 112, because a full block of padding is added. Closing only
                // dstStream would drop that last block.
                if (cos != null) {
                    cos.close();
                } else if (dstStream != null) {
                    dstStream.close();
                }
            } catch (Exception e) {
                LibLog.e("Failed to close the output stream.", e);
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    LibLog.e("Failed to close the input stream.", e);
                }
            }
        }
    }

    /**
     * Create a {@link CipherOutputStream} which will encrypt
     * everything written on the OutputStream.
     * @param outputStream
     *          OutputStream that the encrypted content will be written on.
     * @param key
     *          Key that should be used in the encryption.
     * @return  An CipherOutputStream that will encrypt everything that is written on it.
     * @throws IOException
     *          If an error occurred while initializing the encryption.
     * @throws InvalidAlgorithmParameterException
     *          If an error occurred while initializing the encryption.
     * @throws InvalidKeyException
     *          If an error occurred while initializing the encryption.
     * @throws NoSuchAlgorithmException
     *          If an error occurred while initializing the encryption.
     * @throws NoSuchPaddingException
     *          If an error occurred while initializing the encryption.
     */
    public static CipherOutputStream cipherOutputStream(OutputStream outputStream, byte[] key)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        // As IV is public information, this IV will be sent into the OutputStream directly.
        byte[] iv = new byte[IV_LENGTH];
        // Lazy creation without locking. The first encryption pays for seeding.
        if (sRand == null) {
            sRand = new SecureRandom();
        }

        // Stream format is IV followed by ciphertext. cipherInputStream reads the IV back from the
        // same position, so the two must stay in this order.
        sRand.nextBytes(iv);
        outputStream.write(iv);
        // Flushed so the IV reaches the underlying stream ahead of any ciphertext buffered later.
        outputStream.flush();

        // Initialize the cipher.
        Cipher cipher = Encryption.initCipher(Cipher.ENCRYPT_MODE, key, iv);

        return new CipherOutputStream(outputStream, cipher);
    }

    /**
     * Create a {@link CipherInputStream} which will decrypt everything read from the InputStream.
     * @param inputStream
     *          InputStream where the content should be decrypted and read from.
     * @param key
     *          Key that should be used in the decryption.
     * @param alternativeIv
     *          Alternative initial vector; not used, the IV is read from the stream.
     * @return  An CipherInputStream which will decrypt everything that is read from it.
     * @throws IOException
     *          If an error occurred while initializing the decryption.
     * @throws InvalidAlgorithmParameterException
     *          If an error occurred while initializing the decryption.
     * @throws InvalidKeyException
     *          If an error occurred while initializing the decryption.
     * @throws NoSuchAlgorithmException
     *          If an error occurred while initializing the decryption.
     * @throws NoSuchPaddingException
     *          If an error occurred while initializing the decryption.
     */
    public static CipherInputStream cipherInputStream(InputStream inputStream, byte[] key,
            byte[] alternativeIv)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        // As IV is public information, it is received directly from the InputStream.
        byte[] iv = new byte[IV_LENGTH];
        // Consumes the first IV_LENGTH bytes so that the CipherInputStream starts at the
        // ciphertext. A source that ends before them throws EOFException.
        new DataInputStream(inputStream).readFully(iv);

        // Initialize the cipher.
        Cipher cipher = Encryption.initCipher(Cipher.DECRYPT_MODE, key, iv);

        return new CipherInputStream(inputStream, cipher);
    }

    /**
     * Initialize the cipher to be used in encryption or decryption as given in mode parameter.
     * @param mode
     *          If it should be used for encryption or decryption.
     * @param key
     *          Key used in the encryption.
     * @param iv
     *          IV which should be used in the encryption.
     * @return  The initialized cipher.
     * @throws InvalidAlgorithmParameterException
     *          If a invalid encryptionKey is used.
     * @throws InvalidKeyException
     *          If a invalid encryptionKey is used.
     * @throws NoSuchAlgorithmException
     *          If the specified encryption algorithm is not supported.
     * @throws NoSuchPaddingException
     *          If no such padding scheme is available.
     */
    private static Cipher initCipher(int mode, byte[] key, byte[] iv)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);

        try {
            // The key must be 16, 24 or 32 bytes for AES, otherwise init throws
            // InvalidKeyException. The IV must be exactly 16 bytes.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        } catch (IllegalArgumentException e) {
            String message = "Could not create SecretKeySpec: " + e.getMessage();

            LibLog.e(message);

            // SecretKeySpec rejects a null or empty key with IllegalArgumentException. It is
            // reported as InvalidEncryptionKeyException so callers see a key error.
            throw new InvalidEncryptionKeyException(message);
        }

        return cipher;
    }

    /**
     * Decrypt the given input file and writes the decrypted output file.
     * @param src
     *          File that will be decrypted.
     * @param dst
     *          Where the decrypted file should be written.
     * @param key
     *          Key that should be used in the decryption.
     * @throws IOException
     *          If an error occurred while reading/writing a file.
     */
    public static void decrypt(File src, File dst, byte[] key) throws IOException {
        BufferedInputStream bis = null;
        OutputStream dstStream = null;
        CipherInputStream cis = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(src));
            dstStream = new BufferedOutputStream(new FileOutputStream(dst), BUFFER_SIZE);
            cis = cipherInputStream(bis, key, null);

            byte[] buf = new byte[4096];
            int len;
            while ((len = cis.read(buf)) >= 0) {
                // Same shared cancel flag as in encrypt. The decrypted chunk just read is dropped.
                if (sIsCancelled) {
                    break;
                }

                dstStream.write(buf, 0, len);
            }

        } catch (GeneralSecurityException e) {
            LibLog.e("Failed to decrypt the source.", e);
            throw new IOException("Failed to decrypt the source.", e);
        } finally {
            try {
                // Closing the CipherInputStream also closes bis and the file stream under it.
                if (cis != null) {
                    cis.close();
                } else if (bis != null) {
                    bis.close();
                }
            } catch (Exception e) {
                LibLog.e("Failed to close the input stream.", e);
            }
            if (dstStream != null) {
                try {
                    dstStream.close();
                } catch (IOException e) {
                    LibLog.e("Failed to close the output stream.", e);
                }
            }
        }
    }

    /**
     * Create the password that can be used in external tools in order to
     * decrypt files that were encrypted with the unique id.
     * @param id
     *          The unique id.
     * @return  The password to use in decryption.
     */
    public static String getEncryptionPassword(byte[] id) {
        if (id == null) {
            return null;
        }
        // Two upper-case hex characters per byte, so a 16-byte key gives a 32-character password.
        char[] chars = new char[id.length * 2];
        for (int j = 0; j < id.length; j++) {
            // Masking keeps index values in the range 0 to 255. The byte -81 becomes 175, the high
            // nibble 10 gives 'A' and the low nibble 15 gives 'F', so the pair is "AF".
            int v = id[j] & 0xFF;
            chars[j * 2] = HEX_ARRAY[v >>> 4];
            chars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Create the password that can be used in external tools in order to decrypt files
     * that were encrypted with the unique id.
     * @param id
     *          The unique id.
     * @return  The password as a byte array to use in decryption..
     */
    public static byte[] getEncryptionPasswordBytes(byte[] id) {
        String encryptionPassword = getEncryptionPassword(id);

        // Hex digits are single bytes in UTF-8, so the result has twice as many bytes as id.
        return encryptionPassword == null ? null : encryptionPassword.getBytes(Charset.forName("UTF-8"));
    }
}
