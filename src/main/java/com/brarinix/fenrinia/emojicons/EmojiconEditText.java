/*
 * An EditText that passes its editable text, together with an emoji size, alignment and limit, to
 * EmojiconHandler.addEmojis on every text change. When the view is inflated from XML, these values
 * come from the Emojicon styled attributes; otherwise they come from the text size and the field
 * defaults.
 */
package com.brarinix.fenrinia.emojicons;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.fenrinia.gpstracking.R;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

	private int emojiSize;
	private int emojiAlignment = 0;
	private int emojiLimit=-1;

	/**
	 * Without attributes only the size is set, taken from the text size; alignment stays 0 and
	 * limit -1.
	 */
	public EmojiconEditText(Context context) {
		super(context);
		emojiSize = (int) getTextSize();
	}

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs) {
		
		if (attrs == null) {
			emojiSize = (int) getTextSize();
		} else {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
			emojiSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
			emojiAlignment = a.getInteger(R.styleable.Emojicon_emojiconAlignment, 0);
			emojiLimit = a.getInteger(R.styleable.Emojicon_emojiconLimit, -1);
			a.recycle();
		}


		// Setting the current text again triggers onTextChanged now that the attribute values are
		// read.
		setText(getText());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		EmojiconHandler.addEmojis(getContext(), getText(), emojiSize, emojiAlignment, emojiLimit);
	}
	
}
