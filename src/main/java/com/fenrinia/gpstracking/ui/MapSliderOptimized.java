/*
 * Shows tracked devices on a Google map with a horizontal timeline of one day's readings, one slot
 * per minute, and runs live real-time tracking of the selected device. A day is loaded by querying
 * the local readings table into readingsByMinute, keyed by hour * 60 + minute, which the timeline
 * adapter shares; scrolling the timeline moves markers to the readings under its centre.
 * loadReadingsForSelected then picks the reading to show. When the day has none locally, it asks
 * the server on a worker thread and waits on callbacks registered with ZmApplication. Real-time
 * tracking sends a request, shows a countdown dialog and places markers from JSON messages handled
 * by realTimeHandler until stopRealTimeTracking ends the session. Several fields are static, so
 * the static dialog builders and later instances share timelineView, realTimeFragment,
 * realTimeRequested and mapZoom.
 */
package com.fenrinia.gpstracking.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;
import androidx.appcompat.app.AlertDialog;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brarinix.fenrinia.api.data.providers.DevicesContract;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.agenda.TableStore;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.ReadingBase;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.readings.ReadingService;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.sync.RealTimeSync;
import com.brarinix.fenrinia.api.services.ServiceFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.CheckinPoller;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.ReadingListAdapter;
import com.fenrinia.gpstracking.adapters.items.DeviceStatus;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.realtime.RealTimeRunnable;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;
import com.fenrinia.gpstracking.ui.maputils.MapFragment;
import com.fenrinia.gpstracking.ui.maputils.MapInfoWindowAdapter;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.widgets.AnimatedDevicesList;
import com.fenrinia.gpstracking.ui.widgets.ZmMapSliderCalendarView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the raw LoaderManager.LoaderCallbacks type, which lets the instance be stored in the
 * typed cursorCallbacks field and passed to initLoader. The public methods near the end
 * (requestRealTime, onCheckinStarted, refresh, the permission helpers) forward to the core loading
 * and real-time methods.
 */
