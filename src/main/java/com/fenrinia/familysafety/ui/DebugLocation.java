/*
 * Debug screen that exposes its location diagnostic TextViews through public static fields, so
 * other code can write text into the current screen's views. onCreate binds every static field to
 * a view in the debug_location layout. onDestroy clears them all only when they still belong to
 * the instance being destroyed. A static visible flag is true from resume until stop.
 */
package com.fenrinia.familysafety.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.gpstracking.R;

public class DebugLocation extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this.getApplicationContext();
		app =(ZmApplication)this.getApplication();
		setContentView(R.layout.debug_location);
		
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
		mPhoneInTransitTextView = (TextView) findViewById(R.id.mPhoneInTransitTextView);
	}
	
	@Override
	protected void onPause() {
		// Pause leaves visible true; only onStop sets it to false.
		visible = true;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		visible = true;
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		visible = false;
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Comparing the view's context with this keeps an older instance being destroyed from
		// clearing views a newer instance has already bound. Checking only networkTextView works
		// because onCreate assigns all fields together.
		if (networkTextView != null && networkTextView.getContext() == this) {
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
			mPhoneInTransitTextView = null;
		}
		// super.onDestroy runs after the static fields are cleared.
		super.onDestroy();
	}
	
	/**
	 * Written in onResume, onPause and onStop; static, so it reflects the most recent instance's
	 * lifecycle.
	 */
	private static boolean visible = false;
	private ZmApplication app;	
	private Context appContext;
	/**
	 * These static views are null until onCreate, and afterwards point at the current screen's
	 * views until that screen is destroyed.
	 */
	public static TextView networkTextView = null;
	public static TextView passiveTextView = null;
	public static TextView gpsTextView = null;
	public static TextView lockSecondsTextView = null;
	public static TextView inMovementTextView = null;
	public static TextView locRejectPerLockTextView = null;
	public static TextView hasGoodLocationTextView = null;
	public static TextView locRejectAccurTextView = null;
	public static TextView locRejectInFutureTextView = null;
	public static TextView locRejectInPastTextView = null;
	public static TextView locRejectsSpeedTextView = null;
	public static TextView activityTextView = null;
	public static TextView activityConfidenceTextView = null;
	public static TextView isInMovementTimeLockedTextView = null;
	public static TextView mPhoneInTransitTextView = null;
}
