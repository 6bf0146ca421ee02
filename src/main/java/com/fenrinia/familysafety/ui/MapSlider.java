/*
 * Shows one day of location history for the selected device: a horizontal timeline list fed by a
 * cursor loader, and a Google map whose per-device markers move to the reading being shown.
 * onCreateView reads the selected device and day and builds the timeline; restarting loader 20
 * computes the day's range in seconds, and onLoadFinished then rebuilds the marker options,
 * re-attaches the timeline and either schedules a SelectReadingTask for the day's reading or
 * starts a server fetch behind a progress dialog. Loader 3 reads the device list and only
 * schedules a delayed reload. The static helpers take the fragment as an argument so its listener
 * and task classes can reach its fields, and the marker maps, readingTimes and dayStart/dayEnd are
 * the state they share.
 */
package com.fenrinia.familysafety.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.d;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brarinix.fenrinia.api.data.providers.DeviceProvider;
import com.brarinix.fenrinia.api.devices.DeviceRepository;
import com.brarinix.fenrinia.api.devices.SessionInfo;
import com.brarinix.fenrinia.api.model.DeviceInfo;
import com.brarinix.fenrinia.api.model.LocationReading;
import com.brarinix.fenrinia.api.sessions.Session;
import com.brarinix.fenrinia.api.sessions.SessionFactory;
import com.brarinix.fenrinia.api.settings.InviteRecord;
import com.brarinix.fenrinia.calendarview.ZmCalendarView;
import com.fenrinia.familysafety.adapters.TimelineAdapter;
import com.fenrinia.familysafety.adapters.items.ReadingItem;
import com.fenrinia.familysafety.general.AccountPrefs;
import com.fenrinia.familysafety.general.LoginPrefs;
import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.familysafety.loaders.TimelineLoader;
import com.fenrinia.familysafety.ui.analytics.Analytics;
import com.fenrinia.familysafety.ui.factory.DevicesList;
import com.fenrinia.familysafety.ui.maputils.DeviceInfoWindowAdapter;
import com.fenrinia.familysafety.ui.maputils.MapFragment;
import com.fenrinia.gpstracking.R;

