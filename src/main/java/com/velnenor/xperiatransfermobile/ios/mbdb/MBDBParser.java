/*
 * Loads the entry list of an iTunes backup manifest from a binary file and finds entries by domain
 * and path. readManifest reads the whole file into one buffer, checks a six-byte header, and then
 * calls parseEntry until the buffer is used up. The entries are sorted with MBDBEntryComparator,
 * which orders them by each entry's SHA-1 name hash. findEntryByHash and findByPath binary-search
 * that list using the same comparator, so readManifest must run before any lookup. readPlist
 * separately parses a property-list file into an NSDictionary.
 */
package com.velnenor.xperiatransfermobile.ios.mbdb;

import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.velnenor.xperiatransfermobile.ios.util.Util;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the Manifest.mbdb file of an iTunes backup and keeps its entries,
 * sorted by the SHA-1 hash of "domain-path", for lookup.
 */
public class MBDBParser {

    private static final boolean DEBUG = false;

    public static final int MODE_TYPE_REG = 0100000; // S_IFREG Regular file

    public static final int MODE_TYPE_SYM = 0120000; // S_IFLNK Symbolic Link

    public static final int MODE_TYPE_DIR = 040000; // S_IFDIR Directory

    /**
     * Header that must open the manifest; each byte is compared in order before any entry is
     * parsed.
     */
    private static final byte MAGIC[] = {
            0x6d, 0x62, 0x64, 0x62, 0x05, 0x00
    };

    /**
     * Stays null until readManifest succeeds, and is replaced only when the header matches.
     */
    private List<MBDBEntry> mbdbEntries;

    private Comparator<MBDBEntry> mbdbEntryComparator = new MBDBEntryComparator(
            this);

    private int count = 0;

    private NSDictionary mPlist;

    public MBDBParser() {
    }

    public void readManifest(String file) throws IOException {
        boolean mbdb;

        ArrayList<MBDBEntry> entries = new ArrayList<MBDBEntry>();
        File aFile = new File(file);
        FileChannel fc;
        FileInputStream fis;

        fis = new FileInputStream(aFile);
        fc = fis.getChannel();
        // The buffer is sized to the whole file, so the cast to int limits the file to
        // Integer.MAX_VALUE bytes.
        ByteBuffer bb = ByteBuffer.allocate((int) aFile.length());

        while (bb.hasRemaining()) {
            fc.read(bb);
        }

        ((Buffer) bb).flip();

        mbdb = true;
        for (int i = 0; i < MAGIC.length; i++) {
            // The non-short-circuit & makes the loop consume all six header bytes even after a
            // mismatch.
            mbdb = mbdb & (MAGIC[i] == bb.get());
        }
        if (!mbdb) {
            TransferLog.e("Magic didn't match");
            fc.close();
            fis.close();
            return;
        }

        // Entries are packed back to back with no count, so parsing runs until no bytes remain.
        while (bb.hasRemaining()) {
            MBDBEntry entry = parseEntry(bb);
            if (entry != null) {
                entries.add(entry);
            }
        }

        // Sorting by name hash is what lets the binary search in findEntryByHash work.
        Collections.sort(entries, mbdbEntryComparator);
        fc.close();
        fis.close();
        this.mbdbEntries = entries;
    }

