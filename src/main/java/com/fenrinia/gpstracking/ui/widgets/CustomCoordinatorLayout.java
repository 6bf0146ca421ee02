/*
 * Wraps CoordinatorLayout touch handling so that an exception thrown while it processes a touch is
 * logged and dropped instead of propagating.
 */
package com.fenrinia.gpstracking.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.brarinix.fenrinia.api.util.Logger;

public class CustomCoordinatorLayout extends CoordinatorLayout {

    public CustomCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            super.onTouchEvent(ev);
        } catch (Exception ex) {
            Logger.error(CustomCoordinatorLayout.class.getName(), "onTouchEvent(MotionEvent ev): " + ex.getMessage());
        }
        // Returning true claims every touch event that reaches this layout, whether super handled
        // it, declined it or threw.
        return true;
    }
}