import it.sephiroth.android.library.widget.HListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapSlider extends Fragment implements LoaderCallbacks {
	
	/**
	 * Static, so other code can ask for a reload before this fragment is shown; reloadIfPending
	 * consumes it once.
	 */
	public static boolean loadPending = false;
	/**
	 * Static map from device id to the timestamp of the reading last shown for it; showReading
	 * writes it and openProfile reads it, so it outlives a single fragment instance.
	 */
	static HashMap readingTimes = new HashMap();
	final int slideDuration = 2000;
	final int mapPaddingDp = 75;
	final float markerZoom = 15;
	GoogleMap map;
	MapFragment mapFragment;
	TimelineAdapter timelineAdapter;
	HListView timelineView;
	Context context;
	Activity activity;
	private InviteRecord settings;
	Dialog calendarDialog;
	ZmCalendarView calendarView;
	LayoutInflater inflater;
	ProgressDialog progressDialog;
	Session timelineReader;
	Calendar selectedDay;
	DeviceInfo selectedDevice;
	DeviceInfo accountDevice;
	LoginPrefs premiumState;
	DevicesList devicesList;
	ZmApplication app;
	int timelineItemWidth = 100; // replaced by a density-scaled value in onCreateView
	/**
	 * Handed to the loader manager, so loader results for ids 20 and 3 come back to this
	 * fragment's callbacks.
	 */
	LoaderCallbacks loaderCallbacks = this;
	int selectedSlot = 0;
	/**
	 * All four marker maps are keyed by device id; markerOptions holds the pins prebuilt by
	 * rebuildMarkers, and markers holds the live map markers that showReading creates from them.
	 */
	Map markerOptions = new HashMap();
	Map markers = new HashMap();
	Map markerPositions = new HashMap();
	Map markerIcons = new HashMap();
	List pendingItems = new ArrayList();
	/**
	 * Set by onCreateLoader for id 20 and read by onLoadFinished to query the reading of the same
	 * day, so both describe the day the loader was started for.
	 */
	private int dayStart = 0;
	private int dayEnd = 0;
	Toast toast = null;
	boolean mapReady = false;
	/**
	 * Keyed by a day's start in milliseconds (selectedDay.getTimeInMillis()); a true value makes
	 * onLoadFinished show the no-location toast instead of fetching from the server.
	 */
	Map noLocationFlags = new HashMap();
	Calendar accountCreated;
	Boolean hasNoLocation = false;
	private int profileRequestCode = 10;
	
	private Runnable cameraTask = new CameraTask(this);
	
	public Runnable refreshTask = new RefreshTask(this);
	
	android.support.v4.content.l loader;

	private SessionInfo deviceManager;

	private LinearLayout loadingLayout;

	
	View.OnClickListener addDeviceListener = new AddDeviceClickListener(this);
	public View.OnClickListener dayPickerListener = new DayPickerClickListener(this);
	View.OnClickListener expanderListener = new ExpanderClickListener(this);
	View.OnClickListener calendarPickerListener = new CalendarPickerClickListener(this);
	View.OnClickListener premiumCalendarListener = new PremiumCalendarClickListener(this);
	private LinearLayout timelineWrapper;
	private ImageView expanderButton;
	private LinearLayout calendarPickerLayout;
	private it.sephiroth.android.library.widget.j timelineListener = new TimelineScrollListener(this);
	private Runnable locationUpdateTask = new LocationUpdateTask(this);
	private Runnable locationStopTask = new LocationStopTask(this);
	public GoogleMap.OnMarkerClickListener markerClickListener = new MarkerClickListener(this);

	static void setUpMap(MapSlider slider) {
		// Needs mapFragment to be set and its map available; the bottom padding of 65 dp keeps map
		// controls and centering clear of the timeline strip.
		slider.map = slider.mapFragment.getMap();
		slider.map.setInfoWindowAdapter(new DeviceInfoWindowAdapter(slider.context));
		slider.map.setPadding(0, 0, 0, AccountPrefs.dpToPx(65, slider.context));
		slider.map.setOnMarkerClickListener(slider.markerClickListener);
	}

	// scrolls the timeline to the given time of day; every tenth minute has its own item width
	static void scrollTimelineTo(MapSlider slider, int hour, int minute) {
		if (slider.timelineView != null) {
			// The index passed on is minutes since midnight, so 14:30 gives 870 and, since the
			// minute is 30, tenMinuteWidth; a width of 0 skips the call.
			int width = TimelineAdapter.minuteWidth;
			if (minute == 10 || minute == 20 || minute == 30 || minute == 40 || minute == 50 || minute == 0) {
				width = TimelineAdapter.tenMinuteWidth;
			}
			if (width > 0) {
				slider.timelineView.b(hour * 60 + minute, width);
			}
		}
	}

	static void showReading(MapSlider slider, ReadingItem item) {
		if (item != null && slider.map != null && item.getDevice() != null) {
			LatLng position = new LatLng(item.getLatitude(), item.getLongitude());
			String deviceId = item.getDevice().getDeviceId();
			// The label is the reading's time as HH:mm and is drawn only into pins of devices that
			// are not selected.
			String time = new SimpleDateFormat("HH:mm", Locale.getDefault())
					.format(AccountPrefs.toDate(item.getTimestamp().intValue()));
			Marker marker = (Marker) slider.markers.get(deviceId);
			// Recorded before any drawing, so openProfile can pass the time of the reading last
			// shown for this device.
			readingTimes.put(deviceId, item.getTimestamp());
			if (marker == null) {
				// After map.clear() in onLoadFinished, rebuildMarkers has emptied markers, so the
				// first reading per device adds a fresh marker from its prebuilt options.
				marker = slider.map.addMarker((MarkerOptions) slider.markerOptions.get(deviceId));
			}
			BitmapDescriptor icon;
			// The selected device gets a reading pin built from the whole item; other devices get
			// their device pin labelled with the time.
			if (slider.selectedDevice != null && item.getDevice() != null
					&& item.getDevice().getDeviceId().equalsIgnoreCase(slider.selectedDevice.getDeviceId())) {
				icon = BitmapDescriptorFactory.fromBitmap(AccountPrefs.createReadingPin(slider.context, item));
			} else {
				icon = BitmapDescriptorFactory.fromBitmap(AccountPrefs.createDevicePin(slider.context, item.getDevice(), time));
			}
			marker.setIcon(icon);
			marker.setPosition(position);
			slider.markerIcons.put(deviceId, icon);
			slider.markerPositions.put(deviceId, position);
			slider.markers.put(deviceId, marker);
			// Whatever device this reading belongs to, the camera follows the selected device's
			// marker at zoom 15 and its info window is reopened.
			Marker selectedMarker = (Marker) slider.markers.get(slider.selectedDevice.getDeviceId());
			if (selectedMarker != null && slider.map != null) {
				try {
					if (selectedMarker.isVisible()) {
						selectedMarker.showInfoWindow();
					}
				} catch (IllegalArgumentException e) {
					// An IllegalArgumentException from showing the info window is swallowed, so
					// the camera still moves.
					slider.getClass().getName();
				}
				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), 15.0F);
				slider.map.animateCamera(update);
			}
		}
	}

	static void postReload(MapSlider slider, boolean ignoreTimeFrame) {
		slider.scheduleReload(ignoreTimeFrame);
	}

	static boolean isIncomplete(ReadingItem item) {
		// True when any of device, timestamp, latitude or longitude is missing, so such an item
		// cannot be placed on the map.
		return item.getDevice() == null || item.getTimestamp() == null || item.getLatitude() == null || item.getLongitude() == null;
	}

	static boolean isVisibleOnMap(MapSlider slider, LatLng position) {
		// Tests the position against the bounds of the map's current visible region.
		return slider.map.getProjection().getVisibleRegion().latLngBounds.contains(position);
	}

	static boolean markMapReady(MapSlider slider) {
		// Sets the flag that onResume checks; while it is false, each resume posts another
		// ResumeReloadTask.
		slider.mapReady = true;
		return true;
	}

	static void showHistoryUnavailableDialog(MapSlider slider) {
		AlertDialog.Builder builder = new AlertDialog.Builder(slider.context);
		builder.setMessage(slider.context.getString(R.string.dev_cannot_check_loc_hist));
		// The dialog has no title; its only button runs HistoryUnavailableClickListener.
		builder.setPositiveButton(slider.context.getString(android.R.string.ok), new HistoryUnavailableClickListener(slider));
		Dialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
	}

	static void showCalendarDialog(MapSlider slider) {
		// The dialog is built on the first call and reused afterwards, so the calendar keeps its
		// last selection and its date limits from that first call.
		if (slider.calendarDialog != null) {
			slider.calendarDialog.show();
		} else {
			slider.calendarView = (ZmCalendarView) slider.inflater.inflate(R.layout.zm_calendar, null);
			// Selectable days run from the account's creation day to today; today starts both
			// selected and in view.
			slider.calendarView.setMinDate(slider.accountCreated);
			slider.calendarView.setMaxDate(Calendar.getInstance());
			slider.calendarView.setSelectedDate(Calendar.getInstance());
			slider.calendarView.setCurrentDate(Calendar.getInstance());
			AlertDialog.Builder builder = new AlertDialog.Builder(slider.context);
			builder.setView(slider.calendarView);
			builder.setPositiveButton(android.R.string.ok, new CalendarOkClickListener(slider));
			builder.setNegativeButton(android.R.string.cancel, new CalendarCancelClickListener(slider));
			slider.calendarDialog = builder.create();
			slider.calendarDialog.setCanceledOnTouchOutside(true);
			slider.calendarDialog.show();
		}
	}
	
	@Override
	public void onLoadFinished(android.support.v4.content.l loader, Object data) {
		Cursor cursor = (Cursor) data;
		// Id 20 is the day timeline built in onCreateLoader; id 3 is the device list.
		switch (loader.getId()) {
        case 20:
		    timelineAdapter.setCursor(cursor);
		    if (map != null) {
		        // Clearing the map removes every marker, and rebuildMarkers then empties markers
		        // too, so no stale marker object is reused.
		        map.clear();
		    }
	        
	        rebuildMarkers();
	        timelineAdapter.setDeviceId(selectedDevice.getDeviceId());
	        timelineAdapter.notifyDataSetChanged();
	        timelineView.o();
	        // The timeline view is removed and added again each time a day finishes loading, then
	        // gets the scroll listener.
	        timelineWrapper.removeAllViews();
    	    timelineWrapper.addView(timelineView);
    	    timelineView.a(timelineListener);
    	    
    	    Session session = SessionFactory.getInstance(context);
    	    if (session != null) {
    	        LocationReading reading;
	    	    // A day starting at or after today's midnight counts as today and uses the
	    	    // device's last reading; if that reading is older than today's midnight, the toast
	    	    // is shown and the case ends without selecting anything.
	    	    if (dayStart >= todayStartSeconds()) {
	    	        reading = session.getLastReading(selectedDevice.getDeviceId());
	    	        if (reading != null && reading.getTimestamp() < todayStartSeconds()) {
	    	            if (toast != null) {
	    	                toast.cancel();
	    	            }
	                    toast = Toast.makeText(context, context.getString(R.string.main_no_location), Toast.LENGTH_LONG);
	                    toast.show();
	                    hideLoading();
	    	            break;
	    	        }
	    	    } else {
	    	        // Earlier days use the first reading the session finds between dayStart and
	    	        // dayEnd.
	    	        reading = session.getReadingInRange(selectedDevice.getDeviceId(), dayStart, dayEnd);
	    	    }

	    	    if (reading == null || reading.getLatitude() == null) {
	    	        // Only a day marked true in noLocationFlags gets the toast; any other day
	    	        // without a reading triggers a fetch from the server.
	    	        if (noLocationFlags != null && noLocationFlags.size() >= 0 && noLocationFlags.containsKey(selectedDay.getTimeInMillis()) && (Boolean) noLocationFlags.get(selectedDay.getTimeInMillis())) {
	    	            if (toast != null) {
	    	                toast.cancel();
	    	            }
	                    toast = Toast.makeText(context, context.getString(R.string.main_no_location), Toast.LENGTH_LONG);
	                    toast.show();
	                    hideLoading();
	    	        } else {
	    	            // The progress dialog is created once and kept; it is not cancellable, so
	    	            // it stays until code elsewhere dismisses it.
	    	            if (progressDialog == null) {
	    	                progressDialog = new ProgressDialog(context);
	    	                progressDialog.setMessage(context.getString(R.string.getting_data_from_server));
	    	                progressDialog.setCancelable(false);
	    	                progressDialog.setCanceledOnTouchOutside(false);
	    	            }
	    	            // The application keeps these two callbacks so the fetch thread can report
	    	            // an update or a stop back to this fragment.
	    	            app.setLocationUpdateCallback(locationUpdateTask);
	    	            app.setLocationStopCallback(locationStopTask);
	    	            Runnable locationFetchTask = new LocationFetchTask(this);
	    	            new Thread(locationFetchTask).start();
	    	            if (progressDialog != null) {
	    	                progressDialog.show();
	    	            }
	    	            hideLoading();
	    	        }
    	            // Ends case 20 here, so the reading is not selected until a later load.
    	            break;
    	        }

    	        Calendar readingDate = Calendar.getInstance();
    	        readingDate.setTimeInMillis(AccountPrefs.secondsToMillis(reading.getTimestamp()));
    	        ReadingItem readingItem = new ReadingItem(reading, context);
    	        // Hour and minute are read in the device's local time zone, matching the
    	        // timeline's minute index.
    	        Integer hour = readingDate.get(Calendar.HOUR_OF_DAY);
    	        Integer minute = readingDate.get(Calendar.MINUTE);
    	        // Posted a second later on a Handler bound to the calling thread;
    	        // SelectReadingTask receives the time and the reading item to show.
    	        new Handler().postDelayed(new SelectReadingTask(this, hour, minute, readingItem), 1000L);
    	    }
    	    break;
        case 3:
			// A change in the device list only schedules a delayed full reload.
			scheduleReload(true);
			break;
		}
	}
	
	// start of the current day, in seconds
	private static int todayStartSeconds() {
		// Today's midnight in local time, converted to seconds so it compares directly with
		// dayStart and reading timestamps.
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		return AccountPrefs.millisToSeconds(now.getTimeInMillis());
	}
	
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		
		// The root view and loading layout are found before showLoading, which does nothing while
		// loadingLayout is null.
		rootView = inflater.inflate(R.layout.map_slider, container, false);
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.llLoadMapSlider);
		showLoading();
		this.inflater = inflater;
		context = getActivity();
		activity = getActivity();
		deviceManager = DeviceRepository.getInstance(context);
		this.inflater = inflater;
		premiumState = new LoginPrefs(context);
		app = (ZmApplication) getActivity().getApplication();
		settings = ZmApplication.getSettings();
		timelineReader = SessionFactory.getInstance(context);
		
		// Each timeline item is 45 dp, converted to pixels for the screen density.
		timelineItemWidth = AccountPrefs.dpToPx(45, context);
		// The hosting activity must be Main; the device selected there becomes the first device
		// shown.
		selectedDevice = ((Main) context).getSelectedDevice();
		
		// The selected day starts as today's midnight, which onCreateLoader turns into today's
		// range.
		selectedDay = Calendar.getInstance();
		selectedDay.set(Calendar.HOUR_OF_DAY, 0);
		selectedDay.set(Calendar.MINUTE, 0);
		selectedDay.set(Calendar.SECOND, 0);
		
		SessionInfo dm = DeviceRepository.getInstance(context);
		if(dm != null) {
			accountDevice = dm.getAccountDevice();
		}
		// The setting holds the account creation time in seconds and must parse as an integer,
		// otherwise Integer.valueOf throws; it becomes the calendar's earliest selectable date.
		long ts = AccountPrefs.secondsToMillis(Integer.valueOf(settings.getValue("accountCTime")));
		accountCreated = Calendar.getInstance();
		accountCreated.setTimeInMillis(ts);
		
		timelineAdapter = new TimelineAdapter(context, selectedDevice.getDeviceId());

		timelineView = new HListView(context);
		timelineView.setBackgroundColor(0);
		timelineView.a(true);
		timelineView.i();
		timelineView.e(android.R.color.transparent); 
		timelineView.setClickable(false);
		timelineView.setFadingEdgeLength(0);
		timelineView.a(timelineAdapter);
		
		//get ui elements
		calendarPickerLayout = (LinearLayout) rootView.findViewById(R.id.llOpenCalendarPicker);
		expanderButton = (ImageView) rootView.findViewById(R.id.ivBtnMapExpander);
		
		timelineWrapper = (LinearLayout) rootView.findViewById(R.id.llHsTimelineWrapper);
			
		//default click listener
		expanderButton.setOnClickListener(expanderListener);
		// Premium accounts get premiumCalendarListener on the date picker; others get
		// calendarPickerListener.
		if (premiumState.isPremium()) {
			calendarPickerLayout.setOnClickListener(premiumCalendarListener);
		} else {
			calendarPickerLayout.setOnClickListener(calendarPickerListener);
		}
		
		//set initial date label value
		updateDateLabel();
		
		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// On becoming visible again, a pending reload runs, and if Main's selected device changed
		// while hidden this fragment switches to it.
		if (!hidden) {
			reloadIfPending();
			if (selectedDevice != null && !selectedDevice.getDeviceId().equalsIgnoreCase(((Main) context).getSelectedDevice().getDeviceId())) {
				selectDevice(((Main) context).getSelectedDevice());
			}
		}
	}
	
	private void reloadIfPending() {
		// Runs only while devicesList is null, and clears the static flag so one request leads to
		// one reload.
		if (devicesList == null && loadPending) {
			scheduleReload(true);
			loadPending = false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		reloadIfPending();
		if (!mapReady) {
			// Until markMapReady has run, every resume posts a ResumeReloadTask after 1.5 seconds.
			new Handler().postDelayed(new ResumeReloadTask(this), 1500);
		}
	}
	
	@Override
	public android.support.v4.content.l onCreateLoader(int id, Bundle bundle) {
	    android.support.v4.content.a cursorLoader = null;
	    Uri timelineUri;
	    switch (id) {
	    case 20:
	        // dayStart and dayEnd are later read by onLoadFinished, so the load must be created
	        // first. dayEnd is the last second before the next local midnight, so days with 23 or
	        // 25 hours are covered exactly.
	        dayStart = (int) (selectedDay.getTimeInMillis() / 1000);
	        Calendar nextDay = (Calendar) selectedDay.clone();
	        nextDay.add(Calendar.DAY_OF_MONTH, 1);
	        dayEnd = (int) (nextDay.getTimeInMillis() / 1000) - 1;
	        cursorLoader = new TimelineLoader(context, dayStart, dayEnd);
	        break;
	    case 3:
	        timelineUri = DeviceProvider.CONTENT_URI;
	        String[] projection = DeviceProvider.PROJECTION;
	        // Devices come sorted by id in ascending order.
	        String sort = "_deviceId asc";
	        cursorLoader = new d(context, timelineUri, projection, null, sort);
	        break;
	    }
    	return cursorLoader;
	}
	
	@Override
	public void onLoaderReset(android.support.v4.content.l loader) {
		switch (loader.getId()) {
		case 20:
			// Drops the cursor so the adapter stops reading from it once the loader resets it.
			if (timelineAdapter != null)
				timelineAdapter.setCursor((Cursor) null);
			break;
		}
	}
	
	private void scheduleReload(boolean igonoreTimeFrame) {
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the UI thread; the reload itself happens 1.5 seconds later in
		// DelayedReloadTask.
		new Handler().postDelayed(new DelayedReloadTask(this, igonoreTimeFrame), 1500);
	}
	
	public final void selectDevice(DeviceInfo selected) {
		
		// Returns early when the current device has no id or the new device is the same one,
		// compared ignoring case.
		if(selectedDevice.getDeviceId() == null || selected.getDeviceId().equalsIgnoreCase(selectedDevice.getDeviceId())) {
			return;
		}
		
		//show loading
		showLoading();
		
		// The list view, Main and this fragment are updated before the loader restarts, so the new
		// load and its results see the new device.
		devicesList.selectDevice(selected);
		((Main) context).setSelectedDevice(selected);
		selectedDevice = selected;
		
		restartTimelineLoader();
	}	

	View rootView;
	
	public final void addDevice() {
		Analytics.trackEvent("clk", "timeline_addDevBtn");
		// Premium accounts go straight to adding a device; others open the contacts screen for a
		// result with request code 199, with a different selectType value for child accounts.
		if (premiumState.isPremium()) {
			AccountPrefs.startAddDevice(context, false);
		} else {
			Intent intent = new Intent(context, ContactsScreen.class);
			intent.putExtra("whitouContactScreen", true);
			intent.putExtra("selectOption", 31);
			if (AccountPrefs.isChildAccount(context)) {
				intent.putExtra("selectType", 42);
			} else {
				intent.putExtra("selectType", 40);
			}
			startActivityForResult(intent, 199);
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		Analytics.startSession(getActivity());
		Analytics.trackEvent("open", "mapSlider_actSelf");
	}

	@Override
	public void onStop(){
		super.onStop();
		Analytics.endSession();
	}
	
	final void updateDateLabel() {
		//update date label
		TextView dl = (TextView) rootView.findViewById(R.id.tvDatePicker);
		// The label is the short month name in the default locale, in upper case, then a space and
		// the day text from formatDayOfMonth.
		String suffix = AccountPrefs.formatDayOfMonth(selectedDay.get(Calendar.DAY_OF_MONTH));
		
		String label = String.valueOf(selectedDay.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())).toUpperCase(Locale.getDefault()) + " " + suffix; 
		dl.setText(label);
	}
	
	@SuppressLint("InlinedApi")
	public final void showUpgradeDialog() {
		Analytics.trackEvent("open", "mapSliderupgradeNeededPopup");
		AlertDialog alertDialog = null;
		// Wrapping the context gives the dialog the Holo light dialog theme; tapping outside or
		// back cancels it, and the cancel and dismiss listeners then run.
		AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
		alertDialog = b.create();
		alertDialog.setTitle(context.getString(R.string.premium_up));
		alertDialog.setMessage(context.getString(R.string.premium_warning));
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.upgrade), new UpgradeClickListener(this));
		alertDialog.setOnCancelListener(new UpgradeCancelListener(this));
		alertDialog.setOnDismissListener(new UpgradeDismissListener(this));
		alertDialog.show();
	}
	
	final void restartTimelineLoader() {
		try {
			// restartLoader drops the old timeline load and calls onCreateLoader again, which
			// recomputes dayStart and dayEnd; forceLoad starts the load right away.
			loader = getLoaderManager().restartLoader(20, null, loaderCallbacks);
			loader.forceLoad();
		}
		catch(IllegalStateException ise) {
			// An IllegalStateException, such as when the fragment cannot reach its loader manager,
			// is swallowed and nothing is loaded.
			String tag = getClass().getName();
		}
    }
	
	public final void hideLoading() {
		// Hides only while the layout itself is visible.
		if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
			loadingLayout.setVisibility(View.GONE);
		}
	}
	
	public final void showLoading() {
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}
	
	final void rebuildMarkers() {
		// Both maps are emptied first, so devices no longer listed lose their pins.
		markers.clear();
		markerOptions.clear();
		List devices = deviceManager.getDevices();
		// pre-render pins
		for (Iterator i = devices.iterator(); i.hasNext();) {
		    DeviceInfo device = (DeviceInfo) i.next();
            MarkerOptions options = new MarkerOptions();
            // Each marker starts at 0,0 and is moved by showReading; the anchor at 44% of the
            // width and the bottom edge puts the pin's point on the location, with the info window
            // above it.
            options.position(new LatLng(0, 0));
            options.flat(false);
            options.anchor(0.44F, 1.0F);
            options.infoWindowAnchor(0.44F, 0.0F);
            options.title(device.getDeviceId());
            // Pins are prebuilt without a time label; showReading swaps in the final icon.
            markerOptions.put(device.getDeviceId(), options.icon(BitmapDescriptorFactory.fromBitmap(
                AccountPrefs.createDevicePin(context, (DeviceInfo) device, (String) null))));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        // Result code 0 is RESULT_CANCELED, so any other result counts; only request 199 is
        // handled, so results for profileRequestCode do nothing here.
        if (resultCode != 0) {
            switch (requestCode) {
            case 199:
                try {
                    scheduleReload(true);
                    // After adding a device, the timeline reload is scheduled and Main's map
                    // fragment is refreshed; any exception here is swallowed.
                    Main activity = (Main) this.activity;
                    MapFragment mapFragment = activity.getNavigator().getMapFragment();
                    mapFragment.refresh();
                } catch (Exception e) {
                    getClass().getName();
                }
                break;
            }
        }
    }

    public final void openProfile(String deviceId) {
        String tag = this.getClass().getName();
        // A null id falls back to the selected device; without a selected id nothing opens.
        if (deviceId == null) {
            if (selectedDevice == null || selectedDevice.getDeviceId() == null) {
                return;
            } else {
                deviceId = selectedDevice.getDeviceId();
            }
        }
        
        // With no reading shown yet for this device, the profile gets -1 as its timestamp.
        int timeStamp = (readingTimes.containsKey(deviceId)) ? (Integer) readingTimes.get(deviceId) : -1;
        
        Intent intent = new Intent(context, ProfileScreen.class);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("readingTimestamp", timeStamp);
        startActivityForResult(intent, profileRequestCode);
    }

}
