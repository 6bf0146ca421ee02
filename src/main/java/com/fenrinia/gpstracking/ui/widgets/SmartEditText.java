/*
 * Keeps a second editor action listener, separate from TextView's own, and onKeyPreIme feeds it
 * with the key code in the action id slot.
 */
package com.fenrinia.gpstracking.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that passes key events seen before the IME to its editor action listener.
 *
 */
public class SmartEditText extends AppCompatEditText{

    private TextView.OnEditorActionListener editorActionListener;

    public SmartEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SmartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartEditText(Context context) {
        super(context);
    }

    public final void setEditorActionListener(TextView.OnEditorActionListener listener) {
        editorActionListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener is called without a null check, so it must be set before keys arrive. Its
        // return value is ignored, and the event is dispatched normally afterwards.
        editorActionListener.onEditorAction(this, keyCode, event);
        return super.dispatchKeyEvent(event);
    }
}
