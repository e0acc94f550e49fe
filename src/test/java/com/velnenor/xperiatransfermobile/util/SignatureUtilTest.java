/*
 * Signs a small cache file with SignatureUtil.getSignature and checks it with verifySignature. The
 * same path and key verify, while a different key, or a file whose bytes differ by a single
 * character, do not. For a file that does not exist, getSignature returns null and verifySignature
 * returns false when given a null signature.
 */
package com.velnenor.xperiatransfermobile.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Signatures of backup files: a signature made with the signing key verifies the same file only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SignatureUtilTest {

    /**
     * FileOutputStream truncates any earlier file of that name, so the content is exactly the
     * given UTF-8 text.
     */
    private static File write(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void signatureVerifiesOnlyTheSameFileAndKey() throws Exception {
        byte[] key = "signing key".getBytes(StandardCharsets.UTF_8);
        File chunk = write("chunk", "contacts chunk");
        String signature = SignatureUtil.getSignature(chunk.getPath(), key);

        assertTrue(SignatureUtil.verifySignature(chunk.getPath(), key, signature));
        assertFalse(SignatureUtil.verifySignature(chunk.getPath(),
                "other key".getBytes(StandardCharsets.UTF_8), signature));
        // The content has one extra character, which is enough to make the same signature and key
        // fail.
        File changed = write("changed", "contacts chunk!");
        assertFalse(SignatureUtil.verifySignature(changed.getPath(), key, signature));
        // A missing file has no signature and never verifies.
        assertNull(SignatureUtil.getSignature(new File(chunk.getParent(), "missing").getPath(), key));
        assertFalse(SignatureUtil.verifySignature(new File(chunk.getParent(), "missing").getPath(), key, null));
    }
}
