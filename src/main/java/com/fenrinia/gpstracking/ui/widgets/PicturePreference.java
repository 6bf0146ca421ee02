/*
 * Shows a picture, a phone number row and an editable summary in one preference row. The setters
 * for the bitmap, picture click listener, phone number and hiding only store values. onBindView
 * applies them to the views that onCreateView inflated, so changes made after binding show on the
 * next bind. The summary edits inline: typing updates text, and done, next, search, a pressed
 * enter or a released back key hides the keyboard and commits through setSummary and the change
 * listener.
 */
package com.fenrinia.gpstracking.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;

/**
 * It draws a custom Preference menu that shows a picture and an editable text.
 *
 */
public class PicturePreference extends Preference {
    protected ImageView pictureView;
    protected Bitmap bitmap;
    protected View.OnClickListener clickListener;
    protected CharSequence text;
    protected SmartEditText editText;
    /**
     * Inflated anew on every onCreateView call, replacing the views held in the fields below.
     */
    private View rootView;
    private TextView phoneValueView;
    private LinearLayout phoneNumberLayout;
    /**
     * No method here clears this flag, so once set the phone row stays hidden on every later bind.
     */
    private boolean phoneNumberHidden = false;
    private CharSequence phoneNumber = "";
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

                // The summary is set before the change listener is asked, so the text is shown
                // regardless of its answer.
                self.setSummary(text);
                self.callChangeListener(text);
                return true;
            }
            return false;
        }
    };

    protected PicturePreference self = this;

    public PicturePreference(Context context) {
        super(context);
    }

    public PicturePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PicturePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PicturePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.preference_custom_picture, parent, false);
        pictureView = rootView.findViewById(R.id.imgProfilePhoto);
        phoneValueView = rootView.findViewById(R.id.tvDevicePhoneValue);
        phoneNumberLayout = rootView.findViewById(R.id.llPhoneNumber);
        // The layout must hold a SmartEditText with the id android.R.id.summary.
        editText = rootView.findViewById(android.R.id.summary);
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

        return rootView;
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        text = summary;
        // Before the view exists only text is set; onBindView copies it into the edit box.
        if (editText != null) editText.setText(text);
    }

    @Override
    public CharSequence getSummary() {
        // Returns the live edit text, including typing not yet committed.
        return text;
    }

    public final void setPhoneNumber(CharSequence number) {
        phoneNumber = number;
    }

    public final void hidePhoneNumber() {
        phoneNumberHidden = true;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        pictureView.setOnClickListener(clickListener);
        // A null bitmap leaves the image from the layout in place.
        if (bitmap != null)
            pictureView.setImageBitmap(bitmap);
        // An empty number leaves the phone value view showing the layout's text.
        if (!TextUtils.isEmpty(phoneNumber))
            phoneValueView.setText(phoneNumber);

        if (phoneNumberHidden)
            phoneNumberLayout.setVisibility(View.GONE);

        // Both registrations are needed: IME actions arrive through the first, keys seen before
        // the IME through SmartEditText's own listener.
        editText.setOnEditorActionListener(editorActionListener);
        editText.setEditorActionListener(editorActionListener);
        editText.setText(text);
        view.setClickable(false);
        editText.setVisibility(View.VISIBLE);
    }

    public final ImageView getPictureView() {
        // Null until onCreateView has run.
        return pictureView;
    }

    public final void setPictureClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public final void setBitmap(Bitmap bmp) {
        bitmap = bmp;
    }
}
