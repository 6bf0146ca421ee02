/*
 * Shows family devices' location readings on a map, with a minute-by-minute timeline, a day picker
 * and a device strip, all inside a host activity that must be Main. onCreateView prepares shared
 * state, onActivityCreated adds the map child fragment, and onResume posts the first map load.
 * loadReadings either re-shows the current day or resets the markers and loads a whole day.
 * queryReadings groups stored readings per minute into readingsByMinute, and loadLastReading picks
 * one reading to show, shows a no-location toast, or starts a server fetch. showReadingOnMap keeps
 * four device-id-keyed maps (markerOptions, markers, markerIcons, markerPositions) in step with
 * the map.
 */
package com.fenrinia.familysafety.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.d;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.brarinix.fenrinia.api.config.InviteRecord;
import com.brarinix.fenrinia.api.data.providers.DeviceProvider;
import com.brarinix.fenrinia.api.device.DeviceRepository;
import com.brarinix.fenrinia.api.device.SessionInfo;
import com.brarinix.fenrinia.api.model.DatabaseHelper;
import com.brarinix.fenrinia.api.model.DeviceInfo;
import com.brarinix.fenrinia.api.model.JsonReadable;
import com.brarinix.fenrinia.api.model.LocationReading;
import com.brarinix.fenrinia.api.reading.Session;
import com.brarinix.fenrinia.api.reading.SessionFactory;
import com.brarinix.fenrinia.calendarview.ZmCalendarView;
import com.fenrinia.familysafety.adapters.ReadingsAdapter;
import com.fenrinia.familysafety.adapters.items.ReadingItem;
import com.fenrinia.familysafety.general.AccountPrefs;
import com.fenrinia.familysafety.general.LoginPrefs;
import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.familysafety.invitations.InvitationSender;
import com.fenrinia.familysafety.ui.analytics.Analytics;
import com.fenrinia.familysafety.ui.factory.DevicesList;
import com.fenrinia.familysafety.ui.maputils.MapFragment;
import com.fenrinia.familysafety.ui.maputils.MarkerInfoWindowAdapter;
import com.fenrinia.familysafety.ui.widgets.ContactAssignDialog;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callbacks: only loader id 3 is created, and when it finishes the devices
 * strip is built or refreshed.
 */
public class MapSliderOptimized extends Fragment implements LoaderManager.LoaderCallbacks {

	// Layout vars
	private InviteRecord userPrefs;
	private View rootView;
	private ProgressBar loadingProgress;
	private LinearLayout loadingLayout;
	private ImageView expanderButton;
	private LinearLayout calendarPicker;

	// Data vars
	DeviceInfo ownDevice;
	/**
	 * Starts at 100 but is replaced in onCreateView by 45 dp converted to pixels.
	 */
	int itemWidth = 100;
	final int refreshDelayMillis = 2000;
	final int mapPaddingBottom = 75;
	final float zoomLevel = 15F;
	LoaderManager.LoaderCallbacks loaderCallbacks = this;
	int loaderState = 0;
	/**
	 * Shared by every instance: loadDevicesIfPending builds the devices strip only when no strip
	 * exists yet and this flag is set, then clears the flag.
	 */
	public static boolean devicesPending = false;
	// Last shown reading timestamp per device id
	static HashMap lastReadingTimestamps = new HashMap();
	/**
	 * markerOptions holds one template per device id, built by resetMarkers, while markers holds
	 * the live map markers; showReadingOnMap draws nothing while markerOptions is empty.
	 */
	Map markerOptions = new HashMap();
	Map markers = new HashMap();
	/**
	 * Positions and icons are written by showReadingOnMap for each device it draws and are keyed
	 * by device id.
	 */
	Map markerPositions = new HashMap();
	Map markerIcons = new HashMap();
	/**
	 * startTime and endTime are epoch seconds bounding the selected day, set by loadReadings;
	 * isViewingToday compares startTime with today's midnight.
	 */
	int startTime = 0, endTime = 0, selectedHour = 0;

	Toast toast = null;
	boolean hasLoadedMap = false;
	/**
	 * Keyed by the selected day's millisecond value; a true entry makes loadLastReading show the
	 * no-location toast instead of fetching from the server.
	 */
	Map dayHasNoData = new HashMap();
	/**
	 * Request code passed with the profile screen intent in openProfile.
	 */
	private int profileRequestCode = 10;

	/**
	 * Keyed by minute of day, hour * 60 + minute, so 14:05 is 845; each value is the list of
	 * ReadingItem objects for that minute.
	 */
	SparseArray readingsByMinute = new SparseArray();

