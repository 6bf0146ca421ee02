/*
 * Frame layout meant as a two-state switch: each finger lift over it flips toggled, and refresh
 * shows either the on or the off image and hides the other. Touches are ignored while interactive
 * is false.
 */
package com.fenrinia.gpstracking.ui.factory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ZmSwitch extends FrameLayout {

    // the following state of the switch:
    private boolean toggled = false;

    // type of button:
    private int mode = 0;

    // images of the on and off states:
    private ImageView onImage;
    private ImageView offImage;

    // interaction status:
    private boolean interactive = true;

    // for internal events:
    private ZmSwitch self;

    public ZmSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        context.getSystemService(infService);
        initialize();
    }

    public ZmSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        context.getSystemService(infService);
        initialize();
    }

    /**
     * Constructor for Activity container.
     *
     * @param context the context
     * @param mode    the mode
     */
    public ZmSwitch(Context context, int mode) {
        super(context);
        this.mode = mode;
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        context.getSystemService(infService);
        initialize();
    }

    /**
     * refresh runs at construction so the visible image matches the starting state, which is off.
     */
    private void initialize() {
        self = this;
        refresh();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // A non-interactive switch still returns true, so it swallows the gesture without
        // toggling.
        if (!interactive) {
            return true;
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;

            // Flips on ACTION_UP rather than DOWN, so one tap toggles exactly once; moves are
            // ignored.
            case MotionEvent.ACTION_UP:
                this.toggled = !this.toggled;
                refresh();
                break;

        }
        // Returning true for every action keeps the gesture routed here, so the UP after a DOWN
        // arrives.
        return true;
    }

    private void refresh() {
        if (this.toggled) {
            showOn();
        } else {
            showOff();
        }
    }

    private void showOn() {
        // INVISIBLE rather than GONE keeps the hidden image's space, so switching state does not
        // change the layout.
        this.offImage.setVisibility(View.INVISIBLE);
        this.onImage.setVisibility(View.VISIBLE);
    }

    private void showOff() {
        this.offImage.setVisibility(View.VISIBLE);
        this.onImage.setVisibility(View.INVISIBLE);
    }
}
