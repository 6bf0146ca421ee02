/*
 * Shows the preference's summary in a SmartEditText that the user types into directly, with no
 * dialog. The text field holds the current value: a TextWatcher updates it on every keystroke, and
 * setSummary updates both it and the edit box. Done, next, search, a pressed enter or a released
 * back key makes the editor action listener hide the keyboard and commit the text. onCreateView
 * must run before onBindView, which uses the edit box it finds.
 */
package com.fenrinia.gpstracking.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * An EditTextPreference that edits its summary inline.
 *
 */
public class EditTextCustomPreference extends EditTextPreference{
    protected SmartEditText editText;
    protected CharSequence text;
    /**
     * Registered both as the standard editor action listener and, through SmartEditText, for keys
     * seen before the IME, so back and enter reach it even while the keyboard is up.
     */
    protected TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                    ) {

                String text = view.getText().toString();

                if (view != null && self != null)
                    ((InputMethodManager) self.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(),0);

                // The summary is set before the change listener is asked, so the shown text
                // changes whether or not the listener accepts it.
                self.setSummary(text);
                self.callChangeListener(text);
                return true;
            }
            return false;
        }
    };

    protected EditTextCustomPreference self = this;

    @TargetApi(21)
    public EditTextCustomPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EditTextCustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextCustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextCustomPreference(Context context) {
        super(context);
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        text = summary;
        // The null check lets setSummary run before the view exists; onBindView then copies the
        // text into the edit box.
        if (editText != null) editText.setText(text);
    }

    @Override
    public CharSequence getSummary() {
        // Returns the live text, which may include typing not yet committed, rather than the
        // summary stored by the superclass.
        return text;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        view.setClickable(false);
        editText.setText(text);
        editText.setVisibility(View.VISIBLE);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(self.getLayoutResource(), parent, false);
        // The layout must hold a SmartEditText with the id android.R.id.summary, since both
        // listener registrations below need that type.
        editText = v.findViewById(android.R.id.summary);
        editText.setOnEditorActionListener(editorActionListener);
        editText.setEditorActionListener(editorActionListener);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                text = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return v;
    }
}
