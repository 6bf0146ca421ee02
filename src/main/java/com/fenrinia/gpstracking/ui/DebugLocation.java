/*
 * Debug screen that publishes its text views through public static fields, so code elsewhere can
 * write location and activity diagnostics straight onto it. onCreate inflates the layout, records
 * itself as the owner and points every static field at its own views. onDestroy clears those
 * fields only while this instance is still the owner. A private static flag is switched by the
 * lifecycle callbacks.
 */
package com.fenrinia.gpstracking.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.ZmApplication;

public class DebugLocation extends ZmActivity {

	/**
	 * Static fields point at the last created screen's views and are cleared when that screen
	 * is destroyed.
	 */
	public static TextView networkTextView;
	public static TextView passiveTextView;
	public static TextView gpsTextView;
	public static TextView lockSecondsTextView;
	public static TextView inMovementTextView;
	public static TextView hasGoodLocationTextView;
	public static TextView locRejectPerLockTextView, 
							locRejectAccurTextView, 
							locRejectInFutureTextView, 
							locRejectInPastTextView,
							locRejectsSpeedTextView;
	
	public static TextView activityTextView, activityConfidenceTextView, isInMovementTimeLockedTextView;
	public static TextView phoneInTransitTextView;

	/**
	 * The instance whose views the static fields currently reference, or null once that instance
	 * has been destroyed.
	 */
	private static DebugLocation owner;
	
	private Context appContext;
	private ZmApplication app;

	@Override
	public final String getScreenName() {
		return ScreenNames.screenNames.get(DebugLocation.class.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.appContext = this.getApplicationContext();
		this.app = (ZmApplication) this.getApplication();
		
		
		setContentView(R.layout.debug_location);
		// Set before the views are published, which marks this instance as the one onDestroy is
		// allowed to clear.
		owner = this;
		
		networkTextView = (TextView) findViewById(R.id.networkTextView);
		passiveTextView = (TextView) findViewById(R.id.passiveTextView);
		gpsTextView = (TextView) findViewById(R.id.gpsTextView);
		
		lockSecondsTextView = (TextView) findViewById(R.id.lockSecondsTextView);
		inMovementTextView = (TextView) findViewById(R.id.inMovementTextView);
		
		hasGoodLocationTextView = (TextView) findViewById(R.id.hasGoodLocationTv);
		
		locRejectPerLockTextView = (TextView) findViewById(R.id.locRejectPerLockTextView);
		locRejectAccurTextView = (TextView) findViewById(R.id.locRejectAccurTextView);
		locRejectInFutureTextView = (TextView) findViewById(R.id.locRejectInFutureTextView);
		locRejectInPastTextView = (TextView) findViewById(R.id.locRejectInPastTextView);
		locRejectsSpeedTextView = (TextView) findViewById(R.id.locRejectsSpeedTextView);

		activityTextView = (TextView) findViewById(R.id.activityTextView);
		activityConfidenceTextView = (TextView) findViewById(R.id.activityConfidenceTextView);
		isInMovementTimeLockedTextView = (TextView) findViewById(R.id.isInMovementTimeLockedTextView);
		
		phoneInTransitTextView = (TextView) findViewById(R.id.mPhoneInTransitTextView);
	}
	
	@Override
	protected void onPause() {
        active = true;
        
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// The flag reads true after both onResume and onPause; only onStop sets it back to false.
		active = true;

		super.onResume();
	}
	
	@Override
	protected void onStop() {
        active = false;

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Keeps an older instance from wiping a newer one's views: if screen A is created, then
		// screen B (owner becomes B), and A is destroyed later, the statics keep pointing at B's
		// views.
		if (owner == this) {
			owner = null;
			networkTextView = null;
			passiveTextView = null;
			gpsTextView = null;
			lockSecondsTextView = null;
			inMovementTextView = null;
			hasGoodLocationTextView = null;
			locRejectPerLockTextView = null;
			locRejectAccurTextView = null;
			locRejectInFutureTextView = null;
			locRejectInPastTextView = null;
			locRejectsSpeedTextView = null;
			activityTextView = null;
			activityConfidenceTextView = null;
			isInMovementTimeLockedTextView = null;
			phoneInTransitTextView = null;
		}

		super.onDestroy();
	}

	/**
	 * Private and static, so one value is shared by every instance of this screen.
	 */
	private static boolean active = false;
}
