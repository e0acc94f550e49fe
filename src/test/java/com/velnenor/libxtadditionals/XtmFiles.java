package com.velnenor.libxtadditionals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes test input the way libxt writes its output files: the XTM header line, a flag byte
 * (2 = AES-CBC encrypted) and the IV before the cipher text.
 */
public final class XtmFiles {

    public static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private XtmFiles() {
    }

    public static File write(File file, String text) throws Exception {
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("XT XML VERSION=00000001\n".getBytes(StandardCharsets.US_ASCII));
            out.write(2);
            out.write(iv);
            out.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return file;
    }

    public static void writePlain(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
