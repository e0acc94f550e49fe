package com.velnenor.xperiatransfer.libxt;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact that a merge or import added, as shown on the finish screen. Text fields default to
 * the empty string.
 */
public class MergedContact {

    public static class Name {
        public String first = "";
        public String last = "";
        public String middle = "";
        public String prefix = "";
        public String suffix = "";
    }

    public static class PhoneNumber {
        public String phoneNumber = "";
        public String label = "";
    }

    public static class Email {
        public String address = "";
        public String label = "";
    }

    public Name name = new Name();
    public List<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
    public List<Email> emails = new ArrayList<Email>();
    public byte[] photoData = null;
}