    public void readPlist(String file) throws IOException {
        File aFile = new File(file);
        try {
            // A root that is not a dictionary fails the cast and is rethrown as IOException like
            // any parse error.
            mPlist = (NSDictionary) PropertyListParser.parse(aFile);
        } catch (Exception e) {
            TransferLog.secureLog(Log.ERROR, "Failed to parse: " + file);
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    public MBDBEntry findEntryByHash(String hash) {
        // A probe entry that carries only the wanted hash, since the comparator looks at nothing
        // else.
        MBDBEntry mEntry = new MBDBEntry();
        mEntry.setNameHash(hash);
        int index = Collections.binarySearch(mbdbEntries, mEntry, mbdbEntryComparator);
        if (index < 0) {
            return null;
        }
        return mbdbEntries.get(index);
    }

    public MBDBEntry findByPath(String domain, String path) {
        return findEntryByHash(getNameHash(domain, path));
    }

    private MBDBEntry parseEntry(ByteBuffer bb) {

        MBDBEntry entry;
        entry = new MBDBEntry();

        entry.domain = parseString(bb);
        entry.path = parseString(bb);
        entry.target = parseString(bb);
        entry.digest = parseByteArray(bb);
        entry.key = parseString(bb);
        // ByteBuffer reads big-endian by default; the mask keeps modes above 32767 positive, for
        // example 0100644 (33188) would otherwise read as a negative short.
        entry.mode = bb.getShort() & 0xFFFF; // make it unsigned
        entry.inode = bb.getLong();
        entry.uid = bb.getInt();
        entry.gid = bb.getInt();
        entry.lastModified = bb.getInt();
        entry.lastAccessed = bb.getInt();
        entry.createdTime = bb.getInt();
        entry.fileSize = bb.getLong();
        entry.protectionClass = bb.get();

        // A signed byte, so a count above 127 reads as negative.
        byte numProperties = bb.get();

        entry.properties = new HashMap<String, byte[]>(numProperties);

        for (int i = 0; i < numProperties; i++) {
            String key = parseString(bb);
            byte[] value = parseByteArray(bb);

            entry.properties.put(key, value);
        }

        return entry;

    }

    private String parseString(ByteBuffer bb) {
        short length = bb.getShort();
        // getShort is signed, so a stored 0xFFFF reads as -1; that, zero, or 4096 and above yields
        // null without reading any string bytes.
        if (length > 0 && length < 4096) { // protect ourselves from bad data
            // read string
            byte[] bytes = new byte[length];
            bb.get(bytes);
            try {
                return new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private byte[] parseByteArray(ByteBuffer bb) {
        short length = bb.getShort();
        byte[] result = null;
        // A zero length gives an empty array; only a negative length gives null.
        if (length >= 0) {
            result = new byte[length];
            bb.get(result);
        }
        return result;
    }

    public static String getNameHash(String domain, String path) {
        byte[] bytes = null;
        MessageDigest hash;
        try {
            hash = MessageDigest.getInstance("SHA-1");
            hash.reset();
            // Domain and path are joined with a hyphen, for example a domain D and a path p hash
            // the UTF-8 bytes of "D-p"; MBDBEntry.getNameHash uses this same method, so lookups
            // and sorting agree.
            hash.update((domain + "-" + path).getBytes("UTF-8"));
            bytes = hash.digest();
            return byteToHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached only when SHA-1 or UTF-8 is unavailable.
        return null;
    }

    private static String byteToHex(byte[] input) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        // Two lowercase hex digits per byte, so a 20-byte SHA-1 digest becomes 40 characters.
        char[] hexChars = new char[input.length * 2];
        for (int i = 0; i < input.length; i++) {
            // Masking turns the signed byte into 0..255, for example (byte)0xAB becomes 171, which
            // gives 'a' from the high nibble and 'b' from the low one.
            int v = input[i] & 0xFF;
            hexChars[i * 2] = hexArray[(v & 0xF0) >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public class MBDBEntry {
        String domain;

        String path;

        String target;

        String nameHash;

        String key;

        byte[] digest;

        int mode;

        long inode;

        int uid;

        int gid;

        long lastModified;

        long lastAccessed;

        long createdTime;

        long fileSize;

        byte protectionClass;

        HashMap<String, byte[]> properties;

        public String getDomain() {
            return this.domain;
        }

        public String getPath() {
            return this.path;
        }

        public String getTarget() {
            return this.target;
        }

        public byte[] getDigest() {
            return this.digest;
        }

        public String getKey() {
            return this.key;
        }

        public int getMode() {
            return this.mode;
        }

        public int getUid() {
            return this.uid;
        }

        public int getGid() {
            return this.gid;
        }

        public long getFileSize() {
            return this.fileSize;
        }

        public byte getProtectionClass() {
            return this.protectionClass;
        }

        public HashMap<String, byte[]> getProperties() {
            return this.properties;
        }

        public byte[] getProperty(String key) {
            // Returns null for a key that the entry does not have.
            return this.properties.get(key);
        }

        public String getStringProperty(String key) {
            byte[] v = getProperty(key);
            if (v == null) {
                return null;
            }
            try {
                // Drops the final byte of the value, so a 5-byte value yields a string built from
                // its first 4 bytes.
                return new String(v, 0, v.length - 1, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }

        void setNameHash(String hash) {
            this.nameHash = hash;
        }

        /**
         * Computed from domain and path on first use and cached; probe entries from
         * findEntryByHash have it set directly instead.
         */
        public String getNameHash() {
            if (this.nameHash == null) {
                if (getDomain() != null && getPath() != null) {
                    this.nameHash = MBDBParser.getNameHash(getDomain(), getPath());
                } else {
                    return null;
                }
            }
            return nameHash;
        }

        public Date getLastModified() {
            return null;
        }

        public Date getCreatedTime() {
            return null;
        }

        public Date getLastAccessed() {
            return null;
        }

        public int getModeType() {
            // Keeps only the file-type bits, for example 0100644 gives 0100000, which is
            // MODE_TYPE_REG.
            return getMode() & 0160000;
        }

        private String getModeTypeString() {
            switch (getModeType()) {
                case MODE_TYPE_DIR:
                    return "directory";

                case MODE_TYPE_REG:
                    return "regular file";

                case MODE_TYPE_SYM:
                    return "symlink";

                default:
                    return "unknown";
            }
        }

        private String getModeOctalString() {
            // Removes the type bits and leaves the permissions, so 0100644 prints as 644.
            return Integer.toOctalString(getMode() & (~0160000));
        }

        @Override
        public String toString() {
            // The entry number comes from the enclosing parser's count field, not from the entry's
            // place in the list.
            String ret = "Entry: " + MBDBParser.this.count + "\n" + "  domain: " + domain + "\n" +
                    "  path: " + path + "\n" +
                    "   namehash: " + this.getNameHash() + "\n" +
                    "  target: " + target + "\n" +
                    "  digest: " + (digest != null ? Util.hexDump(digest, digest.length, digest.length) : null) + "\n" +
                    "  key: " + key + "\n" +
                    "  mode: " + getModeTypeString() + " permissions: " + getModeOctalString() + "\n" +
                    "  inode: " + inode + "\n" +
                    "  uid: " + uid + "\n" +
                    "  gid: " + gid + "\n" +
                    "  lastModified: " + lastModified + "\n" +
                    "  lastAccessed: " + lastAccessed + "\n" +
                    "  createdTime: " + createdTime + "\n" +
                    "  fileSize: " + fileSize + "\n" +
                    "  protectionClass: " + protectionClass + "\n" +
                    "  numProperties: " + properties.size() + "\n";

            for (Object aProperty : properties.keySet()) {
                String key = aProperty.toString();
                byte[] value = properties.get(key);
                ret += "    key: " + key + "\n" +
                        "    value: " + Util.hexDump(value, value.length, value.length) + "\n";
            }
            return ret;
        }

    }

    public void dump() {
        // Logs entries in name-hash order, because readManifest sorted the list.
        for (MBDBEntry entry : mbdbEntries) {
            TransferLog.i("" + entry.getDomain() + ":" + entry.getPath());
        }
    }
}
