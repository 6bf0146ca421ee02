/*
 * Two-image on/off toggle: it inflates one of two layouts, shows the icon for the current state,
 * flips state on each ACTION_UP while touch is enabled and reports the new state to its listener.
 * Only the style constructor sets layoutMode; the XML constructors always use the standard layout.
 */
package com.fenrinia.familysafety.ui.factory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenrinia.gpstracking.R;

public class ZmSwitch extends FrameLayout implements com.fenrinia.familysafety.listeners.SwitchListener {

	private ImageView offIcon;
	private ImageView onIcon;
	private boolean on = false;
	private ZmSwitch switchView;
	private int layoutMode = 0;
	private boolean touchEnabled = true;
	
	private com.fenrinia.familysafety.listeners.SwitchListener listener;
	
	public ZmSwitch(Context context, int layoutStyle) {
		super(context);
		// layoutMode must be set before inflateLayout, because it chooses the layout file.
		layoutMode = layoutStyle;
		inflateLayout(context);
		initViews();
	}

	public ZmSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
        initViews();
    }

	public ZmSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
        initViews();
    }
	
	private void inflateLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Mode 1 uses the play/pause layout and any other value the standard switch layout; both
        // must provide ivSwitchOff and ivSwitchOn for initViews.
        if (layoutMode == 1) {
			inflater.inflate(R.layout.zm_switch_play_pause, this, true);
		} else {
			inflater.inflate(R.layout.zm_switch, this, true);        	
        }
	}
	
	public final void setListener(com.fenrinia.familysafety.listeners.SwitchListener newListener) {
		listener = newListener;
	}
	
	private void initViews() {
        offIcon = (ImageView)findViewById(R.id.ivSwitchOff);
        onIcon = (ImageView)findViewById(R.id.ivSwitchOn);
        switchView = this;
        
        updateIcons();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returning true consumes ACTION_DOWN, which is what makes the view receive the
		// matching ACTION_UP.
		super.onTouchEvent(event);
		
		if (touchEnabled) {
		
			switch (event.getAction()) {
			
			case MotionEvent.ACTION_UP: {
				on = !on;
				updateIcons();
				
				// The listener is told only about touch-driven changes, not about setOn.
				if (listener != null)
					listener.onSwitchChanged(switchView, on);
			}
			}
		}
		
		return true;
	}
	
	/**
	 * The switch implements its own listener interface with an empty handler.
	 */
	@Override
	public final void onSwitchChanged(ZmSwitch swtch, boolean on) {
	}

	/**
	 * After this call touches are still consumed, but they no longer change the state.
	 */
	public final void disableTouch() {
		touchEnabled = false;
	}
	
	public final void updateIcons() {
		if (on) {
			offIcon.setVisibility(View.INVISIBLE);
			onIcon.setVisibility(View.VISIBLE);
		}
		else {
			offIcon.setVisibility(View.VISIBLE);
			onIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Changes the state and icons without notifying the listener.
	 */
	public final void setOn(boolean s) {
		on = s;
		updateIcons();
	}
	
	public final boolean isOn() {
		return on;
	}
}
