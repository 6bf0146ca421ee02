package com.fenrinia.gpstracking.ui.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a right-to-left swipe over a view (LoginMethodActivity's "slide left" strip).
 */
public class SwipeTouchListener implements View.OnTouchListener {

    private static final int MIN_DISTANCE = 100;
    private static final int MIN_VELOCITY = 100;

    private final GestureDetector detector;

    public SwipeTouchListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                float dx = end.getX() - (start == null ? end.getX() : start.getX());
                if (-dx > MIN_DISTANCE && Math.abs(velocityX) > MIN_VELOCITY && Math.abs(dx) > Math.abs(end.getY() - (start == null ? end.getY() : start.getY()))) {
                    onSwipeLeft();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }
}
