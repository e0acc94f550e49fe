/*
 * Writes an iPhone backup manifest in memory as entries are added, and copies it to Manifest.mbdb
 * when finish() is called. database() also creates the listed SQLite file under its hashed name.
 * Callers add entries with list() or database() and call finish() last, since entries added
 * afterwards are not written out.
 */
package com.velnenor.xperiatransfer.libxt;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds a small unencrypted iPhone backup folder: a Manifest.mbdb that lists the files and each
 * file stored under the SHA-1 of "domain-path".
 */
public final class IPhoneBackups {

    private final File folder;
    /**
     * Holds every manifest byte until finish(). DataOutputStream writes straight through to it
     * without buffering, so no flush is needed.
     */
    private final ByteArrayOutputStream manifest = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(manifest);

    public IPhoneBackups(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        // The manifest starts with these header bytes, written once before any entry.
        out.write(new byte[] {'m', 'b', 'd', 'b', 5, 0});
    }

    public static String sha1(String text) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits. %x on a negative byte adds 256, so
        // 0xAB prints "ab", and the 20-byte SHA-1 gives 40 characters.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private void string(String s) throws IOException {
        if (s == null) {
            // An absent string is written as the length 0xFFFF with no bytes after it.
            out.writeShort(0xFFFF);
        } else {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            // The length counts UTF-8 bytes, not chars, so "é" writes length 2.
            out.writeShort(b.length);
            out.write(b);
        }
    }

    /** Lists a regular file of the given size, modified at 1700000000 s. */
    public void list(String domain, String path, long size) throws IOException {
        string(domain);
        string(path);
        // Three absent strings follow the domain and path in each entry.
        string(null);
        string(null);
        string(null);
        out.writeShort(0x81a4);
        out.writeLong(1);
        out.writeInt(501);
        out.writeInt(501);
        // All three timestamps are the same 1700000000 seconds.
        out.writeInt(1700000000);
        out.writeInt(1700000000);
        out.writeInt(1700000000);
        // The size is written as a 64-bit value, so sizes beyond the int range fit.
        out.writeLong(size);
        out.writeByte(4);
        out.writeByte(0);
    }

    /** Creates a database stored for the domain and path, runs the statements and lists it. */
    public File database(String domain, String path, String... statements) throws Exception {
        // The file is stored flat in the folder under the hash of "domain-path", with no
        // two-character subfolder.
        File file = new File(folder, sha1(domain + "-" + path));
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : statements) {
            db.execSQL(sql);
        }
        // Closing first makes file.length() below include everything the statements wrote, so the
        // manifest entry records the final size.
        db.close();
        list(domain, path, file.length());
        return file;
    }

    public File finish() throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(folder, "Manifest.mbdb"))) {
            f.write(manifest.toByteArray());
        }
        return folder;
    }
}
