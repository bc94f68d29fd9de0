/*
 * Maps between key names and their stored indexes, both ways, through one table.
 */
package com.evlevan.crossdj.utils;

/**
 * Musical key names and the indexes the collection stores them as (-1 = no key).
 */
public final class KeyUtils {

    /**
     * Even indexes are major keys and odd ones the minor of the same root, rising by semitone from
     * C: index = 2 × semitone + minor, so Am = 2 × 9 + 1 = 19.
     */
    private static final String[] KEYS = { "C", "Cm", "C#", "C#m", "D", "Dm", "Eb", "Ebm", "E", "Em", "F", "Fm",
            "F#", "F#m", "G", "Gm", "Ab", "Abm", "A", "Am", "Bb", "Bbm", "B", "Bm" };

    private KeyUtils() {
    }

    /** The key's name, or "" for -1 or any other index that is not a key */
    public static String getKeyFromIndex(int keyIndex) {
        if (keyIndex < 0 || keyIndex >= KEYS.length)
            return "";
        return KEYS[keyIndex];
    }

    /** The key's index, or -1 when the name is not one of the keys */
    public static int getIndexFromKey(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            // Case-sensitive, so "am" is not a key.
            if (KEYS[i].equals(key))
                return i;
        }
        return -1;
    }
}
