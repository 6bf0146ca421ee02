/*
 * Substitutes the current device's name into text given to this TextView, so strings can carry a
 * |device-name| token. Plain setText calls, including the one TextView makes while reading XML
 * attributes, reach the override below.
 */
package com.fenrinia.gpstracking.ads.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenrinia.gpstracking.general.ZmApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewPlaceholder extends TextView {

    public TextViewPlaceholder(Context context) {
        super(context);
    }

    public TextViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewPlaceholder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TextViewPlaceholder(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        String str = text != null ? text.toString() : null;

        // Null or empty text is passed straight through, which skips the regex and the application
        // lookup.
        if (str == null || str.length() <= 0)
            super.setText(str, type);
        else {
            // The match is case-insensitive and must cover the whole string; because . does not
            // cross line breaks here, multi-line text never matches and is set unchanged.
            Pattern pattern = Pattern.compile("(?i).*\\|device-(name|deviceid|profile)\\|.*");
            Matcher matcher = pattern.matcher(str);

            if (matcher.matches()) {
                ZmApplication zmApplication = (ZmApplication) getContext().getApplicationContext();

                // Only the exact lower-case |device-name| token is replaced; |device-deviceid|,
                // |device-profile| or other casings still trigger the lookup but stay in the text.
                str = str.replace("|device-name|", zmApplication.getCurrentDevice().getName());
            }

            super.setText(str, type);
        }
    }
}
