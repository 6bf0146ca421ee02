package com.brarinix.fenrinia.emojicons;

import android.content.Context;
import android.text.Spannable;
import android.util.SparseIntArray;

import com.fenrinia.gpstracking.R;

/**
 * Draws the emoji in a text as their images.
 */
public final class EmojiconHandler {

    /** Emoji code point to its image. */
    static final SparseIntArray EMOJIS = new SparseIntArray();

    static {
        EMOJIS.put(0x1f600, R.drawable.emoji_1f600);
        EMOJIS.put(0x1f602, R.drawable.emoji_1f602);
        EMOJIS.put(0x1f60d, R.drawable.emoji_1f60d);
        EMOJIS.put(0x1f60e, R.drawable.emoji_1f60e);
        EMOJIS.put(0x1f622, R.drawable.emoji_1f622);
        EMOJIS.put(0x1f44b, R.drawable.emoji_1f44b);
        EMOJIS.put(0x1f44d, R.drawable.emoji_1f44d);
        EMOJIS.put(0x2764, R.drawable.emoji_2764);
    }

    private EmojiconHandler() {
    }

    /**
     * Puts an image span on each emoji of the text, at most limit of them (-1: no limit). The
     * spans draw at the span's own size, so emojiSize is not read.
     */
    public static void addEmojis(Context context, Spannable text, int emojiSize, int alignment, int limit) {
        for (EmojiconSpan old : text.getSpans(0, text.length(), EmojiconSpan.class)) {
            text.removeSpan(old);
        }
        int added = 0;
        for (int i = 0; i < text.length() && (limit < 0 || added < limit); ) {
            int codePoint = Character.codePointAt(text, i);
            int length = Character.charCount(codePoint);
            int resource = EMOJIS.get(codePoint);
            if (resource != 0) {
                text.setSpan(new EmojiconSpan(context, resource, alignment), i, i + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                added++;
            }
            i += length;
        }
    }
}
