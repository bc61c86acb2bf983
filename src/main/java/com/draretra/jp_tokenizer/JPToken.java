/*
 * Immutable value holding one token's surface text, part-of-speech, reading and a flag for whether
 * it came from a user dictionary. Values are set only through the constructors.
 */
package com.draretra.jp_tokenizer;

public class JPToken {
    private final String surface;
    private final String pos;
    private final String reading;
    private final boolean isUserDictEntry;

    public JPToken(String surface, String pos, String reading, boolean isUserDictEntry) {
        this.surface = surface;
        this.pos = pos;
        this.reading = reading;
        this.isUserDictEntry = isUserDictEntry;
    }

    public String getPos() {
        return pos;
    }

    public String getReading() {
        return reading;
    }

    public String getSurface() {
        return surface;
    }

    public boolean isUserDictEntry() {
        return isUserDictEntry;
    }

    /**
     * The no-argument form sets every text field to an empty string and the flag to false.
     */
    public JPToken() {
        this("", "", "", false);
    }
}
