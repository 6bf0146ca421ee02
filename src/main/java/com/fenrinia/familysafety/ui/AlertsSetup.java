/*
 * Lets the user turn on a speed alert and a proximity alert for the current device, saves the
 * checked ones, then opens the next screen. onResume builds both alert objects: the first stored
 * "overSpeed" alert (or a new one) and a fresh "getCloseAway" alert with distance 300. The
 * checkbox listeners change state and value on those objects. refreshProximityView ticks the
 * proximity box only when the application reports a location, and it is also registered as
 * ZmApplication's on-loaded task. The finish button runs saveAlerts and then goToNextScreen, which
 * reads the needAlertSync flag saveAlerts set; locationManager and locationListener are shared by
 * the GPS helpers and unhooked in onDestroy.
 */
package com.fenrinia.familysafety.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brarinix.fenrinia.api.alert.AlertManagerFactory;
import com.brarinix.fenrinia.api.alert.AlertStore;
import com.brarinix.fenrinia.api.device.DeviceRepository;
import com.brarinix.fenrinia.api.device.SessionInfo;
import com.brarinix.fenrinia.api.model.DeviceInfo;
import com.brarinix.fenrinia.api.model.SpeedAlert;
import com.brarinix.fenrinia.api.util.TimeUtil;
import com.fenrinia.account.AccountState;
import com.fenrinia.familysafety.general.AccountPrefs;
import com.fenrinia.familysafety.general.AppSettings2;
import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.familysafety.ui.analytics.Analytics;
import com.fenrinia.familysafety.ui.helper.ScreenHelper;
import com.fenrinia.gpstracking.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class AlertsSetup extends Activity {
	
	/**
	 * Static helper, used here only to read the account state in onCreate.
	 */
	private static AppSettings2 sharedHelper = new AppSettings2();

	private TextView speedAlertText;
	TextView proximityAddressText;
	private Button finishButton;

	// alerts stuff
	private int proximityDistance = 300;
	private AlertStore alertStore;
	private SessionInfo deviceApi;
	private DeviceInfo currentDevice;

	CheckBox proximityCheckBox, speedCheckBox;
	Context context;
	protected AlertDialog alertDialog;
	SpeedAlert speedAlert, proximityAlert;

	LocationManager locationManager;
	/**
	 * The same listener instance is passed to requestLocationUpdates and to removeUpdates in
	 * onDestroy; removal only matches this exact object.
	 */
	LocationUpdateListener locationListener = new LocationUpdateListener(this);
	
	ProgressDialog gpsProgressDialog = null;

	/**
	 * Static and reassigned in each onCreate; goToNextScreen reads its inSignUp flag to pick the
	 * next activity.
	 */
	static AccountState accountInfo;

	private ZmApplication app;

	/**
	 * Registered with ZmApplication.setOnLoadedTask in onCreate; running it redraws the proximity
	 * row from the application's current location.
	 */
	private Runnable onLoadedTask = new Runnable() {
		@Override
		public void run() {
			refreshProximityView();
		}
	};
	
	/**
	 * Fallback label from resources, used as both the address text and the alert name when the
	 * address lookup returns the not-found string.
	 */
	String installLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.device_setup_alerts);

		deviceApi = DeviceRepository.getInstance(context);
		currentDevice = deviceApi.getCurrentDevice();
		alertStore = AlertManagerFactory.getInstance(context);

		app = (ZmApplication) getApplication();
		ZmApplication.setOnLoadedTask(onLoadedTask);

		accountInfo = sharedHelper.getAccountState(context);

		finishButton = (Button) findViewById(R.id.btnFinish);
		proximityCheckBox = (CheckBox) findViewById(R.id.proximityCheckBox);
		speedCheckBox = (CheckBox) findViewById(R.id.speedCheckBox);
		proximityAddressText = (TextView) findViewById(R.id.tvProximityAlertAddress);
		speedAlertText = (TextView) findViewById(R.id.tvSpeedAlert);

		proximityCheckBox.setOnCheckedChangeListener(proximityCheckListener);
		speedCheckBox.setOnCheckedChangeListener(speedCheckListener);
		// Shows 16 as the default speed, matching setSpeed(16) in onResume and the label the speed
		// listener sets.
		speedAlertText.setText(AccountPrefs.formatSpeed(Long.valueOf(16L)));
		finishButton.setOnClickListener(finishClickListener);
		
		installLocation = context.getString(R.string.install_location);

		ScreenHelper.setUp(context, this, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		ZmApplication.activityResumed();

		// The first stored overSpeed alert is reused with state "e"; if none exists, a new one
		// gets the default title. In both cases the speed is then forced to 16.
		List<SpeedAlert> speedAlerts = (List<SpeedAlert>) alertStore.getAlertsByType(new String[] {"overSpeed"});
		if (speedAlerts != null && !speedAlerts.isEmpty()) {
			speedAlert = speedAlerts.get(0);
			speedAlert.setState("e");
		} else {
			speedAlert = new SpeedAlert();
			speedAlert.setType("overSpeed");
			speedAlert.setName(getResources().getString(R.string.speed_alert_default_title));
		}
		speedAlert.setSpeed(16.f);

		// A new proximity alert is built on every resume, so a name or points set earlier are
		// dropped; refreshProximityView right after may rename it from the address.
		proximityAlert = new SpeedAlert();
		proximityAlert.setType("getCloseAway");
		proximityAlert.setName(getResources().getString(R.string.proximity_first_alert_default_title));
		proximityAlert.setDistance((float) proximityDistance);

		refreshProximityView();
	}
	
	@Override
    public void onPause() {
      super.onPause();
      ZmApplication.activityPaused();
    }

	@Override
	protected void onStart() {
		Analytics.startSession(this);
		Analytics.trackEvent("open", "alertsSetup_actSelf");
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// locationManager is set in onCreate, so the null check only guards a failed
		// getSystemService.
		if (locationManager != null) locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press is tracked and consumed. onKeyUp then consumes the release of that
		// tracked press, so back never reaches the default handling; the finish button is the way
		// forward.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			event.startTracking();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking() && !event.isCanceled()) {
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Asks for fine accuracy at high power and passes true, so only enabled providers are
	 * considered.
	 */
	String getBestProvider() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		return locationManager.getBestProvider(criteria, true);
	}

	void showGpsTimeoutDialog() {
		// The dialog has a single neutral button, bound to LocationSettingsListener, with the
		// location settings label.
		LocationSettingsListener settingsListener = new LocationSettingsListener(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.gps_timeout_error);
		alertDialog = builder.create();
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.location_settings_desc), settingsListener);
		alertDialog.show();
	}

	void requestLocationUpdates() {
		// Each provider check has its own try, so a failure on one leaves only that flag false.
		// Zero time and distance request every update, and both providers can feed the same
		// listener.
		boolean networkEnabled = false;
		boolean gpsEnabled = false;
		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
		}
		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
		}
		if (networkEnabled) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationListener);
		}
		if (gpsEnabled) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
		}
	}

	void showGpsProgressDialog() {
		// The dialog is created once and reused, so repeated calls show the same instance instead
		// of stacking new ones.
		if (gpsProgressDialog == null) {
			gpsProgressDialog = new ProgressDialog(context);
		}
		gpsProgressDialog.setMessage(getString(R.string.waiting_for_gps_data));
		gpsProgressDialog.show();
	}

	void saveAlerts() {
		// Reset first; it becomes true only when at least one checked alert is saved.
		// setProximityPoint runs before saveAlert so the points are attached before the store sees
		// the alert.
		needAlertSync = false;
		if (proximityCheckBox != null && proximityCheckBox.isChecked()) {
			setProximityPoint();
			saveAlert(proximityAlert);
			needAlertSync = true;
		}
		if (speedCheckBox != null && speedCheckBox.isChecked()) {
			saveAlert(speedAlert);
			needAlertSync = true;
		}
	}

	void goToNextScreen() {
		Intent intent;
		// In sign-up the next screen is SignUpInvite with result code 1, otherwise Main. Both
		// clear the task, and finish() closes this screen after the start.
		if (accountInfo.inSignUp) {
			intent = new Intent(context, SignUpInvite.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			if (needAlertSync) {
				intent.putExtra("needAlertSync", true);
			}
			setResult(1);
		} else {
			intent = new Intent(getApplication(), Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		if (needAlertSync) {
			intent.putExtra("needAlertSync", true);
		}
		startActivity(intent);
		finish();
	}

	final void refreshProximityView() {
		// With no location the box is unchecked, which fires proximityCheckListener and sets state
		// "n". With a location, checking an unchecked box fires the listener, which calls this
		// method again. The box is already checked then, so no second event fires and the
		// recursion stops after one level.
		if (this.getCurrentLocation() == null) {
			proximityCheckBox.setChecked(false);
			proximityAddressText.setVisibility(View.GONE);
		} else {
			proximityCheckBox.setChecked(true);
			String address = AccountPrefs.getAddress(context, this.getCurrentLocation());
			if (TextUtils.isEmpty(address)) {
				proximityAddressText.setVisibility(View.GONE);
			} else {
				// The not-found resource string is compared case-insensitively; on a match the
				// install-location label replaces it in both the text view and the alert name.
				if (address.equalsIgnoreCase(context.getString(R.string.profile_addr_notfound))){
					proximityAddressText.setText(installLocation);
					proximityAlert.setName(installLocation);
				}
				else{
					proximityAddressText.setText(address);
					proximityAlert.setName(address);
				}
				proximityAddressText.setVisibility(TextView.VISIBLE);
			}
		}
	}

	final void setProximityPoint() {
		// With no location the box is unchecked. Otherwise the points become a one-element array,
		// e.g. [{"lat":..,"lon":..}].
		JSONObject currentPoint = getCurrentPoint();
		if (currentPoint == null)
			proximityCheckBox.setChecked(false);
		else {
			proximityAlert.setPoints(new JSONArray().put(currentPoint));
		}
	}

	final void saveAlert(SpeedAlert newSpeedAlert) {
		// Stamps server time as a string and sync status 0. State is "e" when a value is present,
		// otherwise "n" with value "0". Every weekday is set and the schedule runs 00h00 to 23h59.
		// The current device id is added once, and ids are written as strings, e.g. [12] becomes
		// ["12"], before the alert store saves it.
		if (newSpeedAlert != null) {
			newSpeedAlert.setTimestamp("" + TimeUtil.toServerTime(Calendar.getInstance()));
			newSpeedAlert.setSyncStatus(0);

			if (newSpeedAlert.getValue() != null)
				newSpeedAlert.setState("e");
			else {
				newSpeedAlert.setState("n");
				newSpeedAlert.setValue("0");
			}

			newSpeedAlert.setDaysOfWeek(this.getDaysWeek());

			// default schedule: all day
			String startTime = "00h00";
			String endTime = "23h59";
			newSpeedAlert.setStartTime(startTime);
			newSpeedAlert.setEndTime(endTime);

			List<Integer> alertDevices = newSpeedAlert.getDevices();
			if (alertDevices == null)
				alertDevices = new ArrayList<Integer>();

			// The contains check keeps the device id from being listed twice when a stored alert
			// already holds it.
			if (!alertDevices.contains(Integer.valueOf(currentDevice.getDeviceId())))
				alertDevices.add(Integer.valueOf(currentDevice.getDeviceId()));

			JSONArray devices = new JSONArray();
			for (Integer i : alertDevices)
				devices.put("" + i);

			newSpeedAlert.setDevices(devices);

			this.alertStore.save(newSpeedAlert);
		}
	}

	/**
	 * Each day key maps to "1". JSONObject.put declares JSONException, so the catch is required;
	 * it leaves the days written so far.
	 */
	private JSONObject getDaysWeek() {
		JSONObject days = new JSONObject();
		try {
			days.put("sun", "1");
			days.put("mon", "1");
			days.put("tue", "1");
			days.put("wed", "1");
			days.put("thu", "1");
			days.put("fri", "1");
			days.put("sat", "1");
		} catch (JSONException e) {
		}
		return days;
	}

	/**
	 * Returns null when the application reference is missing, and every caller treats null as no
	 * location.
	 */
	final Location getCurrentLocation() {
		return app == null ? null : app.getCurrentLocation();
	}

	/**
	 * Returns {"lat":…,"lon":…}, or null when there is no location or put rejects the values
	 * (JSONObject throws on NaN or infinite doubles).
	 */
	private JSONObject getCurrentPoint() {
		Location location = this.getCurrentLocation();
		JSONObject point = null;
		if (location != null) {
			JSONObject newPoint = new JSONObject();
			try {
				newPoint.put("lat", location.getLatitude());
				newPoint.put("lon", location.getLongitude());
				point = newPoint;
			} catch (JSONException e) {
			}
		}
		return point;
	}

	/**
	 * Checking sets state "e" and value "11" and redraws the 16 label; unchecking sets "n" and
	 * "0". saveAlerts saves only checked alerts, so the unchecked branch changes just the
	 * in-memory object.
	 */
	CompoundButton.OnCheckedChangeListener speedCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				speedAlertText.setText(AccountPrefs.formatSpeed(Long.valueOf(16)));
				speedAlert.setState("e");
				speedAlert.setValue("11");
			} else {
				speedAlert.setState("n");
				speedAlert.setValue("0");
			}
		}
	};

	/**
	 * Checking redraws the row first; that may rename the alert from the address before its state
	 * is set to "e".
	 */
	CompoundButton.OnCheckedChangeListener proximityCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				refreshProximityView();
				proximityAlert.setState("e");
			} else {
				proximityAlert.setState("n");
			}
		}
	};

	/**
	 * Written by saveAlerts and read by goToNextScreen, which adds the "needAlertSync" extra when
	 * it is true.
	 */
	boolean needAlertSync = false;

	/**
	 * saveAlerts must run before goToNextScreen because it sets needAlertSync, which the next
	 * intent carries.
	 */
	private View.OnClickListener finishClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveAlerts();
			goToNextScreen();
		}
	};
}
