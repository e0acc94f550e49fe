package com.velnenor.initials;

import java.util.Arrays;

/**
 * Buffer for simple Initials
 */
public class InitialsBuffer {

    /**
     * Always two slots, read as index 0 and 1; any slot not written stays a space.
     */
    public char[] characters = new char[2];

    /**
     * Creates a new buffer and fills it with white space chars.
     */
    public InitialsBuffer() {
        Arrays.fill(characters, ' ');
    }

}
