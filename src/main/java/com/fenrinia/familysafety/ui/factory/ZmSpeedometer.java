/*
 * Stacks a gauge background view, a needle view and an 80dp square speed label in a frame, with
 * the label drawn on top. Speed, the km/h flag, the active flag and a tick action are plain state
 * with getters and setters; both gauge views receive this instance when they are created.
 * onMeasure moves the label so that it stays centred as the size changes.
 */
package com.fenrinia.familysafety.ui.factory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrinia.familysafety.general.AccountPrefs;
import com.fenrinia.gpstracking.R;

public class ZmSpeedometer extends FrameLayout {
	
	TextView speedText;
	private Context context;
	float speed = 8.3f;
	boolean useKmh = true;
	/**
	 * Static, so all speedometers share one toast and a new message always cancels the previous
	 * one.
	 */
	static Toast toast;
	static int updateDelayMs = 500;
	Resources resources;
	private boolean active = false;
	Runnable tickAction = null;

	// Replaces any toast still showing with the new message.
	static void showToast(ZmSpeedometer speedometer, String message) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(speedometer.getContext(), message, Toast.LENGTH_LONG);
		toast.show();
	}
	
	public ZmSpeedometer(Context context) {
		super(context);
		this.context = context;
		initViews();
	}
	
	public ZmSpeedometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
		initViews();
    }

	public ZmSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }
	
	public final float getSpeed() {
		return speed;
	}

	public final void setSpeed(float s) {
		speed = s;
	}
	
	/**
	 * Only the value 1 clears useKmh; any other value sets it.
	 */
	public final void setUnit(int unit) {
		if (unit == 1) {
			useKmh = false;
		} else {
			useKmh = true;
		}
	}
	
	public final void setActive(boolean s) {
		active = s;
	}
	
	public final boolean isActive() {
		return active;
	}
	
	public final void setTickAction(Runnable action) {
		tickAction = action;
	}
	

	/**
	 * Centres the label box horizontally and places it 8dp above the vertical centre. For example,
	 * in a 600x600 view at a density where 80dp is 240px and 8dp is 24px, left = 300 - 120 = 180
	 * and top = 300 - 120 - 24 = 156.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

		int newWidthSpec = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY);
		int newHeightSpec = MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.EXACTLY);

		Integer w = MeasureSpec.getSize(newWidthSpec);
		Integer h = MeasureSpec.getSize(newHeightSpec);
	
		int x = w/2;
		int y = h/2;
		
		Integer newTop;
		Integer newLeft;

		if (speedText != null) {
			int textSize = AccountPrefs.dpToPx(80, getContext());
			
			newLeft = x - textSize/2;
			newTop = y - textSize/2 - AccountPrefs.dpToPx(8, getContext());
			
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)speedText.getLayoutParams();
			params.topMargin = newTop;
			params.leftMargin = newLeft;
			speedText.setLayoutParams(params);
		}
	}
	
	private void initViews() {
		
		resources = getResources();
		active = false;
		
		// Children are added in drawing order: background, then needle, then the text above both.
		addView(new GaugeBackgroundView(this, getContext()));
		addView(new GaugeNeedleView(this, getContext()));
		
		speedText = new TextView(getContext());
		speedText.setText("145");
		speedText.setTextColor(Color.BLACK);
		speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.as_tv_speedometer_size));
		speedText.setGravity(Gravity.CENTER);
		this.addView(speedText);
		
		// The fixed 80dp box is what onMeasure assumes when it centres the label.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				AccountPrefs.dpToPx(80, getContext()), 
				AccountPrefs.dpToPx(80, getContext()));
		
		speedText.setLayoutParams(params);
	}
}