public class MapSliderOptimized extends ZmFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener,
		AnimatedDevicesList.Controller {

	/**
	 * When true, confirming the stop dialog while a session is running shows MapTimelineFragment,
	 * resets this flag and returns at once. In that case onConfirm, the pending action and the
	 * rest of the button handler do not run.
	 */
	private static boolean timelineFallback = false;

	public static boolean sharingEnabled = false;
	/**
	 * Static, so the zoom carries over to new instances. The camera listener writes it only after
	 * a full day load has set loadedDay, and moveCameraToSelected uses it for every camera
	 * animation.
	 */
	static float mapZoom = 15;

	/**
	 * Static action run once and then cleared when the stop dialog is confirmed while a session is
	 * running. The dialog's negative button and stopRealTimeTracking clear it without running it.
	 */
	private static Runnable pendingAction;
	/**
	 * Static, and each onCreateView replaces it with a new view. The static dialog code and the
	 * handlers therefore always act on the view of the most recently created instance.
	 */
	static HListView timelineView;
	/** The fragment that follows the running real-time session. */
	static MapSliderOptimized realTimeFragment;
	private DeviceAccountStatus settings;
	private Device currentUser;
	private Device loggedUser;
	private GoogleMap googleMap;
	private MapFragment mapFragment;
	private LinearLayout timelineContainer;
	private LinearLayout timelineWrapper;
	private ProgressBar progressBar;
	private ImageView mapTypeButton;
	private SimpleDateFormat timeFormat;

	private Store deviceManager;
	ReadingService readingStore;
	Context context;
	Activity activity;
	private View rootView;
	private LayoutInflater layoutInflater;
	// CALENDAR
	private ZmMapSliderCalendarView calendarView;
	private Dialog calendarDialog;
	private Calendar accountCreatedDate;

	// SLIDER SCREEN ELEMENTS
	private LinearLayout screenElements;
	private LinearLayout calendarPickerButton;
	private ImageView collapseIcon;

	// REAL TIME TRACKING
	AlertDialog realTimeDialog;
	CountDownTimer countDownTimer;
	/**
	 * Wall-clock milliseconds of the last parsed real-time message; 0 means none since the last
	 * time the silence check stopped tracking.
	 */
	private long lastRealTimeReceived;
	/**
	 * Static flag, set by beginRealTimeRequest and cleared when tracking stops or the stop dialog
	 * is confirmed. realTimeHandler ignores readings while it is false, and lifecycle callbacks
	 * use it to decide whether to stop.
	 */
	static boolean realTimeRequested = false;
	/**
	 * Set when the start prompt appears and cleared when the first live reading dismisses the
	 * waiting dialog.
	 */
	private static boolean realTimeStarting = false;

	/**
	 * Chooses between placeMarkerWithInfo (icons drawn with a time label) and placeMarker (plain
	 * device icons); onCreateView sets it from the SDK level.
	 */
	private boolean useNewMapApi = true;

	/**
	 * Created lazily by the scroll listener and reused so that removeCallbacks can cancel the
	 * earlier post.
	 */
	private Runnable updateTimelineRunnable;

	// Time of the last reading shown on each device's marker
	private static HashMap<String, Integer> markerTimes = new HashMap<String, Integer>();

	/**
	 * Registered as the location sharing callback.
	 */
	private Runnable locationSharingRunnable = new Runnable() {

		// Registered with ZmApplication as the location sharing callback in onCreateView and
		// onResume; its body only writes a debug log line.
		@Override
		public void run() {
			Logger.debug("threads", "updateLocationSharing");
		}
	};

	/**
	 * The handler for real time readings.
	 */
	final Handler realTimeHandler = new Handler() {

		// Created with the no-argument Handler constructor, so it runs on the thread that builds
		// the fragment. For what == 1 the bundle's "response" string holds nested JSON, with each
		// layer stored as a string and parsed again: response → data → reading → pos → loc.
		@Override
		public void handleMessage(Message msg) {
			// Only messages that arrive while a session is requested are parsed, so readings that
			// come late after a stop are dropped; every message still reaches super.handleMessage.
			if (msg.what == 1 && realTimeRequested) {
				String response = msg.getData().getString("response");
				try {
					JSONObject rep = new JSONObject(response);
					String dataStr = rep.getString("data");
					JSONObject data = new JSONObject(dataStr);
					String readingStr = data.getString("reading");
					JSONObject reading = new JSONObject(readingStr);
					String posStr = reading.getString("pos");
					JSONObject pos = new JSONObject(posStr);
					String gpsStr = pos.getString("loc");
					JSONObject gps = new JSONObject(gpsStr);

					// The status is built from the reading object and then overlaid with the pos
					// and loc fields. The device is always selectedDevice, whatever the JSON says,
					// and data.time is converted from milliseconds to seconds.
					DeviceStatus reading2 = new DeviceStatus(reading,
							context);
					reading2.loadFromJson(context, pos);
					reading2.loadFromJson(context, gps);
					reading2.setDevice(selectedDevice);
					reading2.setTimestamp(ApiUtils.millisToSeconds(data.getLong("time")));
					lastRealTimeReceived = Calendar.getInstance().getTime()
							.getTime();
					// Only the first reading of a starting session, while the waiting dialog is
					// still up, closes that dialog and keeps the screen on. isFirstReading is
					// still false at this point for that first reading.
					if (!isFirstReading && realTimeStarting
							&& realTimeDialog.isShowing()) {
						AnalyticsTracker.logEvent("_realTime_conect",
								"mapSlider_realTimeBtn_");
						realTimeStarting = false;
						realTimeDialog.dismiss();
						activity.getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					if (useNewMapApi) {
						placeMarkerWithInfo(reading2);
					} else {
						placeMarker(reading2);
					}
					// From here on, isFirstReading being true stops the timeline scroll,
					// onResumeRunnable and the delayed placement in loadReadingsForSelected from
					// moving markers, so only live readings move them.
					isFirstReading = true;
                    devicesList.blinkDevice(reading2);
				} catch (JSONException e) {
					// A message that fails to parse is treated as a silence check. Tracking stops
					// only if a reading was received before and more than 120 000 ms have passed;
					// for example, the last reading at 10:00:00 and a failure at 10:02:01 give 121
					// 000 ms, which stops it.
					if (lastRealTimeReceived > 0) {
						if (Calendar.getInstance().getTime().getTime()
								- lastRealTimeReceived > (60 * (1000 * 2))) {
							lastRealTimeReceived = 0;
							stopRealTimeTracking();
							Logger.debug(MapSliderOptimized.class.getName(),
									"Stopped receiving child realtime readings.");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == RealTimeSync.MSG_SYNC_ERROR) {
				// The "not available" alert appears only while the waiting dialog is still open.
				// The keep-screen-on flag is cleared and tracking stopped in either case.
				if (realTimeDialog.isShowing()) {
					realTimeDialog.dismiss();
					AlertDialog.Builder builder2 = new AlertDialog.Builder(
							context);
					builder2.setMessage(getString(R.string.realtime_not_available));
					builder2.setCancelable(true);
					builder2.setNeutralButton(R.string.realtime_dismiss, null);
					builder2.show();
				}
				activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				stopRealTimeTracking();
			} else if (msg.what == RealTimeSync.MSG_CANCEL_ERROR) {
				// Same handling as a sync error, but the alert text gets the device name put in
				// place of |device_name|.
				if (realTimeDialog.isShowing()) {
					realTimeDialog.dismiss();
					String s = getString(R.string.realtime_declined_by_parent)
							.replace("|device_name|", selectedDevice.getName());

					AlertDialog.Builder builder2 = new AlertDialog.Builder(
							context);
					builder2.setMessage(s);
					builder2.setCancelable(true);
					builder2.setNeutralButton(R.string.realtime_dismiss, null);
					builder2.show();
				}
				activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				stopRealTimeTracking();
			} else if (msg.what == 3) {
				// Restores the timeline and the real-time toolbar icon and label and drops
				// keep-screen-on, but does not stop tracking or change realTimeRequested.
				timelineView.setEnabled(true);
				if (realTimeIcon != null) {
					realTimeIcon.invalidate();
					realTimeIcon.clearAnimation();
					if (Build.VERSION.SDK_INT >= 14) {
						if (realTimeIcon != null) {
							realTimeIcon.animate().cancel();
						}
					}
					if (realTimeLabel != null) {
						realTimeLabel.setText(getString(R.string.toolbar_button_realtime));
					}
					realTimeIcon.setImageResource(R.drawable.icon_rt_realtime);
				}
				activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			super.handleMessage(msg);
		}
	};

	// first (readingsByDevice) and last (readingsByDeviceToday) reading of the day for each device
	private Map<String, Reading> readingsByDevice;
	/**
	 * Both maps are keyed by device id and filled by queryReadings; loadReadingsForSelected reads
	 * the last reading for today and the first for past days.
	 */
	private Map<String, Reading> readingsByDeviceToday;

	private List<Device> deviceList;

	private ZmApplication app;
	private TableStore databaseHelper;
	private Reading selectedReading;
	private DeviceStatus selectedPosition;

	Calendar selectedDate;
	int pixelOffset = 100;
	/**
	 * Set from settings.isAccountAdmin() in updateSelectedDevice. It decides whether the animated
	 * devices list is built, whether other devices' readings are placed while scrolling, and the
	 * countdown length.
	 */
	private boolean isSingleDevice = false;

	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = this;

	Device selectedDevice;

	private ReadingListAdapter timelineAdapter;

	/**
	 * Minute index the scroll listener last handled; scroll events that report the same centre
	 * slot are ignored.
	 */
	private int lastTimelinePosition = 0;

	/**
	 * markerOptions holds one prototype per device, rebuilt by redrawMarkers, and markers holds
	 * the live map marker per device id; both are keyed by device id.
	 */
	private Map<String, MarkerOptions> markerOptions = new HashMap<String, MarkerOptions>();
	private Map<String, Marker> markers = new HashMap<String, Marker>();

	/**
	 * Epoch seconds of the selected day's midnight and its last second, set by loadReadings;
	 * selectToday also sets the start directly so that isToday is true before the reload runs.
	 */
	private int dayStartSeconds = 0;
	private int dayEndSeconds = 0;
	/**
	 * Epoch seconds of the wall-clock time when the last full day load finished.
	 * LoadNewReadingsTask queries from here to dayEndSeconds, so a full load ending at 14:05 makes
	 * later refreshes fetch readings from 14:05 to midnight.
	 */
	int loadedDay = 0;

	// UI ELEMENTS
	private AlertDialog loadingDialog;
	private ImageView realTimeIcon;
	private TextView realTimeLabel;

	private Toast toast = null;
	/**
	 * Keyed by selectedDate in milliseconds. dayReadingsRunnable marks a day after the server
	 * answered for it, so a second empty result shows the "no location" toast instead of fetching
	 * again.
	 */
	private Map<Long, Boolean> noDataDays = new HashMap<Long, Boolean>();

	private int pageSize = 10;
	/**
	 * Slot i is minute i of the day, 0 to 1439, for example 14:30 → 870. LoadReadingsTask resets
	 * every slot to null, and the timeline adapter reads this same array.
	 */
	private SparseArray<List<DeviceStatus>> readingsByMinute = new SparseArray<List<DeviceStatus>>();
	private Map<String, Device> devicesById = new HashMap<String, Device>();
	/**
	 * Day of month last written to the date label; loadReadings compares it with selectedDate to
	 * detect a day change.
	 */
	private int selectedDay = 0;
	private boolean isLoadingNewReadings = false;
	/**
	 * True for 30 s after the user scrolls to a new slot; during that time refreshRunnable skips
	 * its automatic refresh.
	 */
	boolean timelineUpdatePending = false;
	/**
	 * Set before a reload that follows a check-in and cleared 6000 ms after the next
	 * LoadNewReadingsTask finishes.
	 */
	boolean checkinFlag = false;

	private Handler handler = new Handler();
	private AnimatedDevicesList devicesList;
	private boolean isFetchingReadings = false;
	/**
	 * Despite the name, it becomes true once a live reading has been drawn and is reset when
	 * tracking stops or is declined.
	 */
	Boolean isFirstReading = false;
	private boolean isDayLoading = false;
	/**
	 * Length of the real-time countdown: 30 000 ms in single-device mode and 60 000 ms otherwise,
	 * as set in onCreateView.
	 */
	int realTimeIntervalMillis = 30 * 1000;

	/**
	 * Registered with ZmApplication on resume and when shown. Outside a live session it rebuilds
	 * the markers, places the last selected position and loads new readings; the toolbar is told
	 * in every case that readings are ready.
	 */
	private Runnable onResumeRunnable = new Runnable() {

		@Override
		public void run() {
			if (!isFirstReading) {
				redrawMarkers();
				if (useNewMapApi) {
					placeMarkerWithInfo(selectedPosition);
				} else {
					placeMarker(selectedPosition);
				}
				loadReadings(false);
			}

			ToolbarManager factory = ((Main) activity).getFragmentFactory();
			if (factory != null) {
				factory.onReadingsReady();
			}
		}
	};

	/**
	 * Auto-refresh callback registered with ZmApplication. Because of the ternary, it runs only
	 * when no incremental load is running, no scroll happened in the last 30 s and the selected
	 * day is today. Trace: loading true → cond2 = false → nothing runs; loading false → cond1.
	 */
	private Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			boolean cond1 = !timelineUpdatePending && !isLoadingNewReadings
					&& isToday();
			boolean cond2 = !isLoadingNewReadings;
			boolean execute = isLoadingNewReadings ? cond2 : cond1;
			if (execute) {
				LoadNewReadingsTask readings = new LoadNewReadingsTask();
				readings.execute();
			}
		}
	};
	/**
	 * Public callback that asks Main's devices controller to refresh; it needs the activity to be
	 * a Main.
	 */
	public Runnable refreshDevicesRunnable = new Runnable() {

		@Override
		public void run() {
			Logger.debug("threads", "updateDevicesListAfterInvitation");
			((Main) activity).getFragmentFactory().getDevicesController()
					.refresh();
		}
	};

	/**
	 * Only admin or parent users get a reaction, and the listener returns true so the map never
	 * applies its default marker click handling. During a live session the stop dialog comes
	 * first, and the profile options dialog opens only if a running session was actually stopped.
	 */
	public GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker arg0) {
			if (currentUser.isAdminOrParent()) {
				if (realTimeRequested) {
					AlertDialog.Builder builder = createRealTimeDialogWithAction(
							context, new Runnable() {

								@Override
								public void run() {
									AlertDialog dialog = AppUtils
											.createProfileOptionsDialog(
													context,
													selectedPosition
															.getDevice(),
													selectedPosition);
									if (dialog != null) {
										dialog.show();
									}
								}
							});
					builder.show();
				} else {
					if (currentUser.isAdminOrParent()) {
						AlertDialog dialog = AppUtils.createProfileOptionsDialog(context,
								selectedPosition.getDevice(), selectedPosition);
						if (dialog != null) {
							dialog.show();
						}
					} else {
						openProfile();
					}
				}
			}
			// Returning true consumes the click even for users who got no dialog.
			return true;
		}
	};

	/**
	 * The second parameter is the first visible item and the third the visible count, so the
	 * centre slot is first + count / 2; for example 860 + 21 / 2 = 870, which is 14:30.
	 */
	private AbsHListView.OnScrollListener timelineScrollListener = new AbsHListView.OnScrollListener() {

		@Override
		public void onScroll(AbsHListView view, int absListView, int count, int totalItemCount) {
			int thisPosition = absListView + (count / 2);
			if (lastTimelinePosition != thisPosition) {

				List<DeviceStatus> readings = readingsByMinute
						.get(thisPosition);

				// During a live session timeline scrolling does not move any marker, though the
				// position and debounce timer are still updated.
				if (readings != null && readings.size() > 0
						&& !isFirstReading) {
					for (DeviceStatus r : readings) {
						if (r.getDevice() != null && r.getTimestamp() != null
								&& r.getLatitude() != null
								&& r.getLongitude() != null) {
							// Outside single-device mode only the logged user's own readings are
							// handled. A reading from another device returns at once, leaving
							// lastTimelinePosition unchanged so the same slot is processed again
							// on the next scroll event.
							if (isSingleDevice
									|| r.getDevice()
											.getDeviceId()
											.equalsIgnoreCase(
													loggedUser.getDeviceId())) {
								// The selected device's reading is always drawn and becomes
								// selectedPosition, which onResumeRunnable and marker clicks use.
								if (r.getDevice()
										.getDeviceId()
										.equalsIgnoreCase(
												selectedDevice.getDeviceId())) {
									if (useNewMapApi) {
										placeMarkerWithInfo(r);
									} else {
										placeMarker(r);
									}
									selectedPosition = r;
								} else {
									// Other devices' readings are drawn only when they fall inside
									// the visible map region, so off-screen devices keep their
									// earlier positions.
									LatLng position = new LatLng(
											r.getLatitude(), r.getLongitude());
									LatLngBounds bounds = googleMap
											.getProjection().getVisibleRegion().latLngBounds;

									boolean containsLatitude = bounds.southwest.latitude <= position.latitude
											&& position.latitude <= bounds.northeast.latitude;
									// When the visible region crosses the 180° meridian, southwest
									// longitude is larger than northeast, and inside means east of
									// one edge or west of the other; for example sw = 170, ne =
									// -170 and a position at 175 counts as inside.
									boolean containsLongitude = bounds.southwest.longitude <= bounds.northeast.longitude ? bounds.southwest.longitude <= position.longitude
											&& position.longitude <= bounds.northeast.longitude
											: bounds.southwest.longitude <= position.longitude
													|| position.longitude <= bounds.northeast.longitude;

									if (containsLatitude && containsLongitude) {
										if (useNewMapApi) {
											placeMarkerWithInfo(r);
										} else {
											placeMarker(r);
										}
									}
								}
							} else {
								return;
							}
						}
					}
				}

				// timelineUpdatePending is raised here and cleared 30 s later by
				// updateTimelineRunnable.
				lastTimelinePosition = thisPosition;
				timelineUpdatePending = true;

				if (updateTimelineRunnable == null) {

					updateTimelineRunnable = new Runnable() {

						@Override
						public void run() {
							Logger.debug("threads", "updateTimelineRunnable");
							timelineUpdatePending = false;
						}
					};
				}

				// Removing the earlier post before posting again restarts the 30 s wait on each
				// new slot, so the flag clears 30 s after the last scroll.
				handler.removeCallbacks(updateTimelineRunnable);
				handler.postDelayed(updateTimelineRunnable, 30000); // 30
																	// Seconds
			}
		}
	};

	/**
	 * Fallback marker added by placeMarkerWithInfo when drawing fails with
	 * IllegalArgumentException; only one is kept and the earlier one is removed first.
	 */
	private Marker infoMarker = null;

	View.OnClickListener emptyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}

	};

	/**
	 * Handed to CheckinPoller and the devices list. what == 1 shows a check-in dialog for the
	 * device id in the data bundle; what == 2 sets checkinFlag and loads new readings.
	 */
	final Handler realTimeHandlerMessages = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			if (msg.what == 1) {
				Store manager = DeviceManager.getStore(context);
				Device d = manager.getByKey(data.getString("deviceId"));
				WhereIsMyFamilyFragment.buildCheckinDialog(d, context).show();
			} else if (msg.what == 2) {
				// checkinFlag is set before the task starts so that its onPostExecute schedules
				// the 6000 ms clear.
				checkinFlag = true;
				LoadNewReadingsTask newReadingsTask = new LoadNewReadingsTask();
				newReadingsTask.execute();
			}
		}
	};
	private SettingsStore preferences;

	/**
	 * Opens the date picker only if it is not already showing. During a live session the user must
	 * first confirm stopping, and the calendar opens only if a running session was stopped, since
	 * the confirm dialog runs the action only then.
	 */
	View.OnClickListener calendarClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (calendarDialog == null || !calendarDialog.isShowing()) {
				AnalyticsTracker.logEvent("clk",
						"mapSlider_calendarTab");
				if (realTimeRequested) {
					Runnable action = new Runnable() {

						@Override
						public void run() {

							realTimeRequested = false;
							stopRealTimeTracking();
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (realTimeIcon != null) {
										realTimeIcon.invalidate();
										realTimeIcon.clearAnimation();
										if (Build.VERSION.SDK_INT >= 14) {
											if (realTimeIcon != null) {
												realTimeIcon.animate().cancel();
											}
										}
										if (realTimeLabel != null) {
											realTimeLabel
													.setText(getString(R.string.toolbar_button_realtime));
										}
										realTimeIcon
												.setImageResource(R.drawable.icon_rt_realtime);
									}
									timelineView.setEnabled(true);
								}
							});
							showCalendarDialog();
						}
					};
					AlertDialog.Builder builder = createRealTimeDialogWithAction(
							context, action);
					builder.show();
				} else {
					showCalendarDialog();
				}
			}
		}
	};
	/**
	 * Closes the picker, moves selectedDate to midnight of the picked day and loads it 150 ms
	 * later on the main thread.
	 */
	private View.OnClickListener calendarDayClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			calendarDialog.dismiss();
			showLoadingBar();
			selectedDate.setTime(calendarView.getSelectedDate());
			selectedDate.set(Calendar.HOUR_OF_DAY, 0);
			selectedDate.set(Calendar.MINUTE, 0);
			selectedDate.set(Calendar.SECOND, 0);

			// The load is posted for 150 ms later, so the dialog's dismissal and the loading bar
			// are handled before loadReadings runs.
			final Handler newHandler = new Handler();
			newHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					Logger.debug("threads", "load day and device");
					loadReadings(false);
				}
			}, 150);
		}
	};
	/**
	 * Registered as the success callback while a server fetch runs. It closes the loading dialog
	 * and clears all three fetch callbacks, so a later registerReadingHandlers can install
	 * refreshRunnable again.
	 */
	private Runnable clearDayRunnable = new Runnable() {

		@Override
		public void run() {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			ZmApplication.setReadingsSuccessCallback(null);
			ZmApplication.setDayReadingsCallback(null);
			ZmApplication.setReadingsErrorCallback(null);
			isFetchingReadings = false;
		}
	};
	/**
	 * Registered as the day-readings callback while a server fetch runs. It marks the day in
	 * noDataDays, so an empty second pass shows a toast instead of fetching again, and then forces
	 * a full reload from the local table.
	 */
	private Runnable dayReadingsRunnable = new Runnable() {

		@Override
		public void run() {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			ZmApplication.setReadingsSuccessCallback(null);
			ZmApplication.setDayReadingsCallback(null);
			ZmApplication.setReadingsErrorCallback(null);
			// isDayLoading makes the next calendar opening build a new picker dialog instead of
			// reusing the old one.
			isDayLoading = true;
			noDataDays.put(selectedDate.getTimeInMillis(), true);
			isFetchingReadings = false;
			showLoadingBar();

			// loadReadings can throw IllegalStateException here; it is caught and ignored.
			try {
				loadReadings(true);
			} catch (IllegalStateException ex) {
				// just capture
			}
		}
	};
	/**
	 * Runs when the server fetch reports an error and also from the 20 000 ms timeout in
	 * loadReadingsForSelected. It leaves the day-readings callback registered.
	 */
	Runnable readingsErrorRunnable = new Runnable() {

		@Override
		public void run() {
			Logger.debug("threads", "readingsGetErrorHandler");
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}

			if (toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(context,
					context.getString(R.string.main_no_location),
					Toast.LENGTH_LONG);
			toast.show();
			// Both flags are cleared so the next calendar opening reuses the dialog and
			// registerReadingHandlers is no longer blocked.
			isDayLoading = false;
			isFetchingReadings = false;
			ZmApplication.setReadingsSuccessCallback(null);
			ZmApplication.setReadingsErrorCallback(null);
		}
	};
	private Runnable updateDevicesRunnable = new Runnable() {

		@Override
		public void run() {
			Logger.debug("threads", "updateDevicesListRunnable");
			((Main) activity).getFragmentFactory().getDevicesController()
					.refresh();
		}
	};

	/**
	 * Registered as the devices callback by both registerReadingHandlers and
	 * unregisterReadingHandlers; it refreshes the controller and the animated list.
	 */
	private Runnable refreshDevicesAndTimelineRunnable = new Runnable() {

		@Override
		public void run() {
			((Main) activity).getFragmentFactory().getDevicesController()
					.refresh();
			setupDevicesList();
		}
	};
	private Runnable refreshDevicesAndTimelineRunnable2 = new Runnable() {

		@Override
		public void run() {
			((Main) activity).getFragmentFactory().getDevicesController()
					.refresh();
			setupDevicesList();
		}
	};

	/**
	 * Starts a check-in only for the logged user's own device. CheckinPoller receives the success,
	 * failure and timeout actions and realTimeHandlerMessages for its messages.
	 */
	View.OnClickListener checkinClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (selectedDevice != null && selectedDevice.getDeviceId() != null
					&& selectedDevice.getDeviceId().equals(currentUser.getDeviceId())) {
				AnalyticsTracker.logEvent("clk",
						"mapSlider_ownCheckin_");

				Runnable successAction = new Runnable() {

					@Override
					public void run() {
						LocationManager locationManager = (LocationManager) ZmApplication.appContext
								.getSystemService(Context.LOCATION_SERVICE);
						// Success only shows the toast and switches to today when the GPS provider
						// is enabled; otherwise nothing visible happens.
						boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
						if (gpsStatus) {
							Logger.debug("threads", "toolsBarCheckin");
							Toast.makeText(
									ZmApplication.appContext,
									activity.getResources()
											.getString(
													R.string.toast_own_checkin_message),
									Toast.LENGTH_LONG).show();
							selectToday();
						}
					}
				};
				final Runnable failureAction = new Runnable() {

					@Override
					public void run() {
						Logger.debug("threads", "toolsBarCheckin");
						// Failure opens the system Wi-Fi settings screen.
						Intent openWifiSettings = new Intent(
								Settings.ACTION_WIFI_SETTINGS);
						context.startActivity(openWifiSettings);
					}
				};
				// Timeout shows a toast and then calls onPrimaryAction, which requires the
				// activity to implement InviteCallback.
				final Runnable timeoutAction = new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								ZmApplication.appContext,
								activity.getResources().getString(
										R.string.own_checkin_timeout),
								Toast.LENGTH_LONG).show();
						((InviteCallback) activity).onPrimaryAction();
					}
				};

				CheckinPoller.startCheckin(selectedDevice, successAction,
						failureAction, timeoutAction, realTimeHandlerMessages,
						context);
			}

		}
	};
	/**
	 * Switches between normal and hybrid maps and stores the new mode in the preference
	 * uiMainMapMode. It returns without doing anything until preferences, resources and the map
	 * are all available.
	 */
	private View.OnClickListener mapTypeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Resources resources = getResources();

			if (preferences == null || resources == null || googleMap == null) {
				return;
			}

			// Index 0 of mapTypes_values is stored when switching to normal and index 1 when
			// switching to hybrid. isSatelliteMode compares the stored value with the literal
			// "satellite".
			String[] mapTypeArray = resources
					.getStringArray(R.array.mapTypes_values);
			String newMapType = null;

			if (isSatelliteMode()) {
				newMapType = mapTypeArray[0];
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			} else {
				newMapType = mapTypeArray[1];
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}

			preferences.setValue("uiMainMapMode",
					newMapType);
			updateMapTypeIcon();
		}
	};

	/**
	 * Wires up data access, builds the timeline view and reads the account creation time.
	 * updateSelectedDevice runs before the isSingleDevice branch because it sets that flag.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.map_slider, container, false);
		databaseHelper = new TableStore(getActivity());

		layoutInflater = inflater;

		context = getActivity();
		activity = getActivity();

		deviceManager = DeviceManager.getStore(context);

		layoutInflater = inflater;

		settings = new DeviceAccountStatus(context);

		app = (ZmApplication) getActivity().getApplication();

		preferences = ZmApplication.getPreferences();

		// Readings
		readingStore = ReadingServiceFactory.create(context);

		// Time
		timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

		// Maps SDK 18 and later to placeMarkerWithInfo; the catch sets the plain marker path
		// instead.
		try {
			int androidVersionCode = Build.VERSION.SDK_INT;
			useNewMapApi = androidVersionCode >= 18;
		} catch (Exception e) {
			Logger.error(getClass().getName(),
					"Problably the version code is string.");
			useNewMapApi = false;
		}

		updateSelectedDevice();

		// Overwrites the default 100 with 45 dp converted to pixels for this screen.
		pixelOffset = AppUtils.dpToPx(45, context);

		timelineContainer = (LinearLayout) rootView
				.findViewById(R.id.llLoadMapSlider);
		progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoadProfile);
		progressBar.getIndeterminateDrawable().setColorFilter(
				ContextCompat.getColor(context, R.color.base_color_primary), PorterDuff.Mode.SRC_IN);

		mapTypeButton = (ImageView) rootView.findViewById(R.id.changeMapDisplay);
		mapTypeButton.setOnClickListener(mapTypeClickListener);
		updateMapTypeIcon();

		showLoadingBar();

		// selectedDate starts at today's midnight with hour, minute and second set to zero; its
		// millisecond field keeps the current value.
		selectedDate = Calendar.getInstance();
		selectedDate.set(Calendar.HOUR_OF_DAY, 0);
		selectedDate.set(Calendar.MINUTE, 0);
		selectedDate.set(Calendar.SECOND, 0);

		currentUser = DeviceManager.getStore(context).getDevice();
		String pingDate = preferences
				.getValue("accountCTime");

		// accountCTime must hold a whole number of seconds; Integer.valueOf throws
		// NumberFormatException for null or non-numeric text.
		long ctime = AppUtils.secondsToMillis(Integer.valueOf(pingDate));
		accountCreatedDate = Calendar.getInstance();
		accountCreatedDate.setTimeInMillis(ctime);

		// Timeline view
		timelineView = new HListView(context);
		// A single HListView with a transparent divider and selector and no fading edge;
		// LoadReadingsTask adds it to timelineWrapper once.
		timelineView.setBackgroundColor(0);

		timelineView.setDivider(ContextCompat.getDrawable(timelineView.getContext(), android.R.color.transparent));
		timelineView.setSelector(android.R.color.transparent);
		timelineView.setClickable(false);
		timelineView.setFadingEdgeLength(0);
		// The scroll listener is what moves markers as the timeline is dragged.
		timelineView.setOnScrollListener(timelineScrollListener);

		screenElements = (LinearLayout) rootView
				.findViewById(R.id.llScreenElements);
		calendarPickerButton = (LinearLayout) rootView
				.findViewById(R.id.llOpenCalendarPicker);
		collapseIcon = (ImageView) rootView.findViewById(R.id.ivCollapse);
		timelineWrapper = (LinearLayout) rootView
				.findViewById(R.id.llHsTimelineWrapper);
        collapseIcon.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary));
		calendarPickerButton.setOnClickListener(calendarClickListener);

		updateDateLabel();
		// In single-device mode the devices list is built now. Otherwise the slider elements,
		// including the list container, are hidden.
		if (isSingleDevice) {
			realTimeIntervalMillis = 30 * 1000;
			setupDevicesList();
		} else {
			realTimeIntervalMillis = 60 * 1000;
			screenElements.setVisibility(View.GONE);
		}

		// Location sharing callback
		ZmApplication.registerLocationSharingCallback(locationSharingRunnable);

		return rootView;
	}

	/**
	 * Looks up the screen title in ScreenNames.screenNames by class name; it returns null when no
	 * entry exists.
	 */
	@Override
	public String getScreenName() {
		String fragmentTitle = ScreenNames.screenNames.get(MapSliderOptimized.class.getName());
		return fragmentTitle;
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.startSession(getActivity());
		AnalyticsTracker.logEvent("open", "mapSlider_actSelf");
	}

	/**
	 * Static accessors for the action the stop dialog runs after a running session is stopped.
	 */
	public static Runnable getPendingAction() {
		return pendingAction;
	}

	public static void setPendingAction(Runnable action) {
		pendingAction = action;
	}

	/**
	 * True only when the stored map mode equals "satellite"; a missing preference counts as
	 * normal.
	 */
	private boolean isSatelliteMode() {
		String mapType = preferences.getValue("uiMainMapMode");
		return mapType != null && mapType.equals("satellite");
	}

	/**
	 * Shows the icon for the other mode: the map icon while in satellite mode and the terrain icon
	 * otherwise, each on its own translucent background.
	 */
	private void updateMapTypeIcon() {
		if (preferences == null || mapTypeButton == null) {
			return;
		}

		if (isSatelliteMode()) {
			mapTypeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_map_black_24dp));
			mapTypeButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white_dark_translucent));

		} else {
			mapTypeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_terrain_white_24dp));
			mapTypeButton.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_dark_translucent));
		}
	}

	/**
	 * Closes the waiting dialog, drops keep-screen-on and stops the session through
	 * RealTimeRunnable. The state reset and reload run only when timelineView exists.
	 */
	public void stopRealTimeTracking() {
		if (realTimeDialog != null && realTimeDialog.isShowing()) {
			realTimeDialog.dismiss();
		}
		activity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The three static RealTimeRunnable calls run in this order: pause, end, stop.
		RealTimeRunnable.pauseRealTime();
		RealTimeRunnable.endRealTime();
		RealTimeRunnable.stopRealTime();
		if (timelineView != null) {
			timelineView.setEnabled(true);
			isFirstReading = false;
			realTimeRequested = false;
			pendingAction = null;
			// Admin or parent users stay here: the list of the fragment that started the session
			// is refreshed and the day fully reloaded. Other users are sent to
			// MapTimelineFragment.
			if (currentUser.isAdminOrParent()) {
				if (realTimeFragment != null) {
					realTimeFragment.devicesList.refreshDevices();
				}
				loadReadings(true);
			} else {
				((Main) activity).showFragment(new MapTimelineFragment(),
						false);
			}
		}

	}

	/**
	 * Convenience overload with no cancel action.
	 */
	public static AlertDialog.Builder createRealTimeDialogWithAction(
			final Context context, final Runnable onConfirm) {
		return createRealTimeConfirmDialog(context, onConfirm, null);
	}

	/**
	 * Builds the stop-confirmation dialog with neither confirm nor cancel action.
	 */
	public static AlertDialog.Builder createRealTimeDialog(final Context context) {
		return createRealTimeDialogWithAction(context, null);
	}

	/**
	 * Static builder for "stop real time?" dialogs. Because it is static, it relies on the static
	 * timelineView and realTimeFragment, and it casts the given context to Main for navigation.
	 */
	public static AlertDialog.Builder createRealTimeConfirmDialog(
			final Context context, final Runnable onConfirm,
			final Runnable onCancel) {
		String s = context.getString(R.string.realtime_dialog_message);

		AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
		builder2.setMessage(s);
		builder2.setCancelable(true);
		builder2.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AnalyticsTracker.logEvent(
								"cancel", "mapSlider_realTimeBtn_");
						RealTimeRunnable session = RealTimeRunnable
								.getInstance();
						// realTimeRequested is cleared whatever the session state, so
						// realTimeHandler drops any further readings.
						realTimeRequested = false;
						// onConfirm and the pending action run only when a session is running.
						// Otherwise only the refresh or navigation below happens.
						if (session != null
								&& RealTimeRunnable.isRunning()) {
							RealTimeRunnable.endRealTime();
							RealTimeRunnable.pauseRealTime();
							RealTimeRunnable.stopRealTime();
							// The fallback path leaves timelineView disabled and
							// realTimeFragment.isFirstReading unchanged, because it returns before
							// those lines.
							if (timelineFallback) {
								((Main) context).showFragment(
										new MapTimelineFragment(), false);
								timelineFallback = false;
								return;
							} else {
								if (onConfirm != null) {
									onConfirm.run();
								}
								if (getPendingAction() != null) {
									getPendingAction().run();
									setPendingAction(null);
								}
							}
						}
						// Admin or parent users refresh the session fragment's list; other users
						// go to MapTimelineFragment, as in stopRealTimeTracking.
						if (DeviceManager.getStore(context)
								.getDevice().isAdminOrParent()) {
							if (realTimeFragment != null) {
								realTimeFragment.devicesList
										.refreshDevices();
							}
						} else {
							((Main) context).showFragment(
									new MapTimelineFragment(), false);
						}
						timelineView.setEnabled(true);
						dialog.dismiss();
						// Requires realTimeFragment to be set, as
						// beginRealTimeRequest does.
						realTimeFragment.isFirstReading = false;
					}
				});
		builder2.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining drops any pending action without running it and then runs the
						// optional cancel action.
						setPendingAction(null);
						dialog.dismiss();
						if (onCancel != null) {
							onCancel.run();
						}
					}
				});
		
		return builder2;
	}

	/**
	 * Shows a modal explaining that location history cannot be checked, with an OK button that
	 * only closes it.
	 */
	public void showLocationHistoryError() {

		AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
		builder2.setMessage(context
				.getString(R.string.dev_cannot_check_loc_hist));
		builder2.setPositiveButton(context.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder2.create().show();
	}

	/**
	 * Writes the upper-cased short month name and the day from AppUtils.formatTwoDigits to the
	 * date label. It also records the day in selectedDay, which loadReadings compares.
	 */
	private void updateDateLabel() {
		TextView dateLabel = (TextView) rootView
				.findViewById(R.id.tvDatePicker);

		int day = selectedDate.get(Calendar.DAY_OF_MONTH);
		String dayStr = AppUtils.formatTwoDigits(day);

		String text = String.valueOf(selectedDate.getDisplayName(Calendar.MONTH,
				Calendar.SHORT, Locale.getDefault())).toUpperCase(
				Locale.getDefault())
				+ " " + dayStr;
		dateLabel.setText(text);
		selectedDay = day;
	}

	/**
	 * Does nothing when the current selectedDevice has no id, and needs selectedDevice to be
	 * non-null. Choosing the same device without fullRedraw also returns early.
	 */
	public void selectDevice(Device device, boolean fullRedraw) {
		// The check reads the current selection, not the device passed in.
		if (selectedDevice.getDeviceId() != null) {
			if (!fullRedraw
					&& device.getDeviceId().equalsIgnoreCase(selectedDevice.getDeviceId())) {
				return;
			}

			showLoadingBar();
			devicesList.highlightDevice(device);
			((Main) context).setSelectedDevice(device);
			((Main) activity).setSelectedReading(null);
			selectedReading = null;

			selectedDevice = device;
			loadReadings(fullRedraw);
		}
	}

	/**
	 * The loading bar is the timelineContainer layout; hiding only changes it while it is visible.
	 */
	public void hideLoadingBar() {
		if (timelineContainer != null && timelineContainer.getVisibility() == View.VISIBLE) {
			timelineContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the timelineContainer bar; it does nothing before onCreateView has found the view.
	 */
	public void showLoadingBar() {
		if (timelineContainer != null) {
			timelineContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reuses the calendar dialog unless a finished day load requires it to be rebuilt.
	 */
	private void showCalendarDialog() {
		// isDayLoading is raised only by dayReadingsRunnable, so a server day fetch is what forces
		// a fresh picker.
		if (calendarDialog != null && !isDayLoading) {
			calendarDialog.show();
		} else {
			calendarView = (ZmMapSliderCalendarView) layoutInflater.inflate(
					R.layout.zm_map_slider_calendar, null);
			calendarView.setSelectedDate(selectedDate.getTime());
			calendarView.setOnDateClickListener(calendarDayClickListener);
			calendarView.loadCalendar();

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(calendarView);
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			calendarDialog = builder.create();
			calendarDialog.setCanceledOnTouchOutside(true);
			calendarDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					hideLoadingBar();
				}
			});
			calendarDialog.show();
			// The rebuilt dialog is reused on later openings until another server day fetch raises
			// the flag again.
			isDayLoading = false;
		}
	}

	/**
	 * Chooses what to show for the selected device: the reading picked elsewhere, else the day's
	 * last reading for today or its first for past days. With no reading it either reports an
	 * empty day or fetches it from the server.
	 */
	final void loadReadingsForSelected() {
		Reading r = null;

		ReadingServiceFactory.create(context);

		// selectedReading comes from Main or an earlier selection and takes priority over the day
		// maps.
		if (selectedReading == null) {

			if (isToday()) {
				r = readingsByDeviceToday.get(selectedDevice.getDeviceId());
				if (r != null) {
					((ReadingBase) r).setDeviceId(selectedDevice.getDeviceId());
				}
			} else {
				r = readingsByDevice.get(selectedDevice.getDeviceId());
				if (r != null) {
					((ReadingBase) r).setDeviceId(selectedDevice.getDeviceId());
				}
			}
		} else {
			r = selectedReading;
		}

		// An empty result triggers a server fetch only the first time for a day; once noDataDays
		// marks the day, the toast is shown instead.
		if (r == null) {
			if (noDataDays != null && noDataDays.size() >= 0
					&& noDataDays.containsKey(selectedDate.getTimeInMillis())
					&& noDataDays.get(selectedDate.getTimeInMillis()).booleanValue()) {
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(context,
						context.getString(R.string.main_no_location),
						Toast.LENGTH_LONG);
				toast.show();
				hideLoadingBar();
			} else {
				// isFetchingReadings stays true until the fetch's day, success or error callback
				// clears it. Until then registerReadingHandlers leaves these three callbacks in
				// place.
				isFetchingReadings = true;
				if (loadingDialog == null) {
					View root = activity.getLayoutInflater().inflate(
							R.layout.progress_dialog_with_text, null);
					((ProgressBar) root.findViewById(R.id.pbDialogProgress))
							.getIndeterminateDrawable().setColorFilter(
									ContextCompat.getColor(context, R.color.base_color_primary),
									PorterDuff.Mode.SRC_IN);
					((TextView) root.findViewById(R.id.tvDialogMessage))
							.setText(context.getString(R.string.getting_data_from_server));
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setView(root);
					loadingDialog = builder.create();
					loadingDialog.setCancelable(false);
					loadingDialog.setCanceledOnTouchOutside(false);
				}
				ZmApplication.setReadingsSuccessCallback(clearDayRunnable);
				ZmApplication.setDayReadingsCallback(dayReadingsRunnable);
				ZmApplication.setReadingsErrorCallback(readingsErrorRunnable);

				// Ask the server for the readings of the selected day
				Thread syncThread = new Thread(new Runnable() {

					@Override
					public void run() {
						Logger.debug("threads", "checkServerReadings");
						// Looper.prepare gives this worker thread a Looper for syncReadings to
						// use; loop() is not called here.
						Looper.prepare();
						// Calendar.MONTH is zero-based, hence the + 1, so March is sent as 3.
						readingStore.syncReadings(selectedDate.get(Calendar.YEAR),
								selectedDate.get(Calendar.MONTH) + 1,
								selectedDate.get(Calendar.DAY_OF_MONTH), true);
					}
				});
				// The thread name is the class name plus a suffix, which makes this worker easy to
				// find in thread dumps.
				syncThread.setName(getClass().getName() + "-SyncReadingsAnotherDay");
				syncThread.start();

				// Runs the error path 20 000 ms after the request is made, unless the fetch has
				// ended by then. It dismisses the loading dialog and clears the success and error
				// callbacks.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (isFetchingReadings) readingsErrorRunnable.run();
					}
				}, 20000);

				if (loadingDialog != null) {
					loadingDialog.show();
				}
				hideLoadingBar();
			}
		} else { // Load this device
			// A reading exists: the timeline is scrolled to its minute 500 ms later, and its
			// marker is placed 100 ms after that.
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(AppUtils.secondsToMillis(r.getTimestamp()));

			final DeviceStatus location = new DeviceStatus(r, context);

			final int hour = time.get(Calendar.HOUR_OF_DAY);
			final int minute = time.get(Calendar.MINUTE);

			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (timelineView != null) {
						// Readings on a 10-minute mark (:00, :10 … :50) use the left spacing, all
						// others the right spacing. The position passed is the minute index, e.g. 14:30
						// gives 870.
						int span = ReadingListAdapter.rightSpaceWidth;
						
						if (minute == 10 || minute == 20 || minute == 30
								|| minute == 40 || minute == 50 || minute == 0) {
							span = ReadingListAdapter.leftSpaceWidth;
						}
						// A zero span from the adapter leaves the timeline where it is.
						if (span > 0) {
							timelineView.setSelectionFromLeft(hour * 60 + minute, span);
						}
					}
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							Logger.debug("threads",
									"setLastOrFirstPositionDayFromDeviceSelectedOnTimeline");
							// During a live session the timeline still scrolls, but the marker
							// stays under real-time control.
							if (!isFirstReading) {
								if (useNewMapApi) {
									placeMarkerWithInfo(location);
								} else {
									placeMarker(location);
								}
								selectedPosition = location;
							}

							hideLoadingBar();
						}
					}, 100);
				}
			}, 500);
		}
	}

	private boolean isToday() {
		boolean today = false;
		int startSeconds = this.dayStartSeconds;
		Calendar todayCalendar = Calendar.getInstance();
		todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
		todayCalendar.set(Calendar.MINUTE, 0);
		todayCalendar.set(Calendar.SECOND, 0);
		int todaySeconds = AppUtils
				.millisToSeconds(todayCalendar.getTimeInMillis());
		// dayStartSeconds is compared with AppUtils.millisToSeconds of today's midnight. Any later
		// start, including a future date, counts as today.
		today = startSeconds >= todaySeconds;
		return today;
	}

	/**
	 * Runs on an AsyncTask background thread. It returns true when at least one minute group was
	 * found and false when the table gave no rows for the range or the database is closed.
	 */
	public final boolean queryReadings(final int startSeconds,
			int endSeconds, boolean clearList) {
		boolean resultQuery = false;
		// The maps are created on first use; clearList empties them for a full day load, while
		// incremental loads keep the existing first and last readings.
		if (readingsByDevice == null) {
			readingsByDevice = new HashMap<String, Reading>();
		}

		if (readingsByDeviceToday == null) {
			readingsByDeviceToday = new HashMap<String, Reading>();
		}

		if (readingsByDevice != null && clearList) {
			readingsByDevice.clear();
		}

		if (readingsByDeviceToday != null && clearList) {
			readingsByDeviceToday.clear();
		}

		// devicesById gains every known device before the rows are parsed, so each DeviceStatus
		// gets its Device object.
		List<Device> devices = DeviceManager.getStore(context).getAll();

		for (Device d : devices) {
			devicesById.put(d.getDeviceId(), d);
		}

		// When the database is not open, nothing is queried, readingsByMinute is left untouched
		// and false is returned.
		SQLiteDatabase database = databaseHelper.getDatabase();
		if (database.isOpen()) {
			// Groups the visible readings of the range by hour and minute. GROUP_CONCAT builds one
			// JSON object per minute keyed by device id, with the timestamp and stored JSON for
			// each device, and the bounds are the integer seconds passed in.
			final String query = "SELECT r._hour as _id, "
					+ " r._minute as minute, "
					+ " r._timestamp, "
					+ "('{' || GROUP_CONCAT(DISTINCT '\"' || r._deviceId || '\": {\"timestamp\":' || r._timestamp || ', \"json\":' || r._jsonData || ' } ') || '} ') as readings "
					+ "FROM readings r "
					+ "WHERE r._visibility=1 "
					+ "AND r._timestamp between "
					+ startSeconds
					+ " AND "
					+ endSeconds
					+ " "
					+ "GROUP BY r._hour, r._minute;";

			Cursor c = database.rawQuery(query, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						int hour = c.getInt(c.getColumnIndex("_id"));
						int minute = c.getInt(c.getColumnIndex("minute"));
						String readingsJSON = c.getString(c
								.getColumnIndex("readings"));

						List<DeviceStatus> readings = new ArrayList<DeviceStatus>();
						try {
							JSONObject readingsObj = new JSONObject(readingsJSON);
							Iterator<String> keys = readingsObj.keys();
							while (keys.hasNext()) {
								String deviceId = keys.next();
								JSONObject tempReading = readingsObj.getJSONObject(deviceId);
								int timestamp = tempReading.getInt("timestamp");
								JSONObject jsonData = tempReading.getJSONObject("json");
								Reading obj = new Reading();
								((ReadingBase) obj).setData(jsonData);
								((ReadingBase) obj).setTimestamp(timestamp);
								
								/**
								 * Colocar no hash de reading somente a primeira localização de cada focante do dia. 
								 * */
								
								if (!readingsByDevice.containsKey(deviceId)) {
									// Only the first entry seen per device is kept here, so an
									// incremental load never replaces a past day's first reading.
									readingsByDevice.put(deviceId, obj);
								}
								
								/**
								 * Colocar no hash de reading a última localização de cada focante do dia. 
								 * */
								readingsByDeviceToday.put(deviceId, obj);
								// readingsByDeviceToday is overwritten on each row, so it ends
								// with the last reading seen for each device.
								DeviceStatus realReading = new DeviceStatus(obj,
										devicesById.get(deviceId));
								readings.add(realReading);
							}
						} catch (JSONException e) {
							// On a parse error the minute is still stored with the readings parsed
							// before the failure.
							Logger.error(getClass().getName(),
									"MapSliderOptmized - queryReadings() - Error loading readingsJSON "
											+ e.getMessage());
						}

						resultQuery = true;
						// Each minute slot is replaced whole; for example a row with hour 14 and
						// minute 30 goes to slot 870.
						readingsByMinute.put(hour * 60 + minute, readings);
					} while (c.moveToNext());
				} else {
					resultQuery = false;
				}

				if (c != null) {
					c.close();
				}
			} else {
				resultQuery = false;
			}
		}
		return resultQuery;
	}

	/**
	 * Request code 199 refreshes Main's devices controller, and errors there are only logged;
	 * other request codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 199:
			try {
				((Main) activity).getFragmentFactory().getDevicesController().refresh();
			} catch (Exception e) {
				Logger.error(getClass().getName(), "onActi-vityResult - Error Loading panic contacts");
			}
			break;
		}
	}

	/**
	 * Sets checkinFlag, so the 6000 ms clear is scheduled. selectToday posts a full reload after
	 * 150 ms, while refreshRunnable may start an incremental load at once if its conditions hold.
	 */
	public void resetToToday() {

		selectToday();
		checkinFlag = true;
		showLoadingBar();
		refreshRunnable.run();
	}

	/**
	 * Leaving the screen ends any live session before the analytics session closes.
	 */
	@Override
	public void onStop() {
		if (realTimeRequested) {
			stopRealTimeTracking();
		}
		AnalyticsTracker.endSession();
		super.onStop();
	}

	/**
	 * Becoming hidden stops a live session, unregisters the reading callbacks and clears the
	 * selected reading. Becoming visible refreshes navigation, redraws markers, re-syncs the
	 * selection with Main and reloads.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		// Flag value 11 is passed to setFlagsUnused each time the fragment is shown or resumed.
		if (!hidden) {
			app.setFlagsUnused(11);
			((Main) activity).getFragmentFactory().getDevicesController()
					.refresh();
			((Main) activity).refreshNavigation();
		}
		
		if (realTimeRequested && hidden) {
			stopRealTimeTracking();
		}
		
		if (!hidden) {
			redrawMarkers();
			if (useNewMapApi) {
				placeMarkerWithInfo(selectedPosition);
			} else {
				placeMarker(selectedPosition);
			}
			selectDevice(selectedDevice, false);
			if (devicesList != null) {
				devicesList.highlightDevice(((Main) activity).getSelectedDevice());				
			}
			ZmApplication.registerOnResumeCallback(onResumeRunnable);
			handleRealTimeIntent();
		}
		
		// Clearing the selection in Main too means the next showing starts from the day's first or
		// last reading.
		if (hidden) {
			unregisterReadingHandlers();
			isLoadingNewReadings = false;
			selectedReading = null;
			((Main) activity).setSelectedReading(null);
		} else {
			selectDevice(selectedDevice, false);
			registerReadingHandlers();
			refreshRunnable.run();
			// Takes the device and reading currently held by Main, which may have changed while
			// this fragment was hidden.
			updateSelectedDevice();
			if (selectedDevice != null) {
				selectDevice(selectedDevice, false);
			}
			// Moves selectedDate to the selected reading's day before reloading, so the timeline
			// opens on that day.
			if (selectedReading != null) {
				applyReadingDate(selectedReading, selectedDate);
				loadReadings(false);
			}
			setupDevicesList();
		}
	}
	
	/**
	 * Copies the selection from Main and recomputes isSingleDevice. Main must hold a device
	 * whenever one was already selected here, because its id is read.
	 */
	private void updateSelectedDevice() {
		Device device = ((Main) activity).getSelectedDevice();
		// changed is false on the first call, when selectedDevice is still null, so no reload
		// happens from onCreateView.
		boolean changed = selectedDevice != null
				&& !device.getDeviceId().equalsIgnoreCase(selectedDevice.getDeviceId());
		selectedDevice = device;
		selectedReading = ((Main) activity).getSelectedReading();

		loggedUser = deviceManager.getDevice();
		// Only in single-device mode does a device change force a full redraw.
		isSingleDevice = settings.isAccountAdmin();
		if (isSingleDevice) {
			if (selectedDevice != null) {
				if (changed) {
					selectDevice(selectedDevice, true);
				}
			}
		}
	}

	/**
	 * Points ZmApplication's readings and success callbacks at refreshRunnable. It returns early
	 * until onCreateView has run.
	 */
	public void registerReadingHandlers() {
		if (activity == null || app == null) {
			return;
		}
		// While a server fetch is running, its success, error and day callbacks must stay
		// installed, so nothing is replaced.
		if (isFetchingReadings) {
			return;
		}
		
		// Readings
		ZmApplication.setReadingsCallback(refreshRunnable);
		ZmApplication.setReadingsSuccessCallback(refreshRunnable);
		
		// Devices
		ZmApplication.registerDevicesCallback(refreshDevicesAndTimelineRunnable);
	}

	/**
	 * Clears the readings and success callbacks. The devices callback is registered again rather
	 * than removed, so device updates still reach this fragment while it is paused or hidden.
	 */
	private void unregisterReadingHandlers() {
		if (activity == null || app == null) {
			return;
		}
		
		Logger.debug(getClass().getName(), "unRegisterReadingHandlers() entrou");
		
		// Readings
		ZmApplication.setReadingsCallback(null);
		ZmApplication.setReadingsSuccessCallback(null);
		
		// Devices
		ZmApplication.registerDevicesCallback(refreshDevicesAndTimelineRunnable);
	}

	/**
	 * Puts a new MapFragment into the map container. executePendingTransactions attaches it at
	 * once, so the delayed code in onResume can ask it for the map.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager childFragmentManager = getChildFragmentManager();
		mapFragment = new MapFragment();
		childFragmentManager
				.beginTransaction()
				.replace(R.id.llMapWrapperFragment,
						mapFragment).commit();
		childFragmentManager
				.executePendingTransactions();
	}
	
	/**
	 * Refreshes navigation, registers the reading callbacks and, 1500 ms later, sets up the map,
	 * the cursor loader and a full day load.
	 */
	@Override
	public void onResume() {		
		super.onResume();
		
		// Only a visible fragment refreshes navigation, matching what onHiddenChanged does when
		// shown.
		if (isVisible()) {
			app.setFlagsUnused(11);
			((Main) activity).getFragmentFactory().getDevicesController().refresh();
			((Main) activity).refreshNavigation();
		}
		
		if (devicesList != null) {
			devicesList.highlightDevice(((Main) activity).getSelectedDevice());
		}
		
		registerReadingHandlers();
		
		if (selectedReading != null) {
			applyReadingDate(selectedReading, selectedDate);
		}
		
		ZmApplication.registerOnResumeCallback(onResumeRunnable);
		
		// The map is fetched 1500 ms after resume. Any NullPointerException, for example a map
		// that is not ready yet, reposts the same runnable for another 1500 ms, with no limit on
		// retries.
		final Handler handler = new Handler();
		final Runnable runnableOnResume = new Runnable() {
			
			@Override
			public void run() {
				try {
					googleMap = mapFragment.getMap();
					googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(context));
					
					int vertical = AppUtils.dpToPx(75, context);
					// 75 dp of top padding keeps markers and the camera centre clear of the
					// overlay at the top of the map.
					googleMap.setPadding(0, vertical, 0, 0);				
					googleMap.setOnMarkerClickListener(markerClickListener);
					googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
						
						@Override
						public void onCameraChange(CameraPosition position) {
							// Zoom changes are remembered only after a full load has set
							// loadedDay, so camera moves during the first load do not overwrite
							// the saved zoom.
							if (loadedDay != 0) {
								mapZoom = position.zoom;
							}	
						}
					});
					
					redrawMarkers();
					
					try {
						// Loader id 3 is matched in onCreateLoader; the finish and reset callbacks
						// do nothing with the cursor.
						getLoaderManager().initLoader(3, null, cursorCallbacks);
					} catch (IllegalStateException e) {
						Logger.error(getClass().getName(), "Error - getLoaderManager() - onLoadFinished.");
					}
					
					loadReadings(true);
				} catch (NullPointerException e) {
					Logger.error(getClass().getName(), "onResume() - runnableOnResume - NullPointerException - Error to resume this fragment.");
					handler.postDelayed(this, 1500);
				}								
			}
		};
		handler.postDelayed(runnableOnResume, 1500);
		
		handleRealTimeIntent();
		
		// Location sharing callback
		ZmApplication.registerLocationSharingCallback(locationSharingRunnable);
	}

	/**
	 * Reacts to the activity intent extras. Each extra is removed after it is read, so resuming
	 * again does not repeat the action.
	 */
	private void handleRealTimeIntent() {
		Bundle extras = activity.getIntent().getExtras();
		if (extras != null) {
			// Real time starts 1000 ms after the extra is seen, going through the same prompt as a
			// manual request.
			if (extras.getBoolean("requestedRealTime", false)) {
				activity.getIntent().removeExtra("requestedRealTime");

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						startRealTime();
					}
				}, 1000);
			}
			// A check-in request extra is only removed here, with no check-in started.
			if (extras.getBoolean("requestedCheckIn",false)){
				activity.getIntent().removeExtra("requestedCheckIn");
			}
		}
	}

	/**
	 * Pausing stops refreshRunnable from being called through ZmApplication until the next resume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(getClass().getName(), "onPause() entrou!");
		unregisterReadingHandlers();
	}

	/**
	 * Copies the year, month and day of the reading's cTime, given in seconds, into target and
	 * leaves its time of day as it was.
	 */
	private static void applyReadingDate(Reading r, Calendar target) {
		long readingTime = ApiUtils.secondsToMillis(r.getCTime());
		Date d = new Date(readingTime);
		Calendar result = Calendar.getInstance();
		result.setTime(d);

		try {
			// Errors while setting the fields are printed and leave target partly updated.
			target.set(Calendar.YEAR, result.get(Calendar.YEAR));
			target.set(Calendar.MONTH, result.get(Calendar.MONTH));
			target.set(Calendar.DAY_OF_MONTH, result.get(Calendar.DAY_OF_MONTH));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadReadings(boolean fullRedraw) {
		int newDay = selectedDate.get(Calendar.DAY_OF_MONTH);

		// Compares DAY_OF_MONTH against selectedDay, which updateDateLabel sets, and the day's start
		// against the loaded one, so the same day number of another month reloads too. When the
		// day is unchanged and not forced, only new readings are loaded into the existing adapter.
		if (selectedDay != newDay || dayStartSeconds != (int) (selectedDate.getTimeInMillis() / 1000) || fullRedraw) {
			// The day runs from selectedDate (midnight) up to the last second before the next
			// local midnight, so days with 23 or 25 hours are covered exactly.
			dayStartSeconds = (int) (selectedDate.getTimeInMillis() / 1000);
			dayEndSeconds = AppUtils.lastSecondOfDay(selectedDate);

			LoadReadingsTask readings = new LoadReadingsTask(dayStartSeconds, dayEndSeconds);
			readings.execute();
		} else if (timelineAdapter != null) {
			// Tells the adapter which device to highlight, so the existing timeline follows the
			// new selection without being rebuilt.
			timelineAdapter.setDeviceId(selectedDevice.getDeviceId());
			LoadNewReadingsTask readings = new LoadNewReadingsTask();
			readings.execute();
		}

		// Runs on both paths, so selectedDay always matches the date now shown.
		updateDateLabel();
	}

	/**
	 * Incremental load: queries from loadedDay to dayEndSeconds without clearing the maps, then
	 * lets the timeline redraw and reselects. The range is fixed when the task object is built,
	 * not when it runs.
	 */
	public final class LoadNewReadingsTask extends AsyncTask<String, Void, Object> {

		private int startDay;
		private int endDay;
		/**
		 * If no full load has finished yet, loadedDay is 0, so the range starts at the epoch and
		 * reaches the current dayEndSeconds.
		 */
		public LoadNewReadingsTask() {
			startDay = loadedDay;
			endDay = dayEndSeconds;
		}

		@Override
		protected Object doInBackground(String[] params) {
			return queryReadings(startDay, endDay, false);
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				isLoadingNewReadings = false;
				// checkinFlag is cleared 6000 ms after the load that followed a check-in.
				if (checkinFlag) {
					Runnable ownCheckingRunnable = new Runnable() {
						public void run() {
							Logger.debug("threads", "updateCheckinFlag");
							checkinFlag = false;
						}
					};
					handler.postDelayed(ownCheckingRunnable, 6000);
				}
				// notifyDataSetChanged is enough because the adapter reads readingsByMinute
				// directly.
				if (timelineAdapter != null) {						
					timelineAdapter.notifyDataSetChanged();
				}
				loadReadingsForSelected();
			} catch (Exception e) {
				Logger.error(getClass().getName(), "LoadNewReadingsTask - onPostExecute() - Error");
			}		
		}

		@Override
		protected void onPreExecute() {
			isLoadingNewReadings = true;
		}
	}

	/**
	 * Full day load: empties every minute slot, queries the whole day with clearList true, then
	 * builds a fresh adapter and reselects.
	 */
	public final class LoadReadingsTask extends AsyncTask<String, Void, Object> {

		private int startSec;
		private int endSec;

		public LoadReadingsTask(int startSec, int endSec) {
			this.startSec = startSec;
			this.endSec = endSec;
		}

		@Override
		protected Object doInBackground(String[] params) {
			queryReadings(startSec, endSec, true);
			return true;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				// Set up timeline
				timelineAdapter = new ReadingListAdapter(context, readingsByMinute, selectedDevice.getDeviceId());
				// A new adapter is set on each full load, and the single timeline view is added to
				// the wrapper only while the wrapper is empty.
				timelineView.setAdapter(timelineAdapter);
				if (timelineWrapper.getChildCount() <= 0) {
					timelineWrapper.addView(timelineView);
				}

				loadReadingsForSelected();
				registerReadingHandlers();
				setupDevicesList();
			} catch (Exception e) {
				Logger.error(getClass().getName(), "LoadReadingsTask - onPostExecute() - Error");
			}

			// Set even when the post-processing fails, so later incremental loads start from this
			// moment.
			loadedDay = AppUtils.millisToSeconds(System.currentTimeMillis());

		}

		@Override
		protected void onPreExecute() {
			showLoadingBar();
			// Runs on the main thread before the query; 1440 is the number of minutes in a day.
			for (int i = 0; i < 1440; i++) {
				readingsByMinute.put(i, null);
			}
		}
	}

	
	/**
	 * Opens the profile screen of the selected device, passing its id and the
	 * timestamp of its latest reading.
	 */
	public final void openProfile() {
		// A null id makes the method return without opening anything.
		String deviceId = selectedDevice.getDeviceId();
		if (deviceId == null) {
			if (selectedDevice != null && selectedDevice.getDeviceId() != null) {
				deviceId = selectedDevice.getDeviceId();
			} else {
				return;
			}
		}
		
		// readingTimestamp stays -1 when the store has no reading for the device.
		Reading r = readingStore.getReadingByKey(deviceId);
		
		// A reading without data also leaves -1.
		int readingTimestamp = -1; // By default in case no reading is found
		if (r != null && r.getData() != null) {
			readingTimestamp = r.getTimestamp();
		}

		Bundle selectedObjects = new Bundle();
		selectedObjects.putString("deviceId", deviceId);
		selectedObjects.putInt("readingTimestamp", readingTimestamp);
		// Non-admin users open the profile on tab 1.
		if (!currentUser.isAdminOrParent()) {
			selectedObjects.putInt("selectedTab", 1);
		}
		// The arguments are passed through the static ProfileScreen.arguments field rather than
		// setArguments.
		ProfileScreen.arguments = selectedObjects;
		ProfileScreen profileScreen = new ProfileScreen();
		((Main) activity).showFragment(profileScreen, true);
	}

	/**
	 * Removes every marker from the map and rebuilds the prototype options for every device in the
	 * store. Markers reappear only when placeMarker or placeMarkerWithInfo adds them again.
	 */
	private void redrawMarkers() {
		// Destroy markers
		if (googleMap != null && markers != null) {
			// An IllegalArgumentException during removal leaves the markers map uncleared, and it
			// is only logged.
			if (markers.size() > 0) {
				try {
					for (Map.Entry<String, Marker> marker : markers.entrySet()) {
						marker.getValue().remove();
					}
					markers.clear();
				} catch (IllegalArgumentException ex) {
					Logger.error(getClass().getName(), "Error to remove marker from map");
				}
			}
		}

		markerOptions.clear();

		deviceList = deviceManager.getAll();
		for (Device device : deviceList) {
			MarkerOptions options = new MarkerOptions();
			// Each prototype starts at (0, 0) with its device id as title, so a marker added
			// before any reading sits there until moved.
			options.position(new LatLng(0, 0));
			options.anchor(0.44f, 0.44f);
			options.title(device.getDeviceId());
			if (!useNewMapApi) {
				BitmapDescriptor customMarkerUnselected = BitmapDescriptorFactory.fromBitmap(AppUtils.getMarkerBitmap(context, device));
				options.icon(customMarkerUnselected);
				markerOptions.put(device.getDeviceId(), options);
			} else {
				options.icon(BitmapDescriptorFactory.fromBitmap(AppUtils.getLabeledMarker(context, device, null)));
				markerOptions.put(device.getDeviceId(), options);
			}

		}
	}

	/**
	 * Moves a device's plain marker to a reading and sets its opacity by distance from the
	 * selected device. The camera then follows the selected marker.
	 */
	private void placeMarker(DeviceStatus r) {
		try {
			// Nothing is drawn until the map exists and redrawMarkers has built at least one
			// prototype.
			if (googleMap != null && r != null && r.getDevice() != null && markerOptions != null && markerOptions.size() > 0) {
				LatLng position = new LatLng(r.getLatitude(), r.getLongitude());
				String id = r.getDevice().getDeviceId();
				Marker marker = markers.get(id);
				
				// A missing marker is added from its prototype; the prototypes are rebuilt first
				// if this device has none.
				if (marker == null) {
					if (markerOptions.get(id) == null) {
						redrawMarkers();
					}
					marker = googleMap.addMarker(markerOptions.get(id));
					markers.put(id, marker);
				} 
				
				float alpha = 1.0f;
				if (!id.equalsIgnoreCase(selectedDevice.getDeviceId())) {
					Marker sMarker = markers.get(selectedDevice.getDeviceId());
					if (sMarker == null) {
						// A rebuild only for missing options, since it removes every marker. The
						// selected marker stays hidden until its own reading places it.
						if (markerOptions.get(selectedDevice.getDeviceId()) == null) {
							redrawMarkers();
						}
						sMarker = googleMap.addMarker(markerOptions.get(selectedDevice.getDeviceId()));
						sMarker.setVisible(false);
						markers.put(selectedDevice.getDeviceId(), sMarker);
					}
					LatLng otherPos = sMarker.getPosition();

					// A non-selected device within 300 m of the selected marker drops to 0.4
					// opacity; for example 200 m gives 0.4 and 350 m gives 1.0. A hidden selected
					// marker still at (0, 0) is used for the comparison as it stands.
					if (isWithinRadius(otherPos, position)) {
						alpha = 0.4f;
					}
				} else {

					// When the selected device moves, each other placed marker is set to 0.4 if
					// within 300 m of the new position and to 1.0 otherwise.
					if (deviceList == null) {
						deviceList = deviceManager.getAll();
					}
					for (Device d : deviceList) {
						if (!d.getDeviceId().equalsIgnoreCase(selectedDevice.getDeviceId())) {
							Marker m = markers.get(d.getDeviceId());
							if (m != null) {
								LatLng otherPos = m.getPosition();
								alpha = 1.0f;
								if (isWithinRadius(position, otherPos)) {
									alpha = 0.4f;
								}
								m.setAlpha(alpha);
							}
						}
					}
					// The selected device's own marker is always fully opaque.
					alpha = 1.0f;
				}

				marker.setAlpha(alpha);
				marker.setPosition(position);
				marker.setVisible(true);

				moveCameraToSelected();
			}
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "NullPointerException - Error to add marker on map.");
		} catch (IllegalArgumentException e) {
			Logger.error(getClass().getName(), "IllegalArgumentException - Error to add marker on map.");
		}
	}

	/**
	 * CircleOptions only holds the centre and the 300 m radius. Location.distanceBetween writes
	 * the distance in metres to dist[0], and the result is true only when it is strictly less than
	 * 300, so exactly 300 m is outside.
	 */
	private static boolean isWithinRadius(LatLng current, LatLng other) {
		boolean result = false;
		if (current != null && other != null) {
			float[] dist = new float[2];
			CircleOptions options = new CircleOptions().center(current).radius(300.0);
			Location.distanceBetween(other.latitude, other.longitude, options.getCenter().latitude, options
					.getCenter().longitude, dist);
			float distance = dist[0];
			result = distance < options.getRadius();
		}
		return result;
	}

	/**
	 * Like placeMarker, but also records the reading time in markerTimes and gives the marker an
	 * icon. The selected device gets a time marker, and the others a labeled device icon with the
	 * reading time formatted as HH:mm.
	 */
	private void placeMarkerWithInfo(DeviceStatus r) {
		try {
			if (googleMap != null && r != null && r.getDevice() != null && markerOptions != null && markerOptions.size() > 0) {
				LatLng position = new LatLng(r.getLatitude(), r.getLongitude());
				String id = r.getDevice().getDeviceId();
				    
				// timeFormat is "HH:mm" in the default locale, so a reading at 14:30:59 is labeled
				// 14:30.
				String text = timeFormat.format(AppUtils.epochSecondsToDate(r.getTimestamp()));
				Marker marker = markers.get(id);
				markerTimes.put(id, r.getTimestamp());
				if (marker == null) {
					if (markerOptions.get(id) == null) {
						redrawMarkers();
					}
					marker = googleMap.addMarker(markerOptions.get(id));
					markers.put(id, marker);
				} 
				
				float alpha = 1.0f;
				BitmapDescriptor custom;
				
				boolean is = id.equalsIgnoreCase(selectedDevice.getDeviceId());
				if (!is) {
					Marker sMarker = markers.get(selectedDevice.getDeviceId());
					if (sMarker == null) {
						// A rebuild only for missing options, since it removes every marker. The
						// selected marker stays hidden until its own reading places it.
						if (markerOptions.get(selectedDevice.getDeviceId()) == null) {
							redrawMarkers();
						}
						sMarker = googleMap.addMarker(markerOptions.get(selectedDevice.getDeviceId()));
						sMarker.setVisible(false);
						markers.put(selectedDevice.getDeviceId(), sMarker);
					}
					LatLng otherPos = sMarker.getPosition();

					if (isWithinRadius(otherPos, position)) {
						alpha = 0.4f;
					}
				} else {
					if (deviceList == null) {
						deviceList = deviceManager.getAll();
					}
					for (Device d : deviceList) {
						if (!d.getDeviceId().equalsIgnoreCase(selectedDevice.getDeviceId())) {
							Marker m = markers.get(d.getDeviceId());
							if (m != null) {
								LatLng otherPos = m.getPosition();
								alpha = 1.0f;
								if (isWithinRadius(position, otherPos)) {
									alpha = 0.4f;
								}
								m.setAlpha(alpha);
							}
						}
					}
					alpha = 1.0f;
				}
				
				// The device is refreshed from the store by id before its icon is drawn.
				if (r.getDevice() != null) {
					r.setDevice(deviceManager.getByKey(r.getDevice().getDeviceId()));
				}
				
				if (selectedDevice != null && r.getDevice() != null && is) {
					custom = BitmapDescriptorFactory.fromBitmap(AppUtils.createTimeMarker(context, r));	
				} else {
					custom = BitmapDescriptorFactory.fromBitmap(AppUtils.getLabeledMarkerCached(context, r.getDevice(), text));
				}
				
				// If updating the existing marker throws IllegalArgumentException, a new marker is
				// added with the same alpha, icon and position and replaces the old one in the
				// markers map.
				try {
					marker.setAlpha(alpha);	
					marker.setIcon(custom);
					marker.setPosition(position);
					marker.setVisible(true);
				} catch (IllegalArgumentException e) {
					MarkerOptions options = new MarkerOptions();
					options.position(new LatLng(0, 0));
					options.anchor(0.44f, 0.44f);
					options.title(id);
					marker = googleMap.addMarker(options);
					marker.setAlpha(alpha);
					marker.setIcon(custom);
					marker.setPosition(position);
				}
				
				markers.put(id, marker);
				
				moveCameraToSelected();
			}
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "NullPointerException - Error to add marker on map.");
		} catch (IllegalArgumentException e) {
			// When drawing fails with IllegalArgumentException, one plain labeled marker is added
			// at the reading's position, replacing the earlier fallback marker.
			Logger.error(getClass().getName(), "IllegalArgumentException - Error to add marker on map.");
			if (r != null && r.getDevice() != null) {
				if (infoMarker != null) {
					infoMarker.remove();
					infoMarker = null;
				}
				
				LatLng position = new LatLng(r.getLatitude(), r.getLongitude());
				Device device = r.getDevice();
				MarkerOptions options = new MarkerOptions();
				options.position(position);
				options.anchor(0.44f, 0.44f);
				options.title(device.getDeviceId());
				
				BitmapDescriptor defaultMarker = BitmapDescriptorFactory.fromBitmap(AppUtils.getLabeledMarker(context, device, null));
				options.icon(defaultMarker);
				
				infoMarker = googleMap.addMarker(options);
			}
		}
	}

	/**
	 * Opens the selected marker's info window and animates the camera to it at mapZoom. It does
	 * nothing until the selected device's marker has been placed and made visible.
	 */
	private void moveCameraToSelected() {
		Marker selected = markers.get(selectedDevice.getDeviceId());
		// A selected marker not placed yet is hidden, and the camera stays where it is.
		if (selected != null && selected.isVisible() && googleMap != null) {
			try {
				if (selected.isVisible()) {
					selected.showInfoWindow();
				}
			} catch (IllegalArgumentException ex) {
				Logger.error(getClass().getName(), "moveMarkerSelectedToFront() - IllegalArgumentException - markerReAdded.setInfoWindow()");
			}

			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(selected.getPosition(), mapZoom);
			googleMap.animateCamera(update);

		}
	}

	/**
	 * Only loader id 3 is built: a cursor over the devices content URI, ordered by _deviceId
	 * ascending. Any other id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (id) {
		case 3:
			loader = new androidx.loader.content.CursorLoader(context, new DevicesContract(context).getContentUri(), DevicesContract.columns,
					null, null, "_deviceId asc");
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader arg0, Object arg1) {
	}

	@Override
	public void onLoaderReset(Loader arg0) {
	}

	/**
	 * Entry point for a real-time request. With a session already requested it offers to stop it;
	 * otherwise it asks for confirmation with the device name put in place of |deviceName|.
	 */
	public void startRealTime() {
		if (realTimeRequested) {
			Runnable action = new Runnable() {
				@Override
				public void run() {
					Logger.debug("threads", "performRealTime");
					realTimeRequested = false;
					stopRealTimeTracking();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timelineView.setEnabled(true);
						}
					});
				}
			};
			AlertDialog.Builder builder = createRealTimeDialogWithAction(context, action);
			builder.show();
		} else {
			// realTimeStarting is raised before the user answers and stays raised if the prompt is
			// declined.
			realTimeStarting = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String s = getString(R.string.dialog_message_realtime).replace("|deviceName|", selectedDevice.getName());

			builder.setMessage(s)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							AnalyticsTracker.logEvent("clk", "mapSlider_realTimeBtn_");
							beginRealTimeRequest();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
						int which) {
							if (!currentUser.isAdminOrParent()) {
								((Main) activity)
										.showFragment(new MapTimelineFragment(), false);
							}
						}
					});
			builder.create();
			builder.show();
		}
	}

	/**
	 * Sends the real-time request, marks this instance as realTimeFragment, selects today and
	 * shows a waiting dialog. The dialog counts down realTimeIntervalMillis until the first live
	 * reading arrives.
	 */
	private void beginRealTimeRequest() {
		AnalyticsTracker.logEvent("clk", "mapSlider_realTimeBtn_");
		if (selectedDevice != null) {
			// Set first, so realTimeHandler accepts readings that arrive while the rest of this
			// method runs.
			realTimeRequested = true;
			String deviceId = selectedDevice.getDeviceId();
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			RealTimeSync client = ServiceFactory.create(context);
			int requestTime = ApiUtils.toUnixSeconds(Calendar
					.getInstance());
			client.setHandler(realTimeHandler);
			client.setDeviceId(deviceId);
			client.requestRealTime(requestTime);
			// The same request time, in Unix seconds, is sent to the server client and given to
			// RealTimeRunnable, both reporting to realTimeHandler.
			RealTimeRunnable.getRealTimePositions(String.valueOf(requestTime), deviceId,
					realTimeHandler);
			// The static dialog builders and stopRealTimeTracking reach this instance through
			// realTimeFragment, for example to reset isFirstReading.
			realTimeFragment = MapSliderOptimized.this;
			loadReadingsForSelected();

			// The timeline is disabled for the session; stopRealTimeTracking, the stop dialog and
			// message 3 enable it again.
			timelineView.setEnabled(false);
			// Build the progress dialog
			String messageTemplate = getString(R.string.loading_realtime_message);
			final String messagePartOne = messageTemplate.replace("|deviceName|", selectedDevice.getName());

			View root = activity.getLayoutInflater().inflate(
					R.layout.progress_dialog_with_text, null);
			final ProgressBar pbDialogProgress = (ProgressBar) root
					.findViewById(R.id.pbDialogProgress);
			pbDialogProgress.getIndeterminateDrawable().setColorFilter(
					ContextCompat.getColor(context, R.color.base_color_primary),
					PorterDuff.Mode.SRC_IN);
			final TextView message = (TextView) root.findViewById(R.id.tvDialogMessage);
			message.setText(messagePartOne);

			AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
			builder2.setView(root);

			realTimeDialog = builder2.create();

			realTimeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
						int which) {
							// Cancel stops tracking only before the first live reading. After that
							// it just closes the dialog and the session goes on.
							if (!isFirstReading) {
								stopRealTimeTracking();
							}
						}
					});
			realTimeDialog.setCancelable(true);
			realTimeDialog.setCanceledOnTouchOutside(false);
			// Reset before showing, so the first reading that arrives closes this dialog.
			isFirstReading = false;
			realTimeDialog.show();

			// Kill previous timer if it exists
			if (countDownTimer != null) {
				// A timer left from an earlier request is cancelled, so only one countdown runs.
				countDownTimer.cancel();
			}
			
			// The timeline switches to today, since live readings belong to the current day.
			selectToday();

			// Start countdown
			countDownTimer =new CountDownTimer(realTimeIntervalMillis, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							// The dots cycle with the remaining whole seconds: 29 % 3 = 2 gives
							// "..", 28 gives ".", and 27 gives "...".
							int countValue = (int) (millisUntilFinished / 1000);
							String ellipsis = "";

							if (countValue % 3 == 0) { // Every multiple of 3
								ellipsis = "...";
							} else if (countValue % 3 == 2) {
								ellipsis = "..";
							} else if (countValue % 3 == 1) {
								ellipsis = ".";
							}

							message.setText(messagePartOne + " " + countValue
									+ ellipsis);
						}

						@Override
						public void onFinish() {
							// When the countdown ends with no reading and the dialog still open,
							// tracking stops and a retry dialog is offered.
							if (!isFirstReading) {
								if (realTimeDialog.isShowing()) {
									realTimeDialog.dismiss();
									stopRealTimeTracking();
									realTimeRequested = false;
									Device device = selectedDevice;
									Context context = MapSliderOptimized.this.context;
									int messageId = R.string.realtime_dialog_retry;
									String messagePartTwo = context.getString(messageId);

									messagePartTwo = messagePartTwo
											.replace("|deviceName|", device.getName());
									AlertDialog.Builder builder = new AlertDialog.Builder(context);

									builder.setMessage(messagePartTwo);
									builder.setCancelable(true);
									final MapSliderOptimized optimized = MapSliderOptimized.this;
									builder.setPositiveButton(R.string.realtime_tryagain,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
												DialogInterface dialog,
												int which) {
													AnalyticsTracker.logEvent("clk",
															"mapSlider_realTimeRetryBtn_");
													((Main) activity).showFragment(new MapSliderOptimized(), false);
													// Retry shows a new MapSliderOptimized and then
													// starts the request on this instance, which becomes
													// realTimeFragment again.
													optimized.beginRealTimeRequest();
												}
											});
									builder.setNegativeButton(R.string.realtime_dismiss, null);
									builder.show();
								}
							}
						}
					};
			countDownTimer.start();

		}
	}

	/**
	 * Selects today and reloads its readings.
	 */
	public final void selectToday() {

		// Moves selectedDate to today's date while keeping its time of day, normally midnight.
		Calendar today = Calendar.getInstance();
		selectedDate.set(Calendar.YEAR, today.get(Calendar.YEAR));
		selectedDate.set(Calendar.MONTH, today.get(Calendar.MONTH));
		selectedDate.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
		
		// dayStartSeconds is set now rather than in the delayed reload, so isToday and
		// refreshRunnable see today at once.
		dayStartSeconds = (int) (selectedDate.getTimeInMillis() / 1000);
		updateDateLabel();

		final Handler newHandler = new Handler();
		newHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadReadings(true);
			}
		}, 150);
		// selectedReading is cleared right away, before the reload posted 150 ms later runs, so
		// loadReadingsForSelected uses today's last reading.
		selectedReading = null;
	}

	
	/**
	 * Only in single-device mode: the first call binds the animated list to this fragment and
	 * fills it, and later calls refresh it and highlight Main's selected device.
	 */
	private void setupDevicesList() {
		if (isSingleDevice) {
			if (devicesList == null) {
				devicesList = (AnimatedDevicesList) rootView
						.findViewById(R.id.adlAnimatedDevicesList);
				devicesList.setVisibility(View.VISIBLE);
				devicesList.setActivity(activity);
				devicesList.setController(this);
				devicesList.setHandler(realTimeHandlerMessages);
				devicesList.populateList();
			} else {
				devicesList.refreshDevices();
				devicesList.highlightDevice(((Main) activity).getSelectedDevice());
			}
		}
	}
	
	/**
	 * Clicks routed here are only logged with the view id.
	 */
	@Override
	public void onClick(View v) {
		Logger.debug("RenatoTestes", "v clicked is: " + v.getId());
	}
	
	
	/**
	 * Handles request code 5001 from requestLocationPermission. For each fine-location permission
	 * granted it triggers the list's add click listener with a null view and runs the stored
	 * permission callback once.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    
	    if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
		    switch (requestCode) {
		        case 5001:
		        	for (int i = 0; i < permissions.length; i++) {
			            if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)
			            		&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
		            		devicesList.addClickListener.onClick(null);
        					
        					// The callback is cleared after running, so it fires only once.
        					if (permissionCallback != null) {
        						permissionCallback.run();
        						permissionCallback = null;
        					}
			            }
			        }
			        break;
		      }
	    }
	}
	
	/**
	 * Action to run after the fine-location permission is granted; set through
	 * setPendingPermissionAction or setPermissionCallback.
	 */
	private Runnable permissionCallback;
	public void setPendingPermissionAction(Runnable action) {
		setPermissionCallback(action);
	}

	/**
	 * Goes through startRealTime, so the stop or start prompt appears.
	 */
	public void requestRealTime() {
		startRealTime();
	}

	/**
	 * A started check-in switches the view to today and reloads it.
	 */
	public void onCheckinStarted() {
		selectToday();
	}

	/**
	 * A check-in timeout only hides the loading bar.
	 */
	public void onCheckinTimeout() {
		hideLoadingBar();
	}

	/**
	 * Forces a full reload of the selected day.
	 */
	public void refresh() {
		loadReadings(true);
	}

	/**
	 * 5001 is the request code matched in onRequestPermissionsResult.
	 */
	public void requestLocationPermission() {
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5001);
	}

	/**
	 * Shown when the user may not grant the permission; the text comes from
	 * ask_your_parent_desc_admin.
	 */
	public void showNoPermissionMessage() {
		Toast.makeText(context, R.string.ask_your_parent_desc_admin, Toast.LENGTH_LONG).show();
	}

	public Runnable getPermissionCallback() {
		return permissionCallback;
	}
	public void setPermissionCallback(Runnable permissionCallback) {
		this.permissionCallback = permissionCallback;
	}
}