	GoogleMap map;

	// Utils vars
	Context context;
	Activity activity;
	private SessionInfo deviceStore;
	Session dataManager;
	LayoutInflater inflater;
	LoginPrefs settings;

	// UI elements

	HListView timelineList;

	Calendar selectedDate;
	Calendar accountCreated;
	DevicesList devicesList;
	MapFragment mapFragment;
	ProgressDialog progressDialog;
	Boolean pendingRefresh = false;

	private int selectedDay = 0;
	boolean visible = false;
	boolean autoRefreshing = false;
	boolean forceRefresh = false;
	ZmApplication app;
	/**
	 * Created when the fragment is constructed; it runs the hide-slider timeout.
	 */
	Handler handler = new Handler();
	/**
	 * Set while a server fetch runs; bindCallbacks registers no refresh listeners while it is
	 * true.
	 */
	boolean loadingData = false;
	DeviceInfo selectedDevice;

	private Fragment selfFragment;
	ReadingsAdapter timelineAdapter;


	ZmCalendarView calendarView;
	LinearLayout timelineWrapper;
	Dialog calendarDialog;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;


	/**
	 * Created lazily by startAutoRefreshTimeout and then reused.
	 */
	Runnable hideSliderTask;


	/**
	 * Registered as the devices-updated and update-finished listener by bindCallbacks, and run
	 * directly when the fragment is shown or forceReload is called.
	 */
	private Runnable refreshTask = new RefreshMapRunnable(this);

	public Runnable resumeTask = new ResumeRunnable(this);

	public Runnable readingsCallback = new ReadingsUpdatedRunnable(this);

	/**
	 * Keyed by the numeric device id; queryReadings fills it, so device ids must parse as integers
	 * or Integer.valueOf throws NumberFormatException.
	 */
	private SparseArray devicesMap = new SparseArray();

	public GoogleMap.OnMarkerClickListener markerClickListener = new MapMarkerClickListener(this);

	private it.sephiroth.android.library.widget.j timelineScrollListener = new TimelineScrollListener(this);

	public Runnable updateTask = new UpdateDevicesRunnable(this);

	public View.OnClickListener deviceSelectListener = new DeviceSelectClickListener(this);

	private View.OnClickListener deviceClickListener = new DeviceClickListener(this);

	View.OnClickListener expanderClickListener = new ExpanderClickListener(this);

	View.OnClickListener calendarClickListener = new CalendarClickListener(this);
	View.OnClickListener premiumCalendarClickListener = new PremiumCalendarClickListener(this);

	Runnable syncFinishedTask = new SyncFinishedRunnable(this);
	Runnable syncFailedTask = new SyncFailedRunnable(this);
	/**
	 * Run when the contact assign dialog started from onActivityResult finishes.
	 */
	private Runnable contactCallback = new ContactAddedRunnable(this);

	public MapSliderOptimized() {
	}

