package com.velnenor.libxtadditionals;

import android.content.Context;

import com.velnenor.libxtadditionals.io.XtmFileInputStream;
import com.velnenor.xperiatransfer.libxt.ContentMerger;
import com.velnenor.xperiatransfer.libxt.XT;
import com.velnenor.xperiatransfer.libxt.XTResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Helper class for handling decryption of files.
 *
 */
public class LibEncryptionHelper {

    /**
     * This is fixed prefix for files that are decrypted and returned as InputStream.
     */
    private static final String PREFIX_FOR_DECRYPTED_FILE = "d_";

    /** Gets a decrypted input stream from an encrypted file path.
     * @param context
     *         Application's {@link Context}.
     * @param enc
     *         The {@link Encryption} object
     * @param encryptedFilePath
     *         Path to the encrypted stream
     * @param key
     *         Key that should be used in the decryption.
     * @param cpp
     *         Flag passed on to the native decoding of files with an XTM header.
     * @return Decrypted {@link InputStream}.
     * @throws IOException
     *         Thrown when the decryption fails or something goes wrong writing out the temporary
     *         file.
     * @throws InvalidAlgorithmParameterException
     *         If a invalid encryptionKey is used.
     * @throws InvalidKeyException
     *         If a invalid encryptionKey is used.
     * @throws NoSuchAlgorithmException
     *         If the specified encryption algorithm is not supported.
     * @throws NoSuchPaddingException
     *         If no such padding scheme is available.
     */
    public static InputStream getInputStream(Context context, Encryption enc, String encryptedFilePath, byte[] key,
            boolean cpp) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException
    {
        InputStream ret = null;

        // Files with an XTM header go through native decoding into a file. All others are
        // decrypted on the fly in Java.
        XtmFileInputStream xtmStream = new XtmFileInputStream(encryptedFilePath);
        boolean hasHeader = xtmStream.hasXTMHeader();
        if (hasHeader) {
            xtmStream.close();
            // The native path takes its first key from enc, which is null in debug mode. The
            // second key is passed through unchanged.
            String decryptedFile = decrypt(context, encryptedFilePath, enc != null ? enc.getEncryptionKey() : null, key, cpp);
            // Reads a decrypted copy stored in the internal files directory, not the original
            // file.
            ret = new FileInputStream(decryptedFile);
        }
        else {
            InputStream is = new BufferedInputStream(xtmStream);
            // A null enc, or one in debug mode, means the content is returned as read, without a
            // cipher.
            boolean isEncrypted = enc != null && enc.getMergerEncryptionType() != ContentMerger.EncryptionType.NoEncryption;
            ret = isEncrypted ? enc.cipherInputStream(is, key) : is;
        }

        return ret;
    }

    /** Decrypts an encrypted file into the internal files directory.
     * @param context
     *        Application's {@link Context}.
     * @param encryptedFilePath
     *        Path to the encrypted file.
     * @param encryptionKey
     *        Key that should be used in the encryption.
     * @param key
     *        Key that should be used in the decryption.
     * @param cpp
     *        Flag passed on to the native decoding.
     * @return The path to the decrypted file.
     * @throws IOException
     *        Thrown when the decryption fails or something goes wrong writing out.
     */
    public static String decrypt(Context context, String encryptedFilePath,
            byte[] encryptionKey, byte[] key, boolean cpp) throws IOException {

        File inputFile = new File(encryptedFilePath);
        // The destination is the input name with "d_" prefixed in the files directory. "data.xtm"
        // becomes filesDir/d_data.xtm, so a second file with the same name overwrites the earlier
        // copy.
        String decryptedFilePath = createDecryptedFileDestination(context, inputFile);

        XTResult decryptionResult = decryptFile(encryptedFilePath, decryptedFilePath, encryptionKey, key, cpp);
        // Any native result other than Success becomes an IOException naming the source path.
        if (decryptionResult != XTResult.Success) {
            throw new IOException("Decryption was not successful " + encryptedFilePath);
        }

        return decryptedFilePath;
    }

    /** Decrypts an encrypted archive file
     * @param context
     *        Application's {@link Context}.
     * @param archiveFile
     *        Path to the encrypted file.
     * @param encryptionKey
     *        Key that should be used in the encryption and decryption.
     * @param key
     *        Key that should be used in the decryption.
     * @param cpp
     *        Flag passed on to the native decoding.
     * @return The path to the decrypted file, or null if no archive file was given.
     * @throws IOException
     *        Thrown when the decryption fails or something goes wrong writing out.
     */
    public static String decryptArchiveFile(Context context, File archiveFile,
            byte[] encryptionKey, byte[] key, boolean cpp) throws IOException {
        // A null archive is not an error. The caller gets null instead of a path.
        if (archiveFile == null) {
            return null;
        }

        String decryptedFilePath = createDecryptedFileDestination(context, archiveFile);

        XTResult decryptionResult = decryptFile(archiveFile.getAbsolutePath(),
                decryptedFilePath, encryptionKey, key, cpp);
        if (decryptionResult != XTResult.Success) {
            throw new IOException("Decryption of archive file was not successful "
                    + archiveFile.getAbsolutePath());
        }

        return decryptedFilePath;
    }

    /** Creates a full directory path, including the directory and filename, for the
     * decrypted file.
     * @param context
     *        Application's {@link Context}
     * @param inputFile
     *        The file to be decrypted
     * @return The full path to the decrypted file.
     */
    private static String createDecryptedFileDestination(Context context, File inputFile) {
        // Only the file name is kept, so inputs from different directories with the same name map
        // to the same destination.
        return createInternalFile(context, PREFIX_FOR_DECRYPTED_FILE + inputFile.getName())
                .getPath();
    }

    /**
     * Retrieves a reference to an internal file.
     * @param context
     *            Application's {@link Context}
     * @param filename
     *            The name of the file to retrieve a reference to.
     * @return The {@link File} that was requested to create.
     */
    private static File createInternalFile(Context context, String filename) {
        File dir = context.getFilesDir();
        return new File(dir, filename);
    }

    /**
     * Decodes an encrypted file with the native XT instance.
     * @param encryptedFilePath
     *            The filename to the encrypted file.
     * @param decryptedFilePath
     *            String path where the decrypted file should be stored.
     * @return Returns if the decrypted file was successful.
     */
    private static XTResult decryptFile(String encryptedFilePath,
            String decryptedFilePath, byte[] encryptionKey, byte[] key, boolean useCpp) {
        XTResult ret = XT.defaultInstance()
                .decodeFile(encryptedFilePath, encryptionKey, key, useCpp, decryptedFilePath);
        return ret;
    }

}
