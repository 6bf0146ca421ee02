/*
 * Holds one emoji as a string made from a code point; equality and hashing both use that string.
 */
package com.brarinix.fenrinia.emojicons.emoji;

import java.io.Serializable;

public class EmojiconReplace implements Serializable {
    //model data
    private static final long serialVersionUID = 1L;
    private String code;

    private EmojiconReplace(){}

    public EmojiconReplace(final int codePoint) {
        // Code points above U+FFFF, such as U+1F600, become a two-char surrogate pair.
        code = new String(Character.toChars(codePoint));
    }

    /** The emoji as text. */
    public String getEmoji() {
        return code;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof EmojiconReplace && code.equals(((EmojiconReplace) o).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }
}
