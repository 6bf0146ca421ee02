/*
 * Covers the map view built by the parent fragment with a transparent full-size frame that reports
 * each touch press and release to a listener, then passes the event on to the map unchanged.
 */
package com.fenrinia.gpstracking.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.SupportMapFragment;

public final class TouchOverlayMapFragment extends SupportMapFragment {
    private TouchListener listener;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, parent, savedInstanceState);

        // Added last so it sits above the map and gets touches first; -1 is MATCH_PARENT, so it
        // covers the whole map.
        TouchInterceptLayout layoutTouch = new TouchInterceptLayout(getActivity());
        layoutTouch.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        ((ViewGroup) layout).addView(layoutTouch, new ViewGroup.LayoutParams(-1, -1));

        return layout;
    }

    public final void setTouchListener(TouchListener listener) {
        this.listener = listener;
    }

    // Inner classes

    public final class TouchInterceptLayout extends FrameLayout {
        public TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public final boolean dispatchTouchEvent(MotionEvent event) {

            // Only down and up notify, so a tap calls onTouch twice; the listener must already be
            // set, as it is called directly.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    listener.onTouch();
                    break;

                case MotionEvent.ACTION_UP:
                    listener.onTouch();
            }

            // Returning the superclass result keeps the gesture reaching the map.
            return super.dispatchTouchEvent(event);
        }
    }

    public interface TouchListener {
        public void onTouch();
    }
}
