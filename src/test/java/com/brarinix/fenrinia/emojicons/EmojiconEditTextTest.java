package com.brarinix.fenrinia.emojicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.text.Editable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiconEditTextTest {

    @Test
    public void typedEmojiShowsAsItsImage() {
        EmojiconEditText input = new EmojiconEditText(RuntimeEnvironment.getApplication());

        input.append("Hi \uD83D\uDE00 ok");

        Editable text = input.getText();
        EmojiconSpan[] spans = text.getSpans(0, text.length(), EmojiconSpan.class);
        assertEquals(1, spans.length);
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(5, text.getSpanEnd(spans[0]));
        assertNotNull(spans[0].getDrawable());
    }
}
