package com.velnenor.initials;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * Initials will provide Initials for a contact, based on the data that is available
 */
public class Initials {

    /**
     * Remove all non phonenumber related chars, keep the leading plus (+) if available
     * @param phoneNumber the phone number string to format
     * @return the formatted phone number
     */
    private static String digitsOnly(String phoneNumber) {
        // Null or empty input gives an empty string, which callers turn into a blank buffer.
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        int length = phoneNumber.length();
        for (int i = 0; i < length; i++) {
            char c = phoneNumber.charAt(i);
            // Any Unicode decimal digit is appended as its value, so non-ASCII digits come out as
            // ASCII.
            int digit = Character.digit(c, 10);
            if (digit != -1) {
                builder.append(digit);
            } else if (builder.length() != 0 || c != '+') { // anything but a leading +
                if (((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
                    // One ASCII letter restarts on the whole input with keypad letters mapped to
                    // digits, e.g. "1-800-ABC" becomes "1800222".
                    return digitsOnly(PhoneNumberUtils.convertKeypadLettersToDigits(phoneNumber));
                }
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Extracts Initials from a phone number
     * @param phoneNumber the phone number to extract Initials from.
     * @return buffer containing two characters
     */
    public static InitialsBuffer fromPhoneNumber(String phoneNumber) {
        InitialsBuffer buffer = new InitialsBuffer();

        // Separators are stripped first, so "+46 70" yields "46", not "+4".
        phoneNumber = digitsOnly(phoneNumber);

        if (TextUtils.isEmpty(phoneNumber)) {
            return buffer;
        }

        if (phoneNumber.charAt(0) == '+') {
            phoneNumber = phoneNumber.substring(1);
        }

        // Copies at most two digits. A lone "+" leaves an empty string and a one-digit number
        // leaves the second slot a space.
        phoneNumber.getChars(0, 2 > phoneNumber.length() ? phoneNumber.length() : 2,
                buffer.characters, 0);

        return buffer;
    }

    /**
     * Extracts Initials from a display name
     * @param name the display name to extract Initials from.
     * @return buffer containing two characters
     */
    public static InitialsBuffer fromName(String name) {
        InitialsBuffer buffer = new InitialsBuffer();

        if (TextUtils.isEmpty(name)) {
            return buffer;
        }

        if (PhoneNumberUtils.isGlobalPhoneNumber(name)) {
            buffer = fromPhoneNumber(name);
        } else {
            // Whitespace runs collapse to one space, but a leading space still gives an empty
            // first word, which becomes a blank initial.
            String[] parts = name.replaceAll("\\s+", " ").split(" ");
            int bufferSize = 2;

            // One word gives its first two characters, e.g. "Anna" gives "An".
            if (parts.length < 2) {
                name.getChars(0, 2 > name.length() ? name.length() :  bufferSize,
                        buffer.characters, 0);

            } else {
                // Only the first two words count, e.g. "Mary Ann Lee" gives "MA".
                int nbr = 2 > parts.length ? parts.length : bufferSize;
                for (int i = 0; i < nbr; i++) {
                    if (!TextUtils.isEmpty(parts[i])) {
                        buffer.characters[i] = parts[i].charAt(0);
                    } else {
                        buffer.characters[i] = ' ';
                    }
                }
            }
        }

        return buffer;
    }

    /**
     * Extracts Initials from an email address
     * @param email the email to extract Initials from.
     * @return buffer containing two characters
     */
    public static InitialsBuffer fromEmail(String email) {
        InitialsBuffer buffer = new InitialsBuffer();

        if (TextUtils.isEmpty(email)) {
            return buffer;
        }

        int nextIndex = 0;
        for (int i = 0; i < email.length(); i++) {
            if (nextIndex >= 2) {
                break;
            }
            char c = email.charAt(i);
            if (c != '@' && c != '.') {
                buffer.characters[nextIndex++] = c;
            }
        }

        return buffer;
    }

    /**
     * Extract Initials from provided contact details
     *
     * display name > phone number > email
     *
     * @param displayName the contacts display name
     * @param phoneNo the contacts phone no
     * @param emailAddr the contacts email address
     * @return buffer containing two characters
     */
    public static InitialsBuffer fromContact(String displayName, String phoneNo, String emailAddr) {
        InitialsBuffer buffer = new InitialsBuffer();

        // The first non-empty source wins, even if it yields blank initials.
        if (!TextUtils.isEmpty(displayName)) {
            buffer = fromName(displayName);
        } else if (!TextUtils.isEmpty(phoneNo)) {
            buffer = fromPhoneNumber(phoneNo);
        } else if (!TextUtils.isEmpty(emailAddr)) {
            buffer = fromEmail(emailAddr);
        }

        return buffer;
    }

}
