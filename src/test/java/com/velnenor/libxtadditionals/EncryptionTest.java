/*
 * Checks that a file encrypted by the Java Encryption class can be read back by two decoders. One
 * is the native helper, which writes the plain text to a new file. The other is the Java cipher
 * stream. A wrong key must end in an IOException.
 */
package com.velnenor.libxtadditionals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A file the sender encrypts in Java (IV first, then AES-CBC) is decoded on the receiver by the
 * native library, as the importers do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class EncryptionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Both names are fixed, so each call overwrites the plain and encrypted files that are already
     * in the cache dir.
     */
    private File encrypted(String text) throws Exception {
        File plain = new File(context.getCacheDir(), "plain.txt");
        XtmFiles.writePlain(plain, text);
        File enc = new File(context.getCacheDir(), "data.enc");
        Encryption.encrypt(plain, enc, XtmFiles.KEY);
        return enc;
    }

    @Test
    public void nativeDecodeReadsJavaEncryptedFile() throws Exception {
        String text = "<root><call><address>+46</address></call></root>";

        String decoded = LibEncryptionHelper.decrypt(context, encrypted(text).getPath(),
                XtmFiles.KEY, null, false);

        // The decoded copy is not written beside the input; it goes to the files dir, under the
        // input's name with a d_ prefix.
        assertEquals(new File(context.getFilesDir(), "d_data.enc").getPath(), decoded);
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(decoded).toPath()));
    }

    @Test
    public void ivSplitOverTwoReadsStillDecrypts() throws Exception {
        String text = "<root><call><address>+46</address></call></root>";
        byte[] enc = Files.readAllBytes(encrypted(text).toPath());
        // A SequenceInputStream read returns only the bytes left in its current stream, so the
        // 16-byte IV arrives as 8 bytes and then the rest. The cipher stream must keep reading
        // until the IV is whole.
        InputStream in = new SequenceInputStream(new ByteArrayInputStream(enc, 0, 8),
                new ByteArrayInputStream(enc, 8, enc.length - 8));

        byte[] plain = new Encryption(XtmFiles.KEY, false).cipherInputStream(in).readAllBytes();

        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), plain);
    }

    @Test
    public void wrongKeyIsADecryptionError() throws Exception {
        // The text is 59 bytes long, and PKCS5 pads it to 64, so the cipher text spans four AES
        // blocks.
        File enc = encrypted("secret text that spans more than one block of sixteen bytes");
        try {
            // The wrong key is also 16 ASCII bytes, which is a valid AES-128 length, so the
            // failure comes from decoding and not from setting up the key.
            LibEncryptionHelper.decrypt(context, enc.getPath(),
                    "ffffffffffffffff".getBytes(StandardCharsets.US_ASCII), null, false);
            fail("decrypted with the wrong key");
        } catch (IOException expected) {
            // reported as an unsuccessful decryption
        }
    }
}
