/*
 * A TextView that copies every text it is given into a SpannableStringBuilder, passes that copy
 * with an emoji size, alignment and limit to EmojiconHandler.addEmojis, and displays the result.
 */
package com.brarinix.fenrinia.emojicons;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import com.fenrinia.gpstracking.R;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

    
    private int emojiSize;
    private int emojiAlignment = 0;
    private int emojiLimit = -1;
    
    public EmojiconTextView(Context context) {
        super(context);
        readAttributes(null);
    }
    
    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }
    
    /**
     * Size falls back to the current text size, and alignment 0 and limit -1 remain when the
     * attributes are absent.
     */
    private void readAttributes(AttributeSet attrs) {
    	
    	if(attrs==null) {
    		emojiSize = (int) getTextSize();
    	} else {
	    	TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
	    	emojiSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
	    	emojiAlignment = a.getInteger(R.styleable.Emojicon_emojiconAlignment, 0);
	    	emojiLimit = a.getInteger(R.styleable.Emojicon_emojiconLimit, -1);
	        a.recycle();
    	}

    	// The superclass constructor may set text before these fields are read, so the text is set
    	// again to run the override with the final values.
    	setText(getText());
    }
    
    @Override
    public void setText(CharSequence text, BufferType type) {
 
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        EmojiconHandler.addEmojis(getContext(), builder, emojiSize, emojiAlignment,emojiLimit);

        super.setText(builder, type);
    }
 
    
}
