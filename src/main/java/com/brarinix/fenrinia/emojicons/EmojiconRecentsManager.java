/*
 * A list of EmojiconReplace entries whose remove goes through ArrayList, so it matches by equals,
 * that is by emoji string.
 */
package com.brarinix.fenrinia.emojicons;

import com.brarinix.fenrinia.emojicons.emoji.EmojiconReplace;

import java.util.ArrayList;

public class EmojiconRecentsManager extends ArrayList<EmojiconReplace>
{
    private static final Object LOCK = new Object();
    
    @Override
    public boolean remove(final Object object) {
    	return super.remove(object);
    }
}
