/*
 * A fragment for editing a single over-speed alert: the user picks devices from an avatar strip
 * and sets a limit on a speedometer, and the result is written to the alert store. Once the view
 * exists, the first onResume loads the stored alert (or selects every device), builds the device
 * strip and shows the limit. While the fragment is visible, taps toggle ids in selectedDevices.
 * When it is hidden and something changed, saveAlert3 runs on a new thread and either edits the
 * first stored speed alert or inserts a new one. Showing the fragment again reloads the selection
 * from the store.
 */
package com.fenrinia.familysafety.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brarinix.fenrinia.api.account.DeviceRepository;
import com.brarinix.fenrinia.api.alerts.AlertManagerFactory;
import com.brarinix.fenrinia.api.alerts.AlertStore;
import com.brarinix.fenrinia.api.model.DeviceInfo;
import com.brarinix.fenrinia.api.model.SpeedAlert;
import com.brarinix.fenrinia.api.util.TimeUtil;
import com.fenrinia.familysafety.general.AccountPrefs;
import com.fenrinia.familysafety.general.Constants;
import com.fenrinia.familysafety.ui.analytics.Analytics;
import com.fenrinia.familysafety.ui.factory.DevicesList;
import com.fenrinia.familysafety.ui.factory.ZmSpeedometer;
import com.fenrinia.gpstracking.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedAlertScreen extends Fragment {

	public DevicesList deviceList;

	/**
	 * Device ids kept as strings. They are filled by loadSelectedDevices, toggled by
	 * deviceClickListener and written out as a JSON array by saveAlert3.
	 */
	List selectedDevices = new ArrayList();

	/**
	 * The start and end times are written only on newly inserted alerts and span the whole day.
	 */
	private String startTime = "00h00";
	private String endTime = "23h59";

	/**
	 * The limit shown and compared against when currentSpeed is zero or less, meaning no stored
	 * limit.
	 */
	float defaultSpeed = 16; // The default speed

	/**
	 * The limit read from the stored alert. It stays 0 until an alert with a limit has been
	 * loaded.
	 */
	float currentSpeed = 0.0f;

	/**
	 * Makes the first onResume load data only once. Later reloads come from
	 * onHiddenChanged(false).
	 */
	private boolean resultsLoaded = false;

	/**
	 * alertChanged is set by saveAlert3. speedChanged is set by device taps and lets saveAlert3
	 * edit the alert even while the speedometer is inactive.
	 */
	boolean alertChanged = false;
	boolean speedChanged = false;

	ZmSpeedometer speedometer;

	private LayoutInflater inflater;

	private LinearLayout contentLayout;

	Context context;
	Activity activity;
	View rootView;

	private AlertStore alertStore;
	private SpeedAlert speedAlert;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.speed_alert_screen, container, false);
		this.context = this.getActivity();
		this.activity = this.getActivity();

		// The store must be set here, because loadSelectedDevices and saveAlert3 both read from
		// it.
		this.alertStore = AlertManagerFactory.getAlertStore(this.context); // Get the
																			// alertStore

		this.inflater = inflater;
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		contentLayout = (LinearLayout) view.findViewById(R.id.llMainContent);

		// Speedometer
		speedometer = new ZmSpeedometer(this.context);

		if (speedometer != null) {
			// Check the measure unit
			if (AccountPrefs.getMeasureUnit() == 1) {
				// A stored unit of 1 is passed through. Any other value maps to unit 0.
				speedometer.setUnit(1);
			} else {
				speedometer.setUnit(0);
			}
		}

		// The speedometer starts without a limit. initSpeedometer sets it after the alert has been
		// loaded.
		contentLayout.addView(speedometer);
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.activityStart(this.activity);
		Analytics.trackEvent("open", "speedAlert_actSelf");
	}

	/**
	 * The strip is inflated into the horizontal scroll view and wired to the click listener only
	 * on the first call. Every call then repopulates the avatars and applies selectedDevices
	 * again.
	 */
	private void refreshDevices(boolean forceRefresh) {
		if ((this.deviceList == null)) {
			HorizontalScrollView listContainer = (HorizontalScrollView) rootView.findViewById(R.id.svListDevices);
			this.deviceList = (DevicesList) this.inflater.inflate(R.layout.devices_list, null);
			this.deviceList.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			this.deviceList.setAvatarClickListener(this.deviceClickListener);
			this.deviceList.setup(this.getActivity(), false, 1);
			this.deviceList.setSelectedIds(this.selectedDevices);
			listContainer.addView(this.deviceList);
			listContainer.invalidate();
		}

		if (this.deviceList != null) {
			this.deviceList.populateAvatars();
			// Selection is applied again after populateAvatars, so rebuilt avatars show the
			// current ids.
			this.deviceList.setSelectedIds(this.selectedDevices);
		}
	}

	public View.OnClickListener deviceClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The view tag holds the device's index in deviceList.getDevices(). Example: tag 2
			// with id "15" already selected removes "15"; otherwise it is added.
			int position = (Integer)v.getTag();

			if (SpeedAlertScreen.this.selectedDevices.contains(SpeedAlertScreen.this.deviceList.getDevices().get(position).getDeviceId())) {
				SpeedAlertScreen.this.selectedDevices.remove(SpeedAlertScreen.this.deviceList.getDevices().get(position).getDeviceId());
			} else {
				SpeedAlertScreen.this.selectedDevices.add(SpeedAlertScreen.this.deviceList.getDevices().get(position).getDeviceId());
			}

			SpeedAlertScreen.this.deviceList.setSelectedIds(SpeedAlertScreen.this.selectedDevices);

			// Marks a change so that hiding the fragment saves the alert and saveAlert3 takes the
			// edit path.
			SpeedAlertScreen.this.speedChanged = true;
		}
	};

	// Events
	Runnable speedRunnable = new Runnable() {
		// Saves using the speedometer's current speed, on whichever thread runs this.
		public void run() {
			SpeedAlertScreen.this.saveAlert3(speedometer.getSpeed());
		}
	};

	public final void showNoDeviceDialog() {
		// The OK button only closes the dialog; nothing else happens.
		AlertDialog.Builder noDeviceAlert = new AlertDialog.Builder(this.context);
		noDeviceAlert.setTitle(this.context.getString(R.string.no_device_selected));
		noDeviceAlert.setMessage(this.context.getString(R.string.need_select_devices));
		noDeviceAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Close dialog
			}
		});

		noDeviceAlert.show();
	}

	@Override
	public void onStop() {
		super.onStop();
		Analytics.activityStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!resultsLoaded) {
			// Posting to the view's queue defers the load and the drawing until the view is laid
			// out. The flag is set at once, so this is queued only once.
			getView().post(new Runnable() {
				public void run() {
					loadSelectedDevices();
					refreshDevices(true);
					initSpeedometer();
				}
			});

			resultsLoaded = true;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (hidden) {
			// The save runs on a background thread. The speedometer is deactivated only when a
			// save was started, once that save has finished.
			if (alertChanged || speedChanged || (speedometer != null && speedometer.getSpeed() != (currentSpeed <= 0.0f ? defaultSpeed : currentSpeed))) {
				// The speed is read on the UI thread before the worker thread starts.
				final Float speed = (speedometer != null) ? speedometer.getSpeed() : null;
				Thread saveAlertThread = new Thread(new Runnable() {
					@Override
					public void run() {
						SpeedAlertScreen.this.saveAlert3(speed);

						if (speedometer != null) {
							// setActive is posted back to the speedometer's thread because views
							// are changed only on the UI thread.
							speedometer.post(new Runnable() {
								public void run() {
									speedometer.setActive(false);
								}
							});
						}
					}
				});

				saveAlertThread.start();
			}
		} else {
			// When the fragment is shown again, the selection is reloaded from the store. The
			// speedometer's value is left as it is.
			loadSelectedDevices();
			refreshDevices(true);
		}
	}

	/**
	 * The first speed alert in the store becomes speedAlert; with none, speedAlert stays null, so
	 * the next save inserts a new alert. With no alert, every device from the repository is
	 * selected.
	 */
	public final void loadSelectedDevices() {
		// Get all Speed Alerts
		List speedAlerts = alertStore.getAlertsByType(Constants.ALERT_TYPE_SPEED);

		this.speedAlert = null;

		if ((speedAlerts != null) && (speedAlerts.size() > 0)) {            // Has some Speed Alert
			this.speedAlert = (SpeedAlert) speedAlerts.get(0);

			// currentSpeed changes only when an alert exists. Otherwise it keeps its previous
			// value.
			this.currentSpeed = this.speedAlert.getSpeedLimit();

			// Load selected devices
			List speedAlertDevices = this.speedAlert.getDeviceIds();

			// A null id list leaves the previous selection untouched.
			if (speedAlertDevices != null) {
				this.selectedDevices.clear();

				int size = speedAlertDevices.size();
				for (int i = 0; i < size; i++) {
					// Stored ids are Integers and are converted to strings to match the ids used
					// by the device strip.
					this.selectedDevices.add(((Integer) (speedAlertDevices.get(i))).toString());
				}
			}
		} else { // No speeds yet, get defaults
			// Select all devices
			List allDevices = DeviceRepository.getInstance(this.context).getAllDevices();

			this.selectedDevices.clear();
			for (DeviceInfo device : (List<DeviceInfo>) allDevices) {
				this.selectedDevices.add(device.getDeviceId());
			}
		}
	}

	// Shows the saved speed limit, or the default one when none is saved
	private void initSpeedometer() {
		// Zero or negative means no stored limit, so the default of 16 is shown.
		if (this.currentSpeed <= 0.0f) {
			this.defaultSpeed = 16;
			applySpeed(this.defaultSpeed);
		} else {
			applySpeed(this.currentSpeed);
		}
	}

	private void applySpeed(float speed) {
		if (speedometer != null) {
			String text = "Entrou aqui - setSpeedometer: " + speed;
			speedometer.setSpeed(speed);
			// setWillNotDraw(false) lets the speedometer draw itself, and invalidate forces a
			// redraw with the new speed.
			speedometer.setWillNotDraw(false);
			speedometer.invalidate();
		}
	}

	public final void saveAlert3(Float speed) {
		if (this.speedAlert != null) { // Edit alert
			// Editing happens only while the speedometer is active or after device taps. Otherwise
			// alertChanged is cleared and nothing is written.
			if (speedometer.isActive() || speedChanged) { // Change only in active status (turn the button on/off)
				Analytics.trackEvent("clk", "speedAlert_editNewAlert");

				// Reads the first speed alert from the store again and edits that copy.
				SpeedAlert alertToEdit = (SpeedAlert) this.alertStore.getAlertsByType(Constants.ALERT_TYPE_SPEED).get(0);

				// Example: status "q" with server id "0" becomes "n". Status "s" with server id
				// "42" becomes "e".
				if ((alertToEdit.getSyncStatus().equalsIgnoreCase("n") || alertToEdit.getSyncStatus().equalsIgnoreCase("q")) && alertToEdit.getServerId().equalsIgnoreCase("0")) {
					alertToEdit.setSyncStatus("n");
				} else {
					alertToEdit.setSyncStatus("e");
				}

				alertToEdit.setUpdatedAt("" + TimeUtil.toTimestamp(Calendar.getInstance()));
				if (speed != null) {
					// The limit is overwritten only when a non-null speed is passed, and the value
					// stored is the speedometer's, not the argument. Both calls in this class pass
					// the speedometer's current speed.
					alertToEdit.setSpeedLimit(speedometer.getSpeed());
				}

				// The stored device list is replaced by the current selection.
				JSONArray deviceIds = new JSONArray();
				for (String id : (List<String>)this.selectedDevices) {
					deviceIds.put(id);
				}

				alertToEdit.setDeviceIds(deviceIds);

				this.alertChanged = true;

				this.alertStore.updateAlert(alertToEdit);
			} else {
				alertChanged = false;
			}
		} else { // Save a new alert
			Analytics.trackEvent("clk", "speedAlert_newAlert");

			// A new alert starts with server id "0", sync status "n" and active flag 0. speedAlert
			// is now non-null, so later saves edit it.
			this.speedAlert = new SpeedAlert();
			this.speedAlert.setServerId("0");

			this.speedAlert.setUpdatedAt("" + TimeUtil.toTimestamp(Calendar.getInstance()));
			this.speedAlert.setActiveFlag(0);

			this.speedAlert.setAlertType("overSpeed");
			this.speedAlert.setAlertName("overSpeed");
			this.speedAlert.setSyncStatus("n");

			this.speedAlert.setSpeedLimit(speedometer.getSpeed());

			JSONArray deviceIds = new JSONArray();
			for (String id : (List<String>)this.selectedDevices) {
				deviceIds.put(id);
			}
			this.speedAlert.setDeviceIds(deviceIds);

			// New alerts are enabled on all seven weekdays.
			JSONObject daysChecked = new JSONObject();

			try {
				daysChecked.put("sun", "1");
				daysChecked.put("mon", "1");
				daysChecked.put("tue", "1");
				daysChecked.put("wed", "1");
				daysChecked.put("thu", "1");
				daysChecked.put("fri", "1");
				daysChecked.put("sat", "1");
			} catch (JSONException e) {
				this.getClass().getName();
				String text = "SpeedAlertScreen - saveAlert() - Error: " + e.getMessage();
			}
			this.speedAlert.setWeekDays(daysChecked);

			this.speedAlert.setTrigger("overSpeed");

			this.speedAlert.setStartTime(this.startTime);
			this.speedAlert.setEndTime(this.endTime);

			this.alertChanged = true;

			this.alertStore.insertAlert(this.speedAlert, true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results that were not cancelled are handled. Request 199 rebuilds this strip and
		// the home fragment's device list, and any exception there, including from the cast to
		// Main, is caught and dropped.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
				case 199: // devices changed
					try {
						// -- Build Devices list again
						this.refreshDevices(true);
						((Main) this.activity).getHomeFragment().getDevicesList().refresh();
					} catch (Exception e) {
						String text = this.getClass().getName();
					}

					break;
			}
		}
	}
}
