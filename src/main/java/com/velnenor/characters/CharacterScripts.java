/*
 * Sorts characters by Unicode block to decide whether a two-character pair can be drawn as
 * letters, and derives hash indices from the pair. normalize is run from the CharacterData
 * constructor: it sets languageAllowed, upper-cases Latin, Cyrillic, Greek and Armenian letters,
 * turns separators into spaces and counts blanks. The index methods read only originalCharacters,
 * so the same raw input hashes the same way whatever normalize changed. The two version-dependent
 * blocks are chosen once in the static initializer.
 */
package com.velnenor.characters;

import android.os.Build;

import com.velnenor.avatar.render.TextureBuffer;
import com.velnenor.avatar.util.GlUtil;

import java.util.Locale;

public final class CharacterScripts {

    /**
     * Assigned by the static initializer and compared against in isCjk and isArabic.
     */
    private static Character.UnicodeBlock sCjkStrokes;
    private static Character.UnicodeBlock sArabicSupplement;
    static {
        // Before KITKAT the fallbacks are blocks that isCjk and isArabic already test, so on those
        // versions the stroke and supplement blocks never match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sCjkStrokes = Character.UnicodeBlock.forName("CJK_STROKES");
            sArabicSupplement = Character.UnicodeBlock.forName("ARABIC_SUPPLEMENT");
        } else {
            sCjkStrokes = Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS;
            sArabicSupplement = Character.UnicodeBlock.ARABIC;
        }
    }

    /**
     * A pair is allowed only if every character is a separator, a digit, or a letter from a listed
     * script, so one unsupported character blanks both. Examples: ('a','b') becomes ('A','B') with
     * blankCount 0; ('中','x') becomes ('中',' ') with blankCount 1.
     */
    public static void normalize(CharacterData data) {
        // Reset first because the loop below only ANDs into languageAllowed and the counter only
        // increments.
        data.languageAllowed = true;
        data.blankCount = 0;

        // Determine if the letters belong to supported scripts
        for (char letter : data.characters) {
            // TODO - add support other languages
            data.languageAllowed = data.languageAllowed && (isSeparator(letter) || Character.isDigit(letter)
                    || Character.isLetter(letter) && (isLatin(letter)
                    || isCyrillic(letter) || isGreek(letter) || isArmenian(letter)
                    || isGeorgian(letter) || isTamil(letter) || isArabic(letter)
                    || isCjk(letter) || isHebrew(letter)));
        }

        if (data.languageAllowed) {
            // Only the first character decides this, so ('x','中') keeps both characters.
            if (isCjk(data.characters[0]) || isHebrew(data.characters[0])
                    || isArabic(data.characters[0])) {
                // Only the first char is shown for these scripts
                data.characters[1] = ' ';
            }

            // Replace separators with spaces and extract capitals
            for (int index = 0; index < data.characters.length; ++index) {
                char letter = data.characters[index];
                if (isLatin(letter)
                        || isCyrillic(letter)
                        || isGreek(letter)
                        || isArmenian(letter)) {
                    // Upper-casing goes through a String in Locale.US and keeps only the first
                    // char, so a letter with a longer capital, such as 'ß' giving "SS", becomes
                    // 'S'.
                    data.characters[index] = String.valueOf(letter).toUpperCase(Locale.US).charAt(0);
                }
                // Tests the original letter, not the upper-cased one; ASCII digits are neither
                // separators nor changed.
                if (isSeparator(letter)) {
                    data.characters[index] = ' ';
                }
                // Counts spaces from any source: the input, separators just replaced, and the
                // second slot cleared for CJK, Hebrew or Arabic.
                if (data.characters[index] == ' ') {
                    ++data.blankCount;
                }
            }
        } else {
            // A disallowed pair reports every slot blank, which ArtisticLayer treats as the
            // stock-image case.
            data.blankCount = data.characters.length;

            for (int index = 0; index < data.characters.length; ++index) {
                data.characters[index] = ' ';
            }
        }
    }

    /**
     * Hashes the two original characters with the current TextureBuffer image count, so the result
     * follows the raw input, not the normalized pair.
     */
    public static int primaryIndex(CharacterData data) {
        int imageCount = TextureBuffer.getImageCount();
        return GlUtil.hashIndex(
                data.originalCharacters[0],
                data.originalCharacters[1],
                imageCount);
    }

    public static int secondaryIndex(CharacterData data) {
        int imageCount = TextureBuffer.getImageCount();
        // Pairs the second character with the sum of both cast to char, which wraps at 65536; for
        // 'A' (65) and 'B' (66) the sum is 131.
        return GlUtil.hashIndex(
                data.originalCharacters[1],
                (char) (data.originalCharacters[1] + data.originalCharacters[0]),
                imageCount);
    }

    /**
     * Same sum as secondaryIndex but paired with the first character, and the table size comes
     * from the caller instead of the texture count.
     */
    public static int indexAt(CharacterData data, int entriesInTable) {
        return GlUtil.hashIndex(
                data.originalCharacters[0],
                (char) (data.originalCharacters[1] + data.originalCharacters[0]),
                entriesInTable);
    }

    /**
     * Hangul syllables and CJK compatibility ideographs are not among these blocks, so such
     * letters fail the supported-script check in normalize.
     */
    private static boolean isCjk(char letter) {
        return Character.UnicodeBlock.of(letter).equals(
                Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.KANGXI_RADICALS)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.HIRAGANA)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.KATAKANA)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.BOPOMOFO)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.HANGUL_JAMO)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.KANBUN)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.BOPOMOFO_EXTENDED)
                || Character.UnicodeBlock.of(letter).equals(
                        sCjkStrokes)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.CJK_COMPATIBILITY)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.YIJING_HEXAGRAM_SYMBOLS);
    }

    /**
     * The four blocks span U+0000 to U+024F, so ASCII digits, punctuation, space and control
     * characters count as Latin too; isSeparator relies on that.
     */
    private static boolean isLatin(char letter) {
        return Character.UnicodeBlock.of(letter)
                .equals(Character.UnicodeBlock.BASIC_LATIN)
                || Character.UnicodeBlock
                .of(letter)
                .equals(Character.UnicodeBlock.LATIN_1_SUPPLEMENT)
                || Character.UnicodeBlock
                .of(letter)
                .equals(Character.UnicodeBlock.LATIN_EXTENDED_A)
                || Character.UnicodeBlock
                .of(letter)
                .equals(Character.UnicodeBlock.LATIN_EXTENDED_B);
    }

    private static boolean isCyrillic(char letter) {
        return Character.UnicodeBlock.of(letter).equals(
                Character.UnicodeBlock.CYRILLIC);
    }

    private static boolean isGreek(char letter) {
        return Character.UnicodeBlock.of(letter).equals(
                Character.UnicodeBlock.GREEK);
    }

    private static boolean isArmenian(char letter) {
        return Character.UnicodeBlock.of(letter).equals(
                Character.UnicodeBlock.ARMENIAN);
    }

    private static boolean isGeorgian(char letter) {
        return Character.UnicodeBlock.of(letter).equals(
                Character.UnicodeBlock.GEORGIAN);
    }

    private static boolean isHebrew(char letter) {
        return Character.UnicodeBlock.of(letter).equals(
                Character.UnicodeBlock.HEBREW);
    }

    private static boolean isTamil(char letter) {
        return Character.UnicodeBlock.of(letter).equals(
                Character.UnicodeBlock.TAMIL);
    }

    private static boolean isArabic(char letter) {
        return Character.UnicodeBlock.of(letter).equals(
                Character.UnicodeBlock.ARABIC)
                || Character.UnicodeBlock.of(letter).equals(
                        sArabicSupplement)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A)
                || Character.UnicodeBlock.of(letter).equals(
                        Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B);
    }

    /**
     * True for a Latin-block char that is neither letter nor digit, such as '-' or ' ', or for any
     * char from U+2300 to U+2BFF; && binds before ||.
     */
    private static boolean isSeparator(char letter) {
        return !Character.isLetterOrDigit(letter) && isLatin(letter)
        || letter > 0x22FF && letter < 0x2C00;
    }

}
