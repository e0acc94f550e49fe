/*
 * Writes a Manifest.mbdb byte by byte and a Manifest.plist with dd-plist into a temporary folder,
 * then reads both back with MBDBParser. The helpers string and entry lay out the binary record
 * format the parser must accept. The first test looks entries up by domain and path and by name
 * hash. The second checks that a valid plist is read and that a truncated one raises IOException.
 */
package com.velnenor.xperiatransfermobile.ios.mbdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dd.plist.NSDictionary;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Manifest.mbdb and Manifest.plist of an iTunes backup, made in the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MBDBParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes one length-prefixed UTF-8 string: a big-endian 16-bit byte count, then the bytes. For
     * "HomeDomain" that is 00 0A followed by 10 bytes. A null is written as the count 0xFFFF
     * alone, with nothing after it.
     */
    private static void string(DataOutputStream d, String s) throws IOException {
        if (s == null) {
            d.writeShort(0xFFFF);
        } else {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            d.writeShort(b.length);
            d.write(b);
        }
    }

    /**
     * Writes one manifest record in the order the parser reads it: domain, path, link target,
     * digest, key, mode, inode, two 32-bit ids, three 32-bit times, a 64-bit size, a protection
     * byte, then a property count of 0 or 1 and the key and value. A field out of place shifts
     * every later record.
     */
    private static void entry(DataOutputStream d, String domain, String path, int mode, long size,
            String propertyKey, String propertyValue) throws IOException {
        string(d, domain);
        string(d, path);
        string(d, null);                 // link target
        d.writeShort(20);                // digest
        d.write(new byte[20]);
        string(d, null);                 // encryption key
        d.writeShort(mode);
        d.writeLong(7);                  // inode
        d.writeInt(501);
        d.writeInt(501);
        d.writeInt(1500000000);
        d.writeInt(1500000000);
        d.writeInt(1500000000);
        d.writeLong(size);
        d.writeByte(4);                  // protection class
        d.writeByte(propertyKey == null ? 0 : 1);
        if (propertyKey != null) {
            string(d, propertyKey);
            string(d, propertyValue);
        }
    }

    @Test
    public void readsEntriesAndFindsThemByDomainAndPath() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Six header bytes come before the first record.
        d.write(new byte[] {'m', 'b', 'd', 'b', 5, 0});
        // Modes are octal: 0100644 carries the regular-file type bits and 040755 the directory
        // bits, which getModeType reports as MODE_TYPE_REG and MODE_TYPE_DIR below.
        entry(d, "HomeDomain", "Library/SMS/sms.db", 0100644, 4096, null, null);
        entry(d, "CameraRollDomain", "Media/DCIM", 040755, 0, null, null);
        // The property value ends in a NUL byte, and the assertion below expects it read back as
        // "x".
        entry(d, "AppDomain-com.example.notes", "Documents/a.txt", 0100600, 12,
                "com.apple.backup", "x\0");
        File file = tmp.newFile("Manifest.mbdb");
        Files.write(file.toPath(), bytes.toByteArray());

        MBDBParser parser = new MBDBParser();
        parser.readManifest(file.getPath());

        MBDBParser.MBDBEntry sms = parser.findByPath("HomeDomain", "Library/SMS/sms.db");
        assertEquals(4096, sms.getFileSize());
        assertEquals(MBDBParser.MODE_TYPE_REG, sms.getModeType());
        assertEquals(MBDBParser.MODE_TYPE_DIR,
                parser.findByPath("CameraRollDomain", "Media/DCIM").getModeType());
        // The entry is found by the SHA-1 of "domain-path", as backup files are named.
        MBDBParser.MBDBEntry doc = parser.findEntryByHash(
                MBDBParser.getNameHash("AppDomain-com.example.notes", "Documents/a.txt"));
        assertEquals("x", doc.getStringProperty("com.apple.backup"));
        // A domain and path with no record give null rather than an exception.
        assertNull(parser.findByPath("HomeDomain", "Library/Calendar/Calendar.sqlitedb"));
    }

    @Test
    public void readsManifestPlistAndRejectsOtherFiles() throws Exception {
        NSDictionary manifest = new NSDictionary();
        manifest.put("IsEncrypted", false);
        File plist = tmp.newFile("Manifest.plist");
        Files.write(plist.toPath(), manifest.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        new MBDBParser().readPlist(plist.getPath());

        File broken = tmp.newFile("Broken.plist");
        // The XML stops inside a key; readPlist must fail with IOException, which the catch below
        // accepts as the pass case.
        Files.write(broken.toPath(), "<plist><dict><key>".getBytes(StandardCharsets.UTF_8));
        try {
            new MBDBParser().readPlist(broken.getPath());
            fail("a broken Manifest.plist must be reported");
        } catch (IOException expected) {
        }
    }
}