	/**
	 * Chooses the single reading to show for the selected device; does nothing when no session
	 * instance is available.
	 */
	static void loadLastReading(MapSliderOptimized fragment) {
		Session session = SessionFactory.getInstance(fragment.context);
		if (session != null) {
			LocationReading reading;
			// For today the newest stored reading is taken; for a past day the newest reading
			// between startTime and endTime is taken.
			if (fragment.isViewingToday()) {
				reading = session.getLastReading(fragment.selectedDevice.getDeviceId());
				// Timestamps are epoch seconds, as is getTodayStart, so a reading taken late
				// yesterday falls below today's midnight and today is treated as having no
				// location.
				if (reading != null && reading.getTimestamp() < getTodayStart()) {
					// Any earlier toast is cancelled so that messages do not queue behind one
					// another.
					if (fragment.toast != null) {
						fragment.toast.cancel();
					}
					fragment.toast = Toast.makeText(fragment.context,
							fragment.context.getString(R.string.main_no_location), Toast.LENGTH_LONG);
					fragment.toast.show();
					fragment.hideLoadingLayout();
					return;
				}
			} else {
				reading = session.getLastReadingBetween(fragment.selectedDevice.getDeviceId(), fragment.startTime,
						fragment.endTime);
			}
			// Only a reading with a location is shown; its local hour and minute place the
			// timeline, and the show step is posted 500 ms later.
			if (reading != null && reading.getLocation() != null) {
				Calendar readingTime = Calendar.getInstance();
				readingTime.setTimeInMillis(AccountPrefs.toMillis(reading.getTimestamp()));
				ReadingItem item = new ReadingItem(reading, fragment.context);
				Integer hour = readingTime.get(Calendar.HOUR_OF_DAY);
				Integer minute = readingTime.get(Calendar.MINUTE);
				// The Handler is bound to the calling thread, so this must run on a thread that
				// has a Looper.
				new Handler().postDelayed(new ShowReadingRunnable(fragment, hour, minute, item), 500L);
			} else if (fragment.dayHasNoData != null && fragment.dayHasNoData.size() >= 0
					&& fragment.dayHasNoData.containsKey(fragment.selectedDate.getTimeInMillis())
					&& (Boolean) fragment.dayHasNoData.get(fragment.selectedDate.getTimeInMillis())) {
				if (fragment.toast != null) {
					fragment.toast.cancel();
				}
				fragment.toast = Toast.makeText(fragment.context,
						fragment.context.getString(R.string.main_no_location), Toast.LENGTH_LONG);
				fragment.toast.show();
				fragment.hideLoadingLayout();
			} else {
				// Nothing stored locally for this day, fetch it from the server
				fragment.loadingData = true;
				// The progress dialog is created once, cannot be cancelled by the user, and is
				// reused for later fetches.
				if (fragment.progressDialog == null) {
					fragment.progressDialog = new ProgressDialog(fragment.context);
					fragment.progressDialog.setMessage(fragment.context.getString(R.string.getting_data_from_server));
					fragment.progressDialog.setCancelable(false);
					fragment.progressDialog.setCanceledOnTouchOutside(false);
				}
				// The listeners are registered before the worker thread starts, so a fetch that
				// ends quickly still reaches syncFinishedTask or syncFailedTask.
				ZmApplication.setOnUpdateFinishedListener(fragment.syncFinishedTask);
				ZmApplication.setOnUpdateErrorListener(fragment.syncFailedTask);
				new Thread(new FetchReadingsRunnable(fragment)).start();
				if (fragment.progressDialog != null) {
					fragment.progressDialog.show();
				}
				fragment.hideLoadingLayout();
			}
		}
	}

	/**
	 * Clears the flag and returns false whatever the flag held before.
	 */
	static boolean clearForceRefresh(MapSliderOptimized fragment) {
		fragment.forceRefresh = false;
		return false;
	}

	/**
	 * Clears the loading flag so bindCallbacks can register listeners again; returns false every
	 * time.
	 */
	static boolean clearLoadingData(MapSliderOptimized fragment) {
		fragment.loadingData = false;
		return false;
	}

	/**
	 * The timeline index is the minute of day; on a ten-minute mark such as 14:30 (index 870) the
	 * ten-minute offset is used, otherwise the one-minute offset, and no scroll happens when the
	 * offset is zero or below.
	 */
	static void scrollTimelineTo(MapSliderOptimized fragment, int hour, int minute) {
		if (fragment.timelineList != null) {
			int offset = ReadingsAdapter.MINUTE_OFFSET;
			if (minute == 10 || minute == 20 || minute == 30 || minute == 40 || minute == 50 || minute == 0) {
				offset = ReadingsAdapter.TEN_MINUTE_OFFSET;
			}
			if (offset > 0) {
				fragment.timelineList.b(hour * 60 + minute, offset);
			}
		}
	}

