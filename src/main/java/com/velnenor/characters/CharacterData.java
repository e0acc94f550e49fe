/*
 * Holds a character pair to draw and an untouched copy of it; the constructor runs
 * CharacterScripts.normalize, which rewrites the working pair, languageAllowed and blankCount.
 */
package com.velnenor.characters;

public class CharacterData {

    public final char[] characters = new char[2];
    public final char[] originalCharacters = new char[2];

    public boolean languageAllowed = true;
    public int blankCount = 0;

    public CharacterData(char character1, char character2) {
        characters[0] = character1;
        characters[1] = character2;

        // The copy must be taken before normalize overwrites characters, because the
        // CharacterScripts index methods hash only originalCharacters.
        System.arraycopy(characters, 0, originalCharacters, 0, characters.length);

        CharacterScripts.normalize(this);
    }

    @Override
    public String toString() {
        return "CharacterData [mCharacter1=" + characters[0]
                + ", mCharacter2=" + characters[1]
                + ", isLanguageAllowed=" + languageAllowed + "]";
    }

}
