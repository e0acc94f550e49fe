/*
 * Stand-in for the vCard library's VCardEntry (the library that the app ships obfuscated and no
 * registry serves): one parsed contact with the members the app calls. Filled by VCardParser
 * from the properties that the ez-vcard package parses.
 */
package com.velnenor.android.vcard;

import java.util.ArrayList;
import java.util.List;

public class VCardEntry {

    public static class NameData {
        String family = "";
        String given = "";
        String middle = "";
        String prefix = "";
        String suffix = "";

        public String getFamily() { return family; }
        public String getGiven() { return given; }
        public String getMiddle() { return middle; }
        public String getPrefix() { return prefix; }
        public String getSuffix() { return suffix; }
    }

    public static class PhoneData {
        final String number;
        final String label;

        PhoneData(String number, String label) {
            this.number = number;
            this.label = label;
        }

        public String getNumber() { return number; }
        public String getLabel() { return label; }
    }

    public static class EmailData {
        final String address;
        final String label;

        EmailData(String address, String label) {
            this.address = address;
            this.label = label;
        }

        public String getAddress() { return address; }
        public String getLabel() { return label; }
    }

    public static class PhotoData {
        final byte[] bytes;

        PhotoData(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getBytes() { return bytes; }
    }

    final NameData nameData = new NameData();
    String displayName;
    final List<PhoneData> phoneList = new ArrayList<PhoneData>();
    final List<EmailData> emailList = new ArrayList<EmailData>();
    final List<PhotoData> photoList = new ArrayList<PhotoData>();

    public NameData getNameData() { return nameData; }

    public List<PhoneData> getPhoneList() { return phoneList; }

    public List<EmailData> getEmailList() { return emailList; }

    public List<PhotoData> getPhotoList() { return photoList; }

    /**
     * The formatted name, or the name parts joined when the card has none.
     */
    public String getDisplayName() {
        if (displayName != null && !displayName.isEmpty()) {
            return displayName;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] {nameData.prefix, nameData.given, nameData.middle,
                nameData.family, nameData.suffix}) {
            if (part != null && !part.isEmpty()) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