	/**
	 * Moves or creates the device's marker for this reading, then centres the camera on the
	 * selected device's marker; a NullPointerException anywhere in the block is caught, which ends
	 * the update without drawing.
	 */
	static void showReadingOnMap(MapSliderOptimized fragment, ReadingItem item) {
		try {
			if (item != null && fragment.map != null && item.getDevice() != null && fragment.markerOptions != null
					&& fragment.markerOptions.size() > 0) {
				LatLng position = new LatLng(item.getLatitude(), item.getLongitude());
				String deviceId = item.getDevice().getDeviceId();
				// The timestamp is in seconds and becomes the HH:mm label drawn on other devices'
				// markers.
				String time = new SimpleDateFormat("HH:mm", Locale.getDefault())
						.format(AccountPrefs.toDate(item.getTimestamp().intValue()));
				Marker marker = (Marker) fragment.markers.get(deviceId);
				// Recorded before drawing so openProfile can pass the last shown reading time for
				// this device.
				lastReadingTimestamps.put(deviceId, item.getTimestamp());
				// The first reading for a device creates its marker from the template made by
				// resetMarkers; later readings reuse that marker.
				if (marker == null) {
					marker = fragment.map.addMarker((MarkerOptions) fragment.markerOptions.get(deviceId));
				}
				BitmapDescriptor icon;
				// The selected device gets a reading-style icon, and other devices get a device
				// icon labelled with the reading time; ids are compared ignoring case.
				if (fragment.selectedDevice != null && item.getDevice() != null
						&& item.getDevice().getDeviceId().equalsIgnoreCase(fragment.selectedDevice.getDeviceId())) {
					icon = BitmapDescriptorFactory.fromBitmap(AccountPrefs.createReadingMarker(fragment.context, item));
				} else {
					icon = BitmapDescriptorFactory.fromBitmap(AccountPrefs.createDeviceMarker(fragment.context,
							item.getDevice(), time));
				}
				marker.setIcon(icon);
				marker.setPosition(position);
				fragment.markerIcons.put(deviceId, icon);
				fragment.markerPositions.put(deviceId, position);
				fragment.markers.put(deviceId, marker);
				// A null selectedDevice throws here and is caught by the outer handler.
				Marker selectedMarker = (Marker) fragment.markers.get(fragment.selectedDevice.getDeviceId());
				if (selectedMarker != null && fragment.map != null) {
					try {
						// The info window opens only while the selected marker is visible; an
						// IllegalArgumentException from the map is caught and ignored.
						if (selectedMarker.isVisible()) {
							selectedMarker.showInfoWindow();
						}
					} catch (IllegalArgumentException ex) {
						fragment.getClass().getName();
					}
					CameraUpdate update = CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), 15.0F);
					fragment.map.animateCamera(update);
				}
			}
		} catch (NullPointerException ex) {
			fragment.getClass().getName();
		}
	}

	static void reloadReadings(MapSliderOptimized fragment, boolean reload) {
		fragment.loadReadings(reload);
	}

	/**
	 * True when any of device, timestamp, latitude or longitude is null.
	 */
	static boolean isIncomplete(ReadingItem item) {
		return item.getDevice() == null || item.getTimestamp() == null || item.getLatitude() == null
				|| item.getLongitude() == null;
	}

	/**
	 * Tests against the region visible right now, so the map must already be assigned by setupMap.
	 */
	static boolean isVisibleOnMap(MapSliderOptimized fragment, LatLng position) {
		return fragment.map.getProjection().getVisibleRegion().latLngBounds.contains(position);
	}

	static void initDevicesList(MapSliderOptimized fragment) {
		fragment.setupDevicesList(true);
	}

	/**
	 * The 65 dp bottom padding keeps camera centring and map controls clear of the bottom strip of
	 * the screen.
	 */
	static void setupMap(MapSliderOptimized fragment) {
		fragment.map = fragment.mapFragment.getMap();
		fragment.map.setInfoWindowAdapter(new MarkerInfoWindowAdapter(fragment.context));
		fragment.map.setPadding(0, 0, 0, AccountPrefs.dpToPx(65, fragment.context));
		fragment.map.setOnMarkerClickListener(fragment.markerClickListener);
	}

	/**
	 * Sets hasLoadedMap, which stops onResume from posting another first-load task, and returns
	 * true.
	 */
	static boolean markMapLoaded(MapSliderOptimized fragment) {
		fragment.hasLoadedMap = true;
		return true;
	}

	/**
	 * Removing the pending task before posting it again means repeated calls push the 30-second
	 * deadline back rather than queuing several runs.
	 */
	static void startAutoRefreshTimeout(MapSliderOptimized fragment) {
		fragment.autoRefreshing = true;
		if (fragment.hideSliderTask == null) {
			fragment.hideSliderTask = new HideSliderRunnable(fragment);
		}
		fragment.handler.removeCallbacks(fragment.hideSliderTask);
		fragment.handler.postDelayed(fragment.hideSliderTask, 30000L);
	}

	/**
	 * Clears the auto-refresh flag and returns false every time.
	 */
	static boolean clearAutoRefreshing(MapSliderOptimized fragment) {
		fragment.autoRefreshing = false;
		return false;
	}

	static void showCannotCheckHistoryDialog(MapSliderOptimized fragment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.context);
		builder.setMessage(fragment.context.getString(R.string.dev_cannot_check_loc_hist));
		builder.setPositiveButton(fragment.context.getString(android.R.string.ok),
				new CannotCheckHistoryOkListener(fragment));
		Dialog dialog = builder.create();
		// The title bar must be removed before show is called.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
	}

	/**
	 * The calendar dialog is built once, limited to the range from account creation to the moment
	 * it was built; later calls show that same dialog with the dates it was built with.
	 */
	static void showCalendarDialog(MapSliderOptimized fragment) {
		if (fragment.calendarDialog != null) {
			fragment.calendarDialog.show();
		} else {
			fragment.calendarView = (ZmCalendarView) fragment.inflater.inflate(R.layout.zm_calendar, null);
			fragment.calendarView.setMinDate(fragment.accountCreated);
			fragment.calendarView.setMaxDate(Calendar.getInstance());
			fragment.calendarView.setSelectedDate(Calendar.getInstance());
			fragment.calendarView.setDisplayedDate(Calendar.getInstance());
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.context);
			builder.setView(fragment.calendarView);
			builder.setPositiveButton(android.R.string.ok, new CalendarOkListener(fragment));
			builder.setNegativeButton(android.R.string.cancel, new CalendarCancelListener(fragment));
			fragment.calendarDialog = builder.create();
			fragment.calendarDialog.setCanceledOnTouchOutside(true);
			fragment.calendarDialog.show();
		}
	}

	/**
	 * Id 3 creates a loader over the device provider, ordered by _deviceId ascending; every other
	 * id yields null.
	 */
	@Override
	public Loader onCreateLoader(int loaderId, Bundle args) {
		d loader;
		switch (loaderId) {
			case 3:
				loader = new d(context, DeviceProvider.CONTENT_URI, DeviceProvider.COLUMNS, null, "_deviceId asc");
				break;
			default:
				loader = null;
		}
		return loader;
	}

	/**
	 * The loaded data itself is not read; a finished device load only rebuilds or refreshes the
	 * strip.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		switch (loader.getId()) {
			case 3:
				setupDevicesList(true);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		loader.getId();
	}

	public final DevicesList getDevicesList() {
		return devicesList;
	}

	/**
	 * Registers refreshTask for both device updates and finished updates, only when attached and
	 * while no server fetch is running.
	 */
	public final void bindCallbacks() {
		if (activity != null && app != null && !loadingData) {
			getClass().getName();
			app.setOnDevicesUpdatedListener(refreshTask);
			app.setOnUpdateFinishedListener(refreshTask);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The loading layout is shown before any data work, so the user sees progress until a
		// reading is drawn or the no-location toast appears.
		rootView = inflater.inflate(R.layout.map_slider, container, false);

		loadingLayout = (LinearLayout) rootView.findViewById(R.id.llLoadMapSlider);
		loadingProgress = (ProgressBar) rootView.findViewById(R.id.pgbLoadingNewReadings);

		showLoadingLayout();

		this.inflater=inflater;
		context = getActivity();
		activity = getActivity();

		deviceStore = DeviceRepository.getInstance(context);

		this.inflater = inflater;
		settings = new LoginPrefs(context);
		app = (ZmApplication) getActivity().getApplication();
		userPrefs = app.getSettings();
		dataManager = SessionFactory.getInstance(context);
		selfFragment = this;

		itemWidth = AccountPrefs.dpToPx(45, context);

		// The hosting activity must be Main; any other activity makes this cast throw
		// ClassCastException.
		selectedDevice=((Main) context).getSelectedDevice();


		// Hours, minutes and seconds are reset so the selected date starts at midnight of the
		// current day.
		selectedDate = Calendar.getInstance();
		selectedDate.set(Calendar.HOUR_OF_DAY, 0);
		selectedDate.set(Calendar.MINUTE, 0);
		selectedDate.set(Calendar.SECOND, 0);

		SessionInfo portable = DeviceRepository.getInstance(context);
		if (portable != null) {
			ownDevice = portable.getOwnDevice();
		}
		// accountCTime is stored as a string of epoch seconds; a missing or non-numeric value
		// makes Integer.valueOf throw.
		long milli = AccountPrefs.toMillis(Integer.valueOf(userPrefs.getValue("accountCTime")));
		accountCreated = Calendar.getInstance();
		accountCreated.setTimeInMillis(milli);

		timelineList = new HListView(context);
		timelineList.setBackgroundColor(Color.TRANSPARENT);
		timelineList.a(true);
		timelineList.i();
		timelineList.e(android.R.color.transparent);
		timelineList.setClickable(false);
		timelineList.setFadingEdgeLength(0);
		timelineList.a(timelineScrollListener);

		calendarPicker = (LinearLayout)rootView.findViewById(R.id.llOpenCalendarPicker);
		expanderButton = (ImageView) rootView.findViewById(R.id.ivBtnMapExpander);
		timelineWrapper = (LinearLayout) rootView.findViewById(R.id.llHsTimelineWrapper);
		expanderButton.setOnClickListener(expanderClickListener);
		// Premium accounts get a separate calendar handler from everyone else.
		if (LoginPrefs.isPremium()) {
			calendarPicker.setOnClickListener(premiumCalendarClickListener);
		} else {
			calendarPicker.setOnClickListener(calendarClickListener);
		}

		// Besides setting the text, this records selectedDay, which loadReadings compares against.
		updateDateLabel();

		return rootView;
	}



	/**
	 * When hidden, the header refresh callback and the application listeners are detached; when
	 * shown, they are attached again, any pending devices strip is built, the selected device is
	 * matched with Main's, and a refresh runs at once.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);

		if(hidden) {

			((Main) activity).getNavigator().getCurrentScreen().getHeader().setRefreshCallback((Runnable) null);
			app.setOnNewReadingsListener(null);

			if(activity != null && app != null) {
				getClass().getName();
				app.setOnDevicesUpdatedListener(null);
				app.setOnUpdateFinishedListener(null);
			}
			visible = false;
		} else {
			((Main) activity).getNavigator().getCurrentScreen().getHeader().setRefreshCallback(resumeTask);

			app.setOnNewReadingsListener(readingsCallback);

			loadDevicesIfPending();

			bindCallbacks();

			// Ensure the device selected in Main is the one shown
			if(selectedDevice != null &&  !selectedDevice.getDeviceId().equalsIgnoreCase(((Main)context).getSelectedDevice().getDeviceId())){
				this.selectDevice(((Main) context).getSelectedDevice());
			}

			refreshTask.run();
		}
	}

	/**
	 * Adds the map as a child fragment; executing pending transactions makes mapFragment attached
	 * by the time this method returns.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager mapFragContainer = getChildFragmentManager();
		mapFragment = new MapFragment();

		mapFragContainer.beginTransaction().replace(R.id.llMapWrapperFragment, mapFragment).commit();
		mapFragContainer.executePendingTransactions();
	}

	/**
	 * Until hasLoadedMap is set, each resume posts the first map load 1.5 seconds later; a
	 * NullPointerException during this is caught and ignored.
	 */
	@Override
	public void onResume() {
		super.onResume();

		try {
			loadDevicesIfPending();

			if(!hasLoadedMap) {
				Handler firstLoadMapHandler = new Handler();
				firstLoadMapHandler.postDelayed(new FirstMapLoadRunnable(this), 1500);
			}
		} catch (NullPointerException ex) {
			getClass().getName();
		}
	}

	/**
	 * Clears the three application listeners before destruction, so the application holds none of
	 * this fragment's runnables afterwards.
	 */
	@Override
	public void onDestroy() {
		if (app != null) {
			app.setOnNewReadingsListener(null);
			app.setOnDevicesUpdatedListener(null);
			app.setOnUpdateFinishedListener(null);
		}
		super.onDestroy();
	}

	/**
	 * The same day number without reload only re-runs the readings task for the selected device;
	 * otherwise markers are rebuilt and the whole day is loaded.
	 */
	private void loadReadings(boolean reload) {
		int day = selectedDate.get(Calendar.DAY_OF_MONTH);
		if (selectedDay == day && !reload) {
			timelineAdapter.setSelectedDeviceId(selectedDevice.getDeviceId());
			new ReadingsLoadTask(this).execute(new String[0]);
			hideLoadingLayout();
		} else {
			resetMarkers();
			// selectedDate is midnight, so startTime is that midnight in seconds and endTime =
			// startTime + 86399 reaches 23:59:59; for example midnight S gives the range S to S +
			// 86399.
			startTime = (int) (selectedDate.getTimeInMillis() / 1000L);
			// Last second of the selected day
			endTime = startTime + 86399;
			new DayReadingsLoadTask(this, startTime, endTime).execute(new String[0]);
			updateDateLabel();
		}
	}

	/**
	 * A null id falls back to the selected device, and nothing opens when that has no id;
	 * readingTimestamp is -1 when no reading has been shown for the device.
	 */
	public final void openProfile(String deviceId) {
		getClass().getName();
		if (deviceId == null) {
			if (selectedDevice == null || selectedDevice.getDeviceId() == null) {
				return;
			}
			deviceId = selectedDevice.getDeviceId();
		}
		int readingTimestamp = lastReadingTimestamps.containsKey(deviceId)
				? ((Integer) lastReadingTimestamps.get(deviceId)).intValue() : -1;
		Intent intent = new Intent(context, ProfileScreen.class);
		intent.putExtra("deviceId", deviceId);
		intent.putExtra("readingTimestamp", readingTimestamp);
		startActivityForResult(intent, profileRequestCode);
	}

	/**
	 * Clears the map and both marker maps, then builds one template per known device at 0,0 with
	 * its id as the title; the anchor puts the point 44 percent across the icon's bottom edge on
	 * the position, and the info window sits at the icon's top.
	 */
	final void resetMarkers() {
		if (map != null) {
			map.clear();
		}
		markers.clear();
		markerOptions.clear();
		for (DeviceInfo device : (List<DeviceInfo>) deviceStore.getDevices()) {
			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(0.0, 0.0));
			options.flat(false);
			options.anchor(0.44F, 1.0F);
			options.infoWindowAnchor(0.44F, 0.0F);
			options.title(device.getDeviceId());
			markerOptions.put(device.getDeviceId(),
					options.icon(BitmapDescriptorFactory.fromBitmap(AccountPrefs.createDeviceMarker(this.context,
							device, (String) null))));
		}
	}

	/**
	 * Builds the strip only once and only when devices were flagged as pending, then clears the
	 * flag.
	 */
	private void loadDevicesIfPending() {
		if (devicesList == null && devicesPending) {
			setupDevicesList(true);
			devicesPending = false;
		}
	}

	/**
	 * The strip is inflated and attached to the scroll view only on the first call; each call,
	 * including the first, refreshes it.
	 */
	final void setupDevicesList(boolean reload) {
		if (devicesList == null) {
			HorizontalScrollView devicesScroll = (HorizontalScrollView) rootView.findViewById(R.id.svListDevices);
			devicesList = (DevicesList) inflater.inflate(R.layout.devices_list, null);
			devicesList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			devicesList.setOnDeviceClickListener(deviceClickListener);
			devicesList.setOnDeviceSelectListener(deviceSelectListener);
			devicesList.setOnChangeCallback(resumeTask);
			devicesList.setActivity(getActivity());
			// Starts from the device Main has selected, so the strip and the map agree.
			devicesList.setSelectedDevice(((Main) context).getSelectedDevice());
			devicesScroll.addView(devicesList);
			devicesScroll.invalidate();
		}
		if (devicesList != null) {
			devicesList.refresh();
		}
	}

	/**
	 * Premium accounts open the add-device flow; others pick a contact, and the result returns to
	 * onActivityResult under request code 1002.
	 */
	public final void addDevice() {
		Analytics.trackEvent("clk", "timeline_addDevBtn");
		if (LoginPrefs.isPremium()) {
			AccountPrefs.openAddDevice(context, Boolean.valueOf(false));
		} else {
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1002);
		}
	}

	/**
	 * The label is the short month name in the default locale, upper-cased, a space, then the
	 * formatted day of the month.
	 */
	private void updateDateLabel() {
		TextView dateLabel = (TextView) rootView.findViewById(R.id.tvDatePicker);
		int day = selectedDate.get(Calendar.DAY_OF_MONTH);
		String dayText = AccountPrefs.formatDayOfMonth(Integer.valueOf(day));
		dateLabel.setText(String.valueOf(selectedDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()))
				.toUpperCase(Locale.getDefault()) + " " + dayText);
		selectedDay = day;
	}

	/**
	 * Cancel, dismiss and upgrade each have their own listener; the dialog can be closed by
	 * touching outside it.
	 */
	public final void showUpgradeDialog() {
		Analytics.trackEvent("open", "mapSliderupgradeNeededPopup");
		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context,
				android.R.style.Theme_Holo_Light_Dialog)).create();
		dialog.setTitle(context.getString(R.string.premium_up));
		dialog.setMessage(context.getString(R.string.premium_warning));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.upgrade),
				new UpgradeClickListener(this));
		dialog.setOnCancelListener(new UpgradeDialogCancelListener(this));
		dialog.setOnDismissListener(new UpgradeDialogDismissListener(this));
		dialog.show();
	}

	/**
	 * Does nothing when the new id equals the current one ignoring case; otherwise it updates the
	 * strip, Main and this fragment, then calls loadReadings with reload false, so readings are
	 * re-shown for the same day.
	 */
	public final void selectDevice(DeviceInfo device) {
		if (selectedDevice.getDeviceId() != null && !device.getDeviceId().equalsIgnoreCase(selectedDevice.getDeviceId())) {
			showLoadingLayout();
			devicesList.setSelectedDevice(device);
			((Main) context).setSelectedDevice(device);
			selectedDevice = device;
			loadReadings(false);
		}
	}

	/**
	 * Hides the loading layout only if it is currently on screen.
	 */
	public final void hideLoadingLayout() {
		if (loadingLayout != null && loadingLayout.isShown()) {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	public final void hideLoadingProgress() {
		if (loadingProgress != null) {
			loadingProgress.setVisibility(View.GONE);
		}
	}

	public final void showLoadingLayout() {
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	public final void showLoadingProgress() {
		if (loadingProgress != null) {
			loadingProgress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the selected day starts at or after today's midnight, both in epoch seconds.
	 */
	final boolean isViewingToday() {
		return startTime >= getTodayStart();
	}

	/**
	 * Returns today's local midnight in epoch seconds, the unit used by reading timestamps.
	 */
	static int getTodayStart() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		return AccountPrefs.toSeconds(today.getTimeInMillis());
	}

	/**
	 * Fills readingsByMinute for the range and returns true when at least one row was found;
	 * timestamps are in seconds, and BETWEEN includes both ends.
	 */
	public final boolean queryReadings(int from, int to) {
		for (DeviceInfo device : (List<DeviceInfo>) DeviceRepository.getInstance(context).getDevices()) {
			devicesMap.put(Integer.valueOf(device.getDeviceId()), device);
		}
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getReadableDatabase();
		// One row per minute, with the readings of every device merged into a JSON object keyed by device id
		String query = "SELECT r._hour as _id,  r._minute as minute,  r._timestamp, ('{' || GROUP_CONCAT(DISTINCT '\"' || r._deviceId || '\": {\"timestamp\":' || r._timestamp || ', \"json\":' || r._jsonData || ' } ') || '} ') as readings FROM readings r WHERE r._visibility=1 AND r._timestamp between "
				+ from + " AND " + to + " GROUP BY r._hour, r._minute;";
		// GROUP_CONCAT joins the per-device fragments with commas, so two devices reporting in the
		// same minute give one JSON object with two keys.
		Cursor cursor = database.rawQuery(query, null);
		boolean found;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int hour = cursor.getInt(cursor.getColumnIndex("_id"));
					int minute = cursor.getInt(cursor.getColumnIndex("minute"));
					String readingsJson = cursor.getString(cursor.getColumnIndex("readings"));
					List items = new ArrayList();
					try {
						JSONObject readings = new JSONObject(readingsJson);
						Iterator<String> deviceIds = readings.keys();
						while (deviceIds.hasNext()) {
							String deviceId = deviceIds.next();
							JSONObject deviceReading = readings.getJSONObject(deviceId);
							int timestamp = deviceReading.getInt("timestamp");
							JSONObject readingData = deviceReading.getJSONObject("json");
							LocationReading reading = new LocationReading();
							((JsonReadable) reading).fromJson(readingData);
							reading.setTimestamp(timestamp);
							// An id with no entry in devicesMap gives a ReadingItem whose device
							// is null.
							items.add(new ReadingItem(reading,
									(DeviceInfo) devicesMap.get(Integer.valueOf(deviceId).intValue())));
						}
					} catch (JSONException ex) {
						getClass().getName();
						String message = "MapSliderOptmized - queryReadings() - Error loading readingsJSON " + ex.getMessage();
					}
					found = true;
					// Row hour 9, minute 15 is stored at index 555.
					readingsByMinute.put(hour * 60 + minute, items);
				} while (cursor.moveToNext());
			} else {
				found = false;
			}
			// The cursor, database and helper are closed here only when the query returned a
			// cursor.
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		} else {
			found = false;
		}
		return found;
	}

	/**
	 * Request 3 forwards invite results, 199 rebuilds the devices strip and refreshes the current
	 * screen, and 1002 takes the picked contact's id from the last path segment; any exception is
	 * logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == 3 && (resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_OK)) {
				InvitationSender.handleInviteResult(resultCode);
			}

			if (requestCode == 199) {
				setupDevicesList(true);
				((Main) activity).getNavigator().getCurrentScreen().refresh();
			}

			if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
				Uri contact = data.getData();
				String contactId = contact.getLastPathSegment();

				try {
					ContactAssignDialog contactsDialog = new ContactAssignDialog(selfFragment, context, contactId);
					contactsDialog.setOnFinishedListener(contactCallback);
					contactsDialog.start();
				} catch (NullPointerException ex) {
					getClass().getName();
				}
			}
		} catch (Exception ex) { Log.e(getClass().getName(), "onActivityResult failed for request " + requestCode, ex); }
	}

	/**
	 * Sets forceRefresh, shows the loading layout and runs the refresh at once on the calling
	 * thread.
	 */
	public final void forceReload() {
		forceRefresh = true;
		showLoadingLayout();
		refreshTask.run();
	}

}
