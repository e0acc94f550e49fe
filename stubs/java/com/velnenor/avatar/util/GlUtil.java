/*
 * Stand-in for the maker's contact-avatar library's GlUtil (absent; called members only): the
 * hash that picks an image or colour frame for a pair of characters.
 */
package com.velnenor.avatar.util;

public class GlUtil {

    /** An index in 0..length-1 that depends only on the two characters; 0 for an empty table. */
    public static int hashIndex(char first, char second, int length) {
        if (length <= 0) {
            return 0;
        }
        int hash = 31 * first + second;
        return (hash & 0x7fffffff) % length;
    }
}
