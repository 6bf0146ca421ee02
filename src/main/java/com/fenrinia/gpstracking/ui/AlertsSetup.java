/*
 * Sets up two alerts for this device during setup: a proximity alert around the device's current
 * location, and an overspeed alert at speed 16. When the user finishes, the screen saves the
 * checked alerts and moves on to CarouselPermissionActivity. onResume builds both AlertConfig
 * objects; the speed alert reuses the first stored "overSpeed" alert if there is one, while the
 * proximity alert is always new with a 300 distance threshold. The proximity checkbox depends on
 * the application's last known location. If no location is available yet, the screen requests
 * location updates, and LocationUpdateListener fills in the point and checks the box once a
 * location arrives. The Back key is consumed, so Finish is the way to leave this screen.
 */
package com.fenrinia.gpstracking.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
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

import androidx.appcompat.app.AlertDialog;

import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.agenda.AlertRecord;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.repository.RecordRepository;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.config.AppConfig.PackageSettings;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppConfigProvider;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.carouselPermissions.CarouselPermissionActivity;
import com.fenrinia.gpstracking.ui.gps.GpsDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class AlertsSetup extends ZmActivity {
	
	/**
	 * Device store; the current device read from it supplies the id that saveAlert attaches to
	 * each alert.
	 */
	private Store accountClient;
	private Device userSettings;
	private RecordRepository alertStore;	
	private ZmApplication app;	
	
	private TextView proximityAlertText;
	private TextView speedAlertText;
	private Context context;
	
	// Alert Configuration
	private AlertConfig proximityAlert;
	private AlertConfig speedAlert;
	/**
	 * Copied into the proximity alert's distance threshold on every onResume.
	 */
	private int proximityRadius = 300; // by def
	private LocationManager locationManager;
	private LocationUpdateListener locationListener = new LocationUpdateListener();
	private ProgressDialog waitDialog = null;
	/**
	 * Installed as the application's pending task in onCreate; it does nothing when run.
	 */
	private Runnable noOpRunnable = new Runnable() {		
		public void run() {			
		}
	};
	
	// UI Widgets
	private Button finishButton;
	private CheckBox proximityCheckBox;
	private CheckBox speedCheckBox;

	// app config provider	
	private static PackageSettings packageSettings;	
	private static AppConfigProvider appConfigProvider = new AppConfigProvider();
	
    CompoundButton.OnCheckedChangeListener speedCheckListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					AnalyticsTracker.logEvent("clk", "alertsSetup_speedChecked");
				}
				else
				{
					AnalyticsTracker.logEvent("clk", "alertsSetup_speedNotChecked");
				}
			}
		};

	
	/**
	 * There are three cases when the box is checked. If no enabled provider meets the
	 * fine-accuracy, high-power criteria, a settings dialog is shown. If there is no last location
	 * yet, updates are requested and a wait dialog is shown. Otherwise, the point and the address
	 * are filled in. setChecked(false) fires this listener again with isChecked false, which logs
	 * the unchecked event and hides the address text.
	 */
	CompoundButton.OnCheckedChangeListener proximityCheckListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {					
					if (getBestProvider() == null) {
						Logger.warn("devlog", "No good Location provider found... ");
						showGpsTimeoutDialog();
						proximityCheckBox.setChecked(false);
						proximityAlertText.setVisibility(View.GONE);
						return;
					}
					if (getCurrentLocation() == null) {
						Logger.warn("devlog", "No good Location found... ");						
						proximityCheckBox.setChecked(false);
						requestLocationUpdates();
						showWaitDialog();
						proximityAlertText.setVisibility(View.GONE);						
					} else {
						saveProximityAlert();
						
						AnalyticsTracker.logEvent("clk", "alertsSetup_proximityChecked");
						
						String address = context.getString(R.string.profile_addr_notfound);
						address = AppUtils.getAddress(context, getCurrentLocation());
						if (TextUtils.isEmpty(address)) {
							proximityAlertText.setVisibility(View.GONE);
						} else {
							// An address that matches the not-found string is replaced by
							// defaultAddress, in both the text view and the alert title.
							if (address.equalsIgnoreCase(context.getString(R.string.profile_addr_notfound))) {
								proximityAlertText.setText(defaultAddress);
								proximityAlert.setTitle(defaultAddress);
							} else {
								proximityAlertText.setText(address);	
								proximityAlert.setTitle(address);
							}
							proximityAlertText.setVisibility(View.VISIBLE);						
						}						
					}					
				}
				else
				{
					AnalyticsTracker.logEvent("clk", "alertsSetup_proximityNotChecked");
					
					proximityAlertText.setVisibility(View.GONE);
				}
			}
		};
		
	/**
	 * Saving comes first because openCarousel reads alertsChanged, which saveAlerts sets.
	 */
	private View.OnClickListener finishClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				saveAlerts();
				openCarousel();
			};		
		};
	private String defaultAddress;

	protected AlertDialog gpsTimeoutDialog;
	@Override
	public final String getScreenName() {
		return (ScreenNames.screenNames.get(AlertsSetup.class.getName()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before setContentView, or Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		AppUtils.applyStatusBarColor(this);
		
		// init variables
		this.context = this;	
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		setContentView(R.layout.device_setup_alerts);
		this.accountClient = DeviceManager.getStore(context);
		this.userSettings = accountClient.getDevice();
		this.alertStore = AlertRepository.create(this);
		
		app = (ZmApplication) getApplication();
		
		ZmApplication.setPendingTask(noOpRunnable);
		
		// app config provider
		packageSettings = AppConfigProvider.getConfigForPackage(context);
		
		// find views by id
		finishButton = (Button) findViewById(R.id.btnFinish);
		proximityCheckBox = (CheckBox) findViewById(R.id.proximityCheckBox);
		speedCheckBox = (CheckBox) findViewById(R.id.speedCheckBox);
		proximityAlertText = (TextView) findViewById(R.id.tvProximityAlertAddress);
		speedAlertText = (TextView) findViewById(R.id.tvSpeedAlert);
		
		
		// check listeners
		proximityCheckBox.setOnCheckedChangeListener(proximityCheckListener);
		speedCheckBox.setOnCheckedChangeListener(speedCheckListener);
		
		// finish click listener
		speedAlertText.setText(AppUtils.formatSpeed(Float.valueOf(16)));			
		finishButton.setOnClickListener(finishClickListener);
		defaultAddress = context.getString(R.string.install_location);
		GpsDialog.showDialogIfNeeded(context, this);
	}

	@Override
	public void onResume(){
		super.onResume();
		ZmApplication.onActivityVisible();
		
		// Stored alerts are matched by type, and only the first "overSpeed" match is reused.
		String[] types = { "overSpeed" };
		List<AlertConfig> alerts = alertStore.findAllMatching(types);

		if (alerts != null && !alerts.isEmpty()) {
			// don't overwrite existing... simply update
			speedAlert = alerts.get(0);
			// Tag "e" marks an alert that is already stored.
			speedAlert.setTag("e");
		} else {
			speedAlert = new AlertConfig();

			speedAlert.setType("overSpeed");
			speedAlert.setTitle(getResources().getString(R.string.speed_alert_default_title));
		}

		// The speed is forced to 16 even on a reused alert, overwriting its stored value.
		speedAlert.setSpeed(16.0f);

		// A fresh proximity alert is built on each resume. Its point is set when the box is
		// checked and set again by saveAlerts just before saving.
		proximityAlert = new AlertConfig();
		proximityAlert.setType("getCloseAway");
		proximityAlert.setTitle(getResources().getString(R.string.proximity_first_alert_default_title));
		proximityAlert.setDistanceThreshold((float) proximityRadius);

		// refresh the proximity alert UI
		refreshProximityView();
	}

	@Override
	public void onPause() {
		super.onPause();
		ZmApplication.onActivityHidden();		
	}
	
	
	@Override
	protected void onStart()
	{
		AnalyticsTracker.startSession(this);
		AnalyticsTracker.logEvent("open", "alertsSetup_actSelf");
		super.onStart();		
	}
	
	@Override
	protected void onDestroy() {
		if (locationManager != null) locationManager.removeUpdates(locationListener);
		super.onDestroy();						
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		AnalyticsTracker.endSession();
	}

	/**
	 * Consumes the first Back press and starts tracking it, so onKeyUp can consume the release as
	 * well. Without both overrides, Back would leave this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			event.startTracking();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking()
				&& !event.isCanceled()) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	private void refreshProximityView() {
		if (getCurrentLocation() == null) {
			proximityCheckBox.setChecked(false);
			proximityAlertText.setVisibility(View.GONE);		
		} else {
			proximityCheckBox.setChecked(true);
			String address = AppUtils.getAddress(context, getCurrentLocation());
			if (TextUtils.isEmpty(address)) {
				proximityAlertText.setVisibility(View.GONE);
			} else {
				if (address.equalsIgnoreCase(context.getString(R.string.profile_addr_notfound))) {
					proximityAlertText.setText(defaultAddress);
					proximityAlert.setTitle(defaultAddress);
				} else {
					proximityAlertText.setText(address);	
					proximityAlert.setTitle(address);
				}
				proximityAlertText.setVisibility(View.VISIBLE);					
			}
		}
	}
	
	/**
	 * Sets the current location as the alert's point. With no location available, the box is
	 * unchecked instead, which through the listener hides the address.
	 */
	private void saveProximityAlert() {
		JSONObject point = getCurrentPoint();
		if (point == null) {
			proximityCheckBox.setChecked(false);
			return;
		}
		proximityAlert.setPoint(point);		
	}

	/**
	 * The config must be an AlertRecord, or the cast below throws ClassCastException. A null
	 * config is skipped.
	 */
	private void saveAlert(AlertConfig alerta) {
		if (alerta == null) return;
		
		// users
		// store the current device
		List<Integer> devices = null;
				
		// Stores the creation time as a string of Unix seconds.
		alerta.setCreatedTime(""+ApiUtils.toUnixSeconds(Calendar.getInstance()));
		((AlertRecord) alerta).setStartPos(0);
		// An alert that has a label is tagged "e". One without a label is tagged "n" and given the
		// label "0".
		if (alerta.getLabel() != null) {
			alerta.setTag("e");			
		} else {
			alerta.setTag("n");
			alerta.setLabel("0");
		}
		// days
		alerta.setDays(buildDaysWeek());
		alerta.setStartTime("00h00");
		alerta.setEndTime("23h59");
		
		
		// set the devices
		devices = alerta.getDevices();
		if (devices == null) devices = new ArrayList<Integer>();
		// The device id is parsed as an int and added only if it is not already present. For
		// example, existing devices [12] and device id "34" give ["12","34"]. A non-numeric id
		// makes parseInt throw NumberFormatException.
		if (!devices.contains(Integer.valueOf(Integer.parseInt(userSettings.getDeviceId()))))
			devices.add(Integer.parseInt(userSettings.getDeviceId()));		
				
					
		// Device ids are written into the JSON array as strings.
		JSONArray devicesArray = new JSONArray();
		for(Integer i : devices){
			devicesArray.put(String.valueOf(i));
		}
		alerta.setDevices(devicesArray);
		alertStore.save(alerta);
	}
	
	/**
	 * Returns an object mapping each of the seven day keys to "1", which enables the alert on
	 * every day.
	 */
	private JSONObject buildDaysWeek() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("sun", "1");
			obj.put("mon", "1");
			obj.put("tue", "1");
			obj.put("wed", "1");
			obj.put("thu", "1");
			obj.put("fri", "1");
			obj.put("sat", "1");
		} catch (JSONException ex) {
			Logger.error(this.getClass().getName(), "getDaysWeek() ERROR: " + ex.getMessage());
		}
		
		return (obj);
	}

	/**
	 * Reads the application's last known location; returns null when the application field is not
	 * yet set.
	 */
	private Location getCurrentLocation() {
		if (app == null) return (null);

		return (app.getLastLocation());
	}

	/**
	 * Builds {"lat":…,"lon":…}. org.json rejects NaN and infinite doubles with a JSONException,
	 * and in that case this returns null.
	 */
	private JSONObject getCurrentPoint() {
		Location loc = getCurrentLocation();
		if (loc == null) return (null);

		JSONObject point = new JSONObject();
		try {
			point.put("lat", loc.getLatitude());
			point.put("lon", loc.getLongitude());
		} catch (JSONException ex) {
			Logger.error(this.getClass().getName(), "getCurrentPoint(): ERROR: " + ex.getMessage());
			point = null;
		}
		return (point);
	}
	
	private String getBestProvider() {
		LocationManager locationManager = this.locationManager;
		Criteria criteria = new Criteria();
		// high accuracy, high power requirements
		criteria.setAccuracy(android.location.Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(android.location.Criteria.POWER_HIGH);		
		// Passing true limits the search to enabled providers, so this returns null when none of
		// them qualify.
		return locationManager.getBestProvider(criteria, true);	
	}
	
	private void showGpsTimeoutDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {									
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the system location settings screen.
				Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
				startActivity(intent);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.gps_timeout_error);
		gpsTimeoutDialog = builder.create();
		gpsTimeoutDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.location_settings_desc), listener);		
		gpsTimeoutDialog.show();
	}
	
	/**
	 * A provider whose status check throws is treated as disabled. Updates are requested only when
	 * fine-location permission is granted, with no minimum time or distance between them. The
	 * listener is removed in onDestroy.
	 */
	private void requestLocationUpdates() {
		boolean hasGPS = false, hasNetwork = false;
		try {
			hasGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			hasNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		boolean hasPermissionGranted = PermissionHelper.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");		
		if (hasPermissionGranted && hasNetwork) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		if (hasPermissionGranted && hasGPS) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}

	
	/**
	 * Reuses one dialog across calls, so a second request does not create a second dialog.
	 */
	private void showWaitDialog() {
		if (waitDialog == null) {
			waitDialog = new ProgressDialog(context);			
		}
		waitDialog.setMessage(getString(R.string.waiting_for_gps_data));
		waitDialog.show();
				
	};
	
	/**
	 * Reset on each saveAlerts call and read by openCarousel to decide whether to request an alert
	 * sync.
	 */
	boolean alertsChanged = false;
	
	private void saveAlerts() {
		alertsChanged = false;
		if (proximityCheckBox != null && proximityCheckBox.isChecked()) {
			// Refreshes the proximity point from the latest location just before saving.
			saveProximityAlert();
			saveAlert(proximityAlert);	
			alertsChanged = true;
		}
		if (speedCheckBox != null && speedCheckBox.isChecked()) {
			saveAlert(speedAlert);
			alertsChanged = true;
		}
	}	
	
	private void openCarousel() {
		Intent intent = new Intent(context, CarouselPermissionActivity.class);
		// The extras this screen was given (the carousel's) go on to Main through the carousel.
		if (getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		// NEW_TASK together with CLEAR_TASK removes this screen and the others in its task from
		// the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (alertsChanged)
			intent.putExtra("needAlertSync", true);
		startActivity(intent);
		finish();
	}
	
	private final class LocationUpdateListener implements LocationListener {
		@Override
		public void onLocationChanged(Location newLocation) {
			// The listener ignores newLocation and acts only once the application reports a last
			// location. Then it closes the wait dialog, sets the point and rechecks the box, which
			// shows the address.
			Location myCurrentLocation = getCurrentLocation();
			if (myCurrentLocation != null) {
				if (waitDialog != null && waitDialog.isShowing())					
					waitDialog.dismiss();
				saveProximityAlert();
				refreshProximityView();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
