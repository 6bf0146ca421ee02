/*
 * Shows a map of device markers above a horizontal timeline of one day's readings, one adapter
 * position per minute, along with a strip of device avatars and a date picker. Loader 3 watches
 * the devices table and refreshes the avatar strip. Loader 20 queries the selected day's visible
 * readings, which showReadings sorts into readingsByMinute, the data behind the timeline adapter.
 * Scrolling moves each device's marker to its reading at the centered minute and centers the
 * camera on the selected device. When the day has no last reading, a background sync runs and the
 * application's success or no-data callback restarts the loader or shows a toast. Setup runs in
 * order: onCreateView builds views and state, onActivityCreated attaches the map fragment, and
 * onResume's delayed first load reads the map and starts both loaders.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.appcompat.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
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
import com.brarinix.fenrinia.api.data.providers.DevicesContract;
import com.brarinix.fenrinia.api.data.providers.ReadingsContract;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.readings.ReadingService;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.calendarview.ZmCalendarView;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.ReadingListAdapter;
import com.fenrinia.gpstracking.adapters.items.DeviceStatus;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.factory.DeviceAvatar;
import com.fenrinia.gpstracking.ui.factory.DevicesList;
import com.fenrinia.gpstracking.ui.maputils.MapInfoWindowAdapter;
import com.fenrinia.gpstracking.ui.maputils.MapFragment;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Clasa ce afiseaza slider-ul cu timeline si lista de device-uri
 */

public class MapSlider extends Fragment implements LoaderManager.LoaderCallbacks {
	/**
	 * Inflated the first time the picker opens, then read again by the picker's OK handler.
	 */
	ZmCalendarView calendarView;
	/**
	 * The date picker dialog is built once and shown again on later clicks, so the calendar keeps
	 * its last selection.
	 */
	private Dialog dialog;

	/**
	 * Holds the current loader 20, which is replaced on every restart.
	 */
	private Loader<Cursor> cursorLoader;
	private View rootView;
	private LayoutInflater inflater;

	/**
	 * Created in onCreateView. Used to turn each cursor row into a Reading and to sync a day from
	 * the server.
	 */
	ReadingService dataManager;

	GoogleMap map;
	private MapFragment mapFragment;

	/**
	 * A non-admin account may open history only for the device whose id matches this one.
	 */
	private Device loggedInDevice;

	/**
	 * Stays null until the first delayed refreshDevicesList run adds it to the scroll view.
	 * reloadIfPending acts only while it is still null.
	 */
	private DevicesList devicesList;

	/**
	 * Static, so it can be set without an instance. reloadIfPending refreshes the list and clears
	 * it.
	 */
	public static boolean pendingReload = false;

	Context context;
	private Activity activity;

	private ProgressDialog progressDialog;

	/**
	 * Replaced in onCreateView with 45dp converted to pixels.
	 */
	int avatarSize = 100;
	private LinearLayout loadingLayout;
	private LinearLayout llOpenCalendarPicker;
	private DeviceAccountStatus accountInfo;

	private ZmApplication app;
	private SettingsStore accountStore;

	private DeviceManager deviceRepository;
	private LinearLayout timelineWrapper;

	final int loadTimeoutMs = 2000;
	final int mapPaddingDp = 75;
	/**
	 * Zoom level used whenever the camera centers on the selected device's marker.
	 */
	final float markerZoom = 15f;

	// //////////////
	// Controllers
	// //////////////
	// cursor loader callbacks
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = this;
	// devices list controllers
	private View.OnClickListener avatarClickListener;
	/**
	 * Given to the devices list for its add-device button.
	 */
	public  View.OnClickListener addDeviceClickListener;
	View.OnClickListener timelineClickListener;
	View.OnClickListener calendarClickListener;
	View.OnClickListener upgradeClickListener;

	// listeners
	private AbsHListView.OnScrollListener scrollListener;
	/**
	 * Registered as the application's sync-success callback while a day is being fetched from the
	 * server.
	 */
	private Runnable loaderRestartRunnable;
	/**
	 * Registered as the application's no-data callback during the same sync.
	 */
	private Runnable noLocationRunnable;
	/**
	 * Set on the map in the first delayed load.
	 */
	public GoogleMap.OnMarkerClickListener markerClickListener;

	// timeline position
	private int lastHour = 0;

	// marker variables
	Map<String, MarkerOptions> markerOptions = new HashMap<String, MarkerOptions>();
	/**
	 * Live markers keyed by device id. markerOptions holds the templates rebuildMarkers prepares
	 * for markers not yet added.
	 */
	Map<String, Marker> markers = new HashMap<String, Marker>();
	/**
	 * Last position and icon drawn for each device, keyed by device id.
	 */
	Map<String, LatLng> markerPositions = new HashMap<String, LatLng>();
	Map<String, BitmapDescriptor> markerIcons = new HashMap<String, BitmapDescriptor>();
	/**
	 * A copy of the readings at the centered timeline position. It is cleared and replaced on
	 * every position change.
	 */
	private List<DeviceStatus> timelineItems = new ArrayList<DeviceStatus>();

	// HashMap to take track of last location timestamps
	static HashMap<String, Integer> readingTimestamps = new HashMap<String, Integer>();

	// data loading variables
	private ReadingListAdapter adapter;
	/** The minute strip's readings: one list for each minute of the day (0 to 1439). */
	private SparseArray<List<DeviceStatus>> readingsByMinute = new SparseArray<List<DeviceStatus>>();
	/**
	 * Unix seconds bounding the selected day, set in onCreateLoader. rangeStart is compared with
	 * today's start to tell whether the shown day is today.
	 */
	private int rangeStart = 0;
	private int rangeEnd = 0;
	/**
	 * Kept so that each new no-location message cancels the previous one instead of stacking.
	 */
	private Toast toast = null;
	/**
	 * Lower bound of the date picker, taken from the stored account creation time.
	 */
	private Calendar accountCreatedDay;
	/**
	 * Local midnight of the shown day. onCreateLoader reads it, and its millis are the key into
	 * loadedDays.
	 */
	Calendar selectedDay;
	
	/**
	 * Makes onResume's delayed first load run only once per fragment instance.
	 */
	private boolean initialLoadDone = false;
	Device selectedDevice;
	/**
	 * Built in code and re-added to timelineWrapper after each history load.
	 */
	HListView deviceListView; // instead of listview
	/**
	 * Keyed by selectedDay millis. It is set to true once a server sync for that day succeeded, so
	 * a second empty result for the same day shows a toast instead of syncing again.
	 */
	private Map<Long, Boolean> loadedDays = new HashMap<Long, Boolean>();
	private Boolean upgradePopupDismissed = false;
	private int visibleHours = 10;

	/**
	 * reloads the devices list
	 */
	private Runnable reloadRunnable = new Runnable() {
		@Override
		public void run() {
			refreshDevicesList(true);
		}
	};
	/**
	 * Refreshes the devices section of the main activity's side menu. The activity must be a Main.
	 */
	public Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			((Main) activity).getSideMenu().getDevicesSection().refresh();
		}
	};

	/**
	 * Builds every listener and runnable up front. They read the fragment's fields (context, map,
	 * selectedDevice, adapter) only when invoked, so they depend on onCreateView and the first
	 * delayed load having set those fields.
	 */
	public MapSlider() {
		// ////////////////
		// Device list controllers
		// ////////////////

		this.avatarClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.logEvent("clk", "mapSlider_devAvatar");
				// The clicked view must be a DeviceAvatar. Avatars with a null device id are
				// ignored.
				final Device device = ((DeviceAvatar) v).getDevice();
				if (device.getDeviceId() != null) {
					// Admins may select any device. Other accounts may select only their own
					// device (case-insensitive id match) and get an OK-only explanation dialog for
					// the rest.
					if (accountInfo.isAccountAdmin() || loggedInDevice.getDeviceId().equalsIgnoreCase(device.getDeviceId())) {
						selectDevice(device);
					} else {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						alertDialogBuilder.setMessage(context.getString(R.string.dev_cannot_check_loc_hist));
						alertDialogBuilder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = alertDialogBuilder.create();
						// The window feature is requested before show, the only point at which it
						// can still take effect.
						alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
						alert.show();
					}
				}
			}
		};
		this.addDeviceClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addDevice();
			}
		};
		// Swaps this screen for MapTimelineFragment through Main.showFragment.
		this.timelineClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// go to timeline
				((Main) context).showFragment(new MapTimelineFragment(), Boolean.valueOf(false));
			}
		};
		this.calendarClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsTracker.logEvent("clk", "mapSlider_calendarTab");
				if (dialog != null) {
					dialog.show();
				} else {
					// The picker is limited to the range from the account creation day to now, and
					// it opens on today.
					calendarView = (ZmCalendarView) inflater.inflate(R.layout.zm_calendar, null);
					calendarView.setMinDate(accountCreatedDay);
					calendarView.setMaxDate(Calendar.getInstance());
					calendarView.setSelectedDate(Calendar.getInstance());
					calendarView.setCurrentDate(Calendar.getInstance());

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setView(calendarView);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// On OK, selectedDay becomes the picked date set to midnight. It is
							// then used both as the loader range and as the loadedDays key.
							dialog.dismiss();
							showLoading();
							selectedDay = calendarView.getSelectedDate();
							// set to beginning of day
							selectedDay.set(Calendar.HOUR_OF_DAY, 0);
							selectedDay.set(Calendar.MINUTE, 0);
							selectedDay.set(Calendar.SECOND, 0);
							// The label update and loader restart are posted 150 ms later on this
							// thread's looper, after the dismissal and the loading overlay.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									updateDateLabel();
									restartDataLoader();
								}
							}, 150);
						}
					});
					// Cancel only closes the dialog, leaving selectedDay and the loaded data
					// unchanged.
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

					dialog = builder.create();
					// A touch outside closes the picker, which is reused on the next click.
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			}
		};

		// /////////////////////////
		// upgrade warning
		// /////////////////////////
		this.upgradeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Free accounts reach this instead of the date picker, so they stay on today.
				showUpgradePopup();
			}
		};

		// //////////////
		// Refresh controllers
		// //////////////

		this.scrollListener = new AbsHListView.OnScrollListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem, int totalItemCount, int itemCount) {
				// An IllegalStateException anywhere in the update abandons this scroll event
				// without advancing lastHour, so the next event for the same position tries again.
				try {
					// get new adapter visible hour (the one at the center of the timeline)
					int currentHour = firstVisibleItem + (totalItemCount / 2);
					// Only a change of the centered position redraws, so small scrolls within the
					// same minute do nothing.
					if (lastHour != currentHour) {
						if (timelineItems != null && timelineItems.size() > 0) {
							timelineItems.clear(); // reset adapter items
						}
						final List<DeviceStatus> v = adapter.getItem(currentHour);
						// The readings of a position are copied from the minute strip, as they are
						// cleared above. A minute without readings skips the marker loop, but
						// lastHour still advances.
						timelineItems = v == null ? null : new ArrayList<DeviceStatus>(v);
						if (timelineItems != null) {
							for (DeviceStatus item : timelineItems) {
								// Readings that lack a device, timestamp, latitude or longitude
								// are skipped.
								if (item.getDevice() != null && item.getTimestamp() != null && item.getLatitude() != null
										&& item.getLongitude() != null) {
									// update the marker only for the selected device or for readings inside the
									// visible map region
									if (selectedDevice.getDeviceId().equalsIgnoreCase(item.getDevice().getDeviceId())
											|| map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(item.getLatitude(), item.getLongitude()))) {
										if (item != null && map != null && item.getDevice() != null) {
											final LatLng currentReading = new LatLng(item.getLatitude(), item.getLongitude());
											final String modelUid = item.getDevice().getDeviceId();

											// ///////////
											// start marker image generation
											// ///////////
											final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
											final String actualDateLabel = timeFormat.format(AppUtils.epochSecondsToDate(item
													.getTimestamp().intValue()));

											// Each device keeps one marker. It is added from the
											// device's prepared options when absent and moved on
											// later readings.
											Marker currentMarker = markers.get(modelUid);

											// update reading timestamp on hashmap
											readingTimestamps.put(modelUid, item.getTimestamp());

											if (currentMarker == null) {
												currentMarker = map.addMarker(markerOptions.get(modelUid));
											}
											
											BitmapDescriptor icon;
											// The selected device gets a time marker built from
											// the whole reading. Other devices get their labeled
											// marker with the HH:mm time of the reading.
											if (selectedDevice != null && item.getDevice() != null
													&& item.getDevice().getDeviceId().equalsIgnoreCase(selectedDevice.getDeviceId())) {
												icon = BitmapDescriptorFactory.fromBitmap(AppUtils
														.createTimeMarker(context, item));
											} else {
												icon = BitmapDescriptorFactory.fromBitmap(AppUtils
														.getLabeledMarker(context, item.getDevice(), actualDateLabel));
											}
											currentMarker.setIcon(icon);
											
											currentMarker.setPosition(currentReading);
											
											// Records the drawn icon and position, and stores the
											// marker so the next reading of the device reuses it.
											markerIcons.put(modelUid, icon);
											markerPositions.put(modelUid, currentReading);
											markers.put(modelUid, currentMarker);

											// /////////////////
											// MAP adjustments
											// /////////////////
											
											// center map when moving the timeline, for selected device only (and not readings from other devices)
											final Marker marker = markers.get(selectedDevice.getDeviceId());
											
											// The camera follows the selected device's marker even
											// when the reading just drawn belongs to another
											// device, animating once per drawn reading.
											if (marker != null && map != null) {
												try {
													// The info window opens only for a visible marker.
													// An IllegalArgumentException from the map is
													// ignored.
													if (marker.isVisible() == true) {
														marker.showInfoWindow();
													}
												} catch (IllegalArgumentException e) {
													MapSlider.this.getClass().getName();
												}

												// Set marker as center

												final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), markerZoom);
												map.animateCamera(cu);
											}

										}
									}
								}
							}
						}
						// Load new hour to the map
						lastHour = currentHour;
					}
				} catch (IllegalStateException e) {
					this.getClass().getName();
				}
			}
		};

		// controllers for loader loading leftovers

		this.loaderRestartRunnable = new Runnable() {
			// Runs after a successful sync. It clears both application callbacks so later syncs
			// don't call back here, marks the day as loaded, and restarts loader 20 so the fetched
			// readings get queried.
			@Override
			public void run() {
				// load the data after sync dialog dismissal
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				app.setSyncSuccessCallback(null);
				app.setSyncNoDataCallback(null);
				// Without this mark, an empty result after the sync would start another sync for
				// the same day.
				loadedDays.put(selectedDay.getTimeInMillis(), true);
				showLoading();
				try {
					// location history loader
					cursorLoader = getLoaderManager().restartLoader(20, null, loaderCallbacks);
					// The IllegalStateException catch covers the loader manager being unavailable
					// while the fragment is detached.
					cursorLoader.forceLoad();
				} catch (IllegalStateException e) {
					// happens on quick going back and forth from timeline
				}
			}
		};

		// Runs when the sync returns no data. It closes the sync dialog and replaces any toast
		// with the no-location message. The day is not marked in loadedDays, so choosing it again
		// syncs again.
		this.noLocationRunnable = new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(context, context.getString(R.string.main_no_location), Toast.LENGTH_LONG);
				toast.show();
				app.setSyncSuccessCallback(null);
				app.setSyncNoDataCallback(null);
			}
		};

		// Marker titles are device ids, set in rebuildMarkers. Returning true consumes the click,
		// so the map's default marker behavior does not run.
		this.markerClickListener = new GoogleMap.OnMarkerClickListener() {
			@Override
            public boolean onMarkerClick(Marker marker) {
				this.getClass().getName();
				new StringBuilder("Click on deviceId: ").append(marker.getTitle());
				
				openProfile(marker.getTitle()); // marker.getTitle() == deviceId
                return true;
            }
		};
	}

	// will catch any change on the loader
	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		// Ids 3 and 20 match the loaders created in onCreateLoader. Other ids are ignored.
		switch (loader.getId()) {
			case 3: // devices loader
				refreshDevicesList(true);
				break;
			// The order matters: readings fill the minute lists, the map is cleared, the marker
			// caches are rebuilt, and then the adapter redraws for the selected device.
			case 20: // location history loader
				showReadings(cursor);
				/* Update the map */
				if (map != null) {
					// clear removes every marker from the map. rebuildMarkers then empties the
					// markers map, so the scroll handler adds fresh markers instead of moving ones
					// that were removed.
					map.clear();
				}
				rebuildMarkers();
				
				adapter.setDeviceId(selectedDevice.getDeviceId());
				adapter.notifyDataSetChanged();
				
				deviceListView.requestLayout();
				deviceListView.invalidate();
				
				// The timeline view is detached from the wrapper before being re-added, since a
				// view that still has a parent cannot be added again.
				timelineWrapper.removeAllViews();
				timelineWrapper.addView(deviceListView);
				// add scroll listener
				deviceListView.setOnScrollListener(scrollListener);
				
				// A local service that shadows the field, used only for the last-reading lookups
				// below.
				final ReadingService dataManager = ReadingServiceFactory.create(context);
				// A day counts as today when its range starts at or after today's local midnight.
				// Selecting today gives equal values.
				boolean dateIsToday = rangeStart >= getTodayStart();
				final Reading lastLoc;
				
				// For today, the device's latest reading overall is used. If it predates today's
				// midnight, a no-location toast ends the handling without any server sync.
				if (dateIsToday) {
					lastLoc = dataManager.getLastReading(selectedDevice.getDeviceId());
					
					if (lastLoc != null && lastLoc.getTimestamp() < getTodayStart()) {
						if (toast != null) {
							toast.cancel();
						}
						toast = Toast.makeText(context, context.getString(R.string.main_no_location), Toast.LENGTH_LONG);
						toast.show();
						hideLoading();
						break;
					}
				} else {
					// last location inside the selected day
					lastLoc = dataManager.getLastReadingBetween(selectedDevice.getDeviceId(), rangeStart, rangeEnd);
				}

				// A last reading with a location scrolls the timeline to its minute and places the
				// marker. Otherwise the server sync path below is taken.
				if ((lastLoc != null) && (lastLoc.getLocation() != null)) {
					final Calendar actualCal = Calendar.getInstance();
					// Timestamps are unix seconds. Their local hour and minute give the timeline
					// position, for example 14:37 becomes 14 * 60 + 37 = 877.
					actualCal.setTimeInMillis(AppUtils.secondsToMillis(lastLoc.getTimestamp()));
					final DeviceStatus dummyItem = new DeviceStatus(lastLoc, context);
					final Integer startHour = Integer.valueOf(actualCal.get(Calendar.HOUR_OF_DAY)); 
					final Integer startMinute = Integer.valueOf(actualCal.get(Calendar.MINUTE));

					// The scroll runs 1000 ms later, and the marker update 200 ms after that. The
					// loading overlay hides only at the end of the inner runnable.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (deviceListView != null) {
								int timelineScrollable = 0;
								// Minutes on a multiple of ten are offset by leftSpaceWidth, all
								// other minutes by rightSpaceWidth. For example, 14:30 selects
								// position 870 with leftSpaceWidth, and 14:37 selects 877 with
								// rightSpaceWidth. The Integer values unbox for these comparisons.
								if (startMinute == 10 || startMinute == 20 ||
										startMinute == 30 || startMinute == 40 ||
										startMinute == 50 || startMinute == 0) {
									timelineScrollable = ReadingListAdapter.leftSpaceWidth;
								} else {
									timelineScrollable = ReadingListAdapter.rightSpaceWidth;
								}
								if (timelineScrollable > 0) {
									// This places the minute's position at the chosen pixel offset
									// from the left edge. A zero offset leaves the scroll
									// untouched.
									deviceListView.setSelectionFromLeft(startHour * 60 + startMinute, timelineScrollable);
								}
							}
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									// Applies the same marker update as the scroll handler, to the
									// day's last reading.
									if (dummyItem != null && map != null && dummyItem.getDevice() != null) {
										final LatLng currentReading = new LatLng(dummyItem.getLatitude(), dummyItem.getLongitude());
										final String modelUid = dummyItem.getDevice().getDeviceId(); // unique model id (android)
										// configure image
										final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
										String actualDateLabel = timeFormat.format(AppUtils.epochSecondsToDate(dummyItem.getTimestamp().intValue()));

										Marker currentMarker = markers.get(modelUid);

										// update reading timestamp on hashmap
										readingTimestamps.put(modelUid, dummyItem.getTimestamp());

										if (currentMarker == null) {
											currentMarker = map.addMarker(markerOptions.get(modelUid));
										}
										
										BitmapDescriptor icon;
										
										if (selectedDevice != null && dummyItem.getDevice() != null && dummyItem.getDevice().getDeviceId().equalsIgnoreCase(selectedDevice.getDeviceId())) {
											icon = BitmapDescriptorFactory.fromBitmap(AppUtils.createTimeMarker(context, dummyItem));
										} else {
											icon = BitmapDescriptorFactory.fromBitmap(AppUtils.getLabeledMarker(context, dummyItem.getDevice(), actualDateLabel));
										}
										
										currentMarker.setIcon(icon);
										
										currentMarker.setPosition(currentReading);
										
										markerIcons.put(modelUid, icon);
										markerPositions.put(modelUid, currentReading);
										markers.put(modelUid, currentMarker);

										// center map when moving the timeline, for selected device only (and not readings from other devices)
										final Marker marker = markers.get(selectedDevice.getDeviceId());
										if (marker != null && map != null) {
											try {
												if (marker.isVisible() == true) {
													marker.showInfoWindow();
												}
											} catch (IllegalArgumentException e) {
												MapSlider.this.getClass().getName();
											}

											// Set marker as center

											final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), markerZoom);
											map.animateCamera(cu);
										}
									}
									// stop loading after the timeout
									hideLoading();
								}
							}, 200);
						}
					}, 1000);
				} else {
					// When this day was already synced and is still empty, a toast ends the
					// handling instead of syncing again.
					if (loadedDays != null && loadedDays.size() >= 0 && loadedDays.containsKey(selectedDay.getTimeInMillis())) {
						if (loadedDays.get(selectedDay.getTimeInMillis()).booleanValue() == true) {
							if (toast != null) {
								toast.cancel();
							}
							toast = Toast.makeText(context, context.getString(R.string.main_no_location), Toast.LENGTH_LONG);
							toast.show();
							hideLoading();
							break;
						}
					}
					// load data form server if history is empty
					// show a sync dialog
					if (progressDialog == null) {
						// The sync dialog is created once and reused. It can't be cancelled, so
						// only the sync callbacks close it.
						progressDialog = new ProgressDialog(context);
						progressDialog.setMessage(context.getString(R.string.getting_data_from_server));
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
					}
					// The callbacks are registered before the sync thread starts, so the result of
					// the sync always finds them.
					app.setSyncSuccessCallback(loaderRestartRunnable);
					app.setSyncNoDataCallback(noLocationRunnable);

					// get data from server
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Gives the worker thread a Looper, so code on it that needs one, such
							// as creating a Handler, can run. The Looper is not looped here.
							Looper.prepare();
							// Calendar months are zero-based, so 1 is added. For example, March is
							// 2 in Calendar and 3 here.
							MapSlider.this.dataManager.syncReadings(selectedDay.get(Calendar.YEAR), selectedDay.get(Calendar.MONTH) + 1,
									selectedDay.get(Calendar.DAY_OF_MONTH), true);
						}
					}).start();
					if (progressDialog != null) {
						progressDialog.show();
					}
					// The loading overlay hides while the modal sync dialog shows.
					hideLoading();
				}
				break;
			default:
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The loading overlay shows from the start and stays until a history load or the
		// no-location path hides it.
		this.rootView = inflater.inflate(R.layout.map_slider, container, false);

		loadingLayout = (LinearLayout) rootView.findViewById(R.id.llLoadMapSlider);
		showLoading();

		this.inflater = inflater;

		// The hosting activity is kept in two fields. Both are later cast to Main.
		this.context = getActivity();
		this.activity = getActivity();
		this.deviceRepository = DeviceManager.getInstance(context);
		this.inflater = inflater;
		accountInfo = new DeviceAccountStatus(context);
		this.app = (ZmApplication) getActivity().getApplication();
		this.accountStore = ZmApplication.getSettingsStore();
		this.dataManager = ReadingServiceFactory.create(context);

		avatarSize = AppUtils.dpToPx(45, context);

		// default
		this.selectedDevice = ((Main) context).getSelectedDevice();

		// the selected day starts at today's midnight
		this.selectedDay = Calendar.getInstance();
		// Hours, minutes and seconds are set to zero. rangeStart later drops the leftover
		// milliseconds through integer division by 1000.
		this.selectedDay.set(Calendar.HOUR_OF_DAY, 0);
		this.selectedDay.set(Calendar.MINUTE, 0);
		this.selectedDay.set(Calendar.SECOND, 0);

		this.loggedInDevice = DeviceManager.getInstance(context).getLoggedInDevice();

		// account creation time
		final int cTime = Integer.valueOf(accountStore.getValue("accountCTime"));
		// The stored account creation time must parse as an int of unix seconds, or
		// Integer.valueOf throws.
		final long c = AppUtils.secondsToMillis(cTime);
		accountCreatedDay = Calendar.getInstance();
		accountCreatedDay.setTimeInMillis(c);

		// The adapter shares the readingsByMinute SparseArray, so lists that showReadings puts
		// there appear after notifyDataSetChanged.
		this.adapter = new ReadingListAdapter(context, readingsByMinute, selectedDevice.getDeviceId());

		// put listview in HListview
		deviceListView = new HListView(context);
		// A transparent timeline with no selector, no click handling and no fading edge.
		deviceListView.setBackgroundColor(0);
		deviceListView.setSelector(android.R.color.transparent);
		deviceListView.setClickable(false);
		deviceListView.setFadingEdgeLength(0);
		deviceListView.setAdapter(adapter);

		llOpenCalendarPicker = (LinearLayout) rootView.findViewById(R.id.llOpenCalendarPicker);

		final ImageView button = (ImageView) rootView.findViewById(R.id.ivCollapse);
		this.timelineWrapper = (LinearLayout) rootView.findViewById(R.id.llHsTimelineWrapper);

		button.setOnClickListener(this.timelineClickListener);
		// Free accounts get the upgrade popup instead of the calendar.
		if (DeviceAccountStatus.isFreeAccount()) {
			llOpenCalendarPicker.setOnClickListener(this.upgradeClickListener);
		} else {
			llOpenCalendarPicker.setOnClickListener(this.calendarClickListener);
		}

		// Shows today's date until the picker changes selectedDay.
		updateDateLabel();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The map that onResume reads, placed as MapSliderOptimized places it.
		mapFragment = new MapFragment();
		// commitNow attaches the map fragment synchronously, so it is in place before onResume's
		// delayed runnable reads its map.
		getChildFragmentManager().beginTransaction().replace(R.id.llMapWrapperFragment, mapFragment).commitNow();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// On becoming visible again, the fragment applies a pending list reload and follows any
		// device selected meanwhile in the main activity.
		if (!hidden) {
			this.reloadIfPending();
			// follow the device selected in the main activity
			if (selectedDevice != null
					&& !selectedDevice.getDeviceId().equalsIgnoreCase(((Main) context).getSelectedDevice().getDeviceId())) {
				selectDevice(((Main) context).getSelectedDevice());
			}
		}
	}

	/**
	 * Acts only before the avatar strip exists. The forced refresh builds the strip and refreshes
	 * it 1500 ms later.
	 */
	private void reloadIfPending() {
		if (devicesList == null && pendingReload) {
			refreshDevicesList(true);
			pendingReload = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// after resuming mapSlider from the profile screen, we need to reload
		// the devices list
		this.reloadIfPending();

		// first data load, delayed
		if (initialLoadDone == false) {
			// The first load is delayed by 1500 ms and runs once. It reads the map from the
			// fragment and uses it without a null check.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// load devices list
					refreshDevicesList(false);
					// init @MapFragment
					map = mapFragment.getMap();

					// Bottom padding of 65dp keeps zooming and centering within the part of the
					// map that stays visible.
					map.setInfoWindowAdapter(new MapInfoWindowAdapter(context));
					// set the map paddings, from the bottom so we can zoom on the region that is visible
					map.setPadding(0, 0, 0, AppUtils.dpToPx(65, context));
					// set marker click listener
					map.setOnMarkerClickListener(markerClickListener);

					// Marker templates exist before any loader result reaches the scroll handler.
					rebuildMarkers();

					// add timeline adapter to timeline listview
					try {
						// devices loader
						getLoaderManager().initLoader(3, null, loaderCallbacks);

						// location history loader, timeline points changes
						cursorLoader = getLoaderManager().initLoader(20, null, loaderCallbacks);
						// forceLoad starts loader 20 at once, even when initLoader returned an
						// existing loader.
						cursorLoader.forceLoad();
					} catch (IllegalStateException e) {
						// happens on quick going back and forth from timeline
						this.getClass().getName();
					}
					// Set after the loaders start or fail, so a later onResume never repeats this
					// block.
					initialLoadDone = true;
				}
			}, 1500);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {

		Loader<Cursor> theLoader = null;
		
		switch (id) {
		// rangeStart is selectedDay in unix seconds. The selection binds both bounds, and BETWEEN
		// includes each of them.
		case 20: // location history loader
			// add the day arg
			rangeStart = (int) ((selectedDay.getTimeInMillis()) / 1000);
			// The range is inclusive and ends at the last second before the next local midnight,
			// so days with 23 or 25 hours are covered exactly.
			rangeEnd = AppUtils.lastSecondOfDay(selectedDay);
			// the visible readings of the range, oldest first
			theLoader = new androidx.loader.content.CursorLoader(context, new ReadingsContract(context).getContentUri(), null,
					"_visibility = 1 AND _timestamp BETWEEN ? AND ?", new String[] { String.valueOf(rangeStart), String.valueOf(rangeEnd) }, "_timestamp asc");
			// Reads selectedDay each time, so a restart picks up a newly chosen day.
			break;
		case 3: // devices loader
			// All devices, ordered by id. The result itself is not read; it only triggers a
			// refresh of the avatar strip.
			theLoader = new androidx.loader.content.CursorLoader(context, (new DevicesContract(context)).getContentUri(), DevicesContract.columns, null, null, "_deviceId asc");
			break;

		default:
			break;
		}

		return theLoader;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onLoaderReset(Loader loader) {
		// Only the history loader clears data on reset.
		switch (loader.getId()) {
		case 20: // location history loader
			if (adapter != null) {
				// Empties the minute strip when loader 20 is reset.
				showReadings(null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs 1500 ms later. The first run inflates the avatar strip once and adds it to
	 * svListDevices. Later runs only refresh, and only when forced. So the unforced first call
	 * from onResume just builds the strip.
	 */
	private void refreshDevicesList(final boolean forced) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (devicesList == null) {
					// get reference to the devices list, populate with DeviceAvatar list
					final HorizontalScrollView sv = (HorizontalScrollView) rootView.findViewById(R.id.svListDevices);
					devicesList = (DevicesList) inflater.inflate(R.layout.devices_list, null);
					devicesList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					devicesList.setOnAvatarClickListener(avatarClickListener);
					devicesList.setOnAddDeviceClickListener(addDeviceClickListener);
					devicesList.setActivity(getActivity());
					devicesList.setSelectedDevice(((Main) context).getSelectedDevice());
					sv.addView(devicesList);
					sv.invalidate();
				}
				if (devicesList != null && forced) {
					devicesList.refresh();
				}
			}
		}, 1500);
	}

	/**
	 * Does nothing when the id already matches, ignoring case. Otherwise it updates the avatar
	 * strip, the main activity and the field before restarting loader 20. devicesList must already
	 * exist, since it is used without a null check.
	 */
	public final void selectDevice(Device device) {
		if (selectedDevice.getDeviceId() != null && !device.getDeviceId().equalsIgnoreCase(selectedDevice.getDeviceId())) {
			showLoading();
			devicesList.setSelectedDevice(device);
			((Main) context).setSelectedDevice(device);
			this.selectedDevice = device;
			this.restartDataLoader();
		}
	}

	/**
	 * Free accounts go to the upgrade screen. Others open ContactsScreen with request code 199,
	 * which onActivityResult handles.
	 */
	public final void addDevice() {
		AnalyticsTracker.logEvent("clk", "timeline_addDevBtn");
		if (DeviceAccountStatus.isFreeAccount()) {
			context.startActivity(new Intent(context, NewUpgradeScreenActivity.class));
		} else {
			final Intent intent = new Intent(context, ContactsScreen.class);
			// contacts screen request
			startActivityForResult(intent, 199);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts the analytics session that onStop ends.
		AnalyticsTracker.startSession(getActivity());
		AnalyticsTracker.logEvent("open", "mapSlider_actSelf");
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.endSession();
	}

	final void updateDateLabel() {
		// The label shows the upper-cased short month name in the default locale, a space, and the
		// day from AppUtils.formatTwoDigits.
		final TextView tvSelectedDay = (TextView) rootView.findViewById(R.id.tvDatePicker);
		// format date
		final String monthName = String.valueOf(selectedDay.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()))
				.toUpperCase(Locale.getDefault());
		final String monthDay = AppUtils.formatTwoDigits(Integer.valueOf(selectedDay.get(Calendar.DAY_OF_MONTH)));
		tvSelectedDay.setText(monthName + " " + monthDay);
	}

	public final void showUpgradePopup() {
		AnalyticsTracker.logEvent("open", "mapSliderupgradeNeededPopup");

		// prepare the alert box
		final AlertDialog alertBox;
		// The dialog uses the Holo light theme. Its single button opens the upgrade screen.
		alertBox = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog)).create();
		alertBox.setTitle(context.getString(R.string.premium_up));
		alertBox.setMessage(context.getString(R.string.premium_warning));
		alertBox.setCancelable(true);
		alertBox.setCanceledOnTouchOutside(true);
		alertBox.setButton(DialogInterface.BUTTON1, context.getString(R.string.upgrade), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				context.startActivity(new Intent(context, NewUpgradeScreenActivity.class));
			}
		});
		alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling and dismissing both set the flag to false.
				upgradePopupDismissed = false;
			}
		});
		alertBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				upgradePopupDismissed = false;
			}
		});
		alertBox.show();
	}

	/**
	 * A short method that takes care about the restart of the data loader
	 */
	final void restartDataLoader() {
		// restartLoader drops the old loader 20 and creates a new one through onCreateLoader, so
		// changes to selectedDay or selectedDevice take effect. An IllegalStateException while
		// detached is ignored.
		try {
			// location history loader
			cursorLoader = getLoaderManager().restartLoader(20, null, loaderCallbacks);
			cursorLoader.forceLoad();
		} catch (IllegalStateException e) {
			// happens on quick going back and forth from timeline
			this.getClass().getName();
		}
	}
	
	/*
	 * Timeline loading control
	 */
	public final void hideLoading() {
		// Hides the overlay only when it is visible, so repeated calls do nothing.
		if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
			loadingLayout.setVisibility(View.GONE);
		}
	}
	public final void showLoading() {
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Local midnight of today in unix seconds, the threshold for a day counting as today.
	 */
	private static int getTodayStart() {
		final Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		// start of today as unix time
		return AppUtils.millisToSeconds(today.getTimeInMillis());
	}

	/**
	 * Clears the live-marker cache and prepares one marker template per known device: placed at
	 * 0,0, anchored near the center, titled with the device id for the click listener, and with an
	 * unlabeled icon. Markers are added only when a reading is drawn.
	 */
	private void rebuildMarkers() {
		// transform marker list for the current user account
		markers.clear();
		markerOptions.clear();

		MarkerOptions markerOption;
		
		for (final Device d : deviceRepository.getDevices()) {
			markerOption = new MarkerOptions();
			markerOption.position(new LatLng(0, 0));
			markerOption.anchor(0.44f, 0.44f);
			markerOption.title(d.getDeviceId());
			BitmapDescriptor marker = BitmapDescriptorFactory.fromBitmap(AppUtils.getLabeledMarker(context, d, null));
			markerOptions.put(d.getDeviceId(), markerOption.icon(marker));
		}
	}

	/**
	 * Puts the readings of the cursor (rows of the readings table) on the minute strip, each in the
	 * list of its minute of the day; a null cursor empties the strip.
	 */
	private void showReadings(Cursor cursor) {
		// Each minute gets a new empty list, so readings of the previous day or device never
		// remain. With a null cursor, all 1440 lists stay empty.
		for (int minute = 0; minute < 24 * 60; minute++) {
			readingsByMinute.put(minute, new ArrayList<DeviceStatus>());
		}
		for (boolean row = cursor != null && cursor.moveToFirst(); row; row = cursor.moveToNext()) {
			// A row's index is _hour * 60 + _minute, for example 9 and 15 give 555. A row with an
			// hour or minute outside 0-23 or 0-59 finds no list.
			final int minute = cursor.getInt(cursor.getColumnIndex("_hour")) * 60 + cursor.getInt(cursor.getColumnIndex("_minute"));
			// Each row is looked up again by its _id through the reading service, rather than read
			// from the cursor's columns.
			readingsByMinute.get(minute).add(new DeviceStatus(dataManager.getReading(cursor.getLong(cursor.getColumnIndex("_id"))), context));
		}
	}

	/**
	 * Reloads the devices list when returning from the contacts screen
	 */
	@Override
	public void onActivityResult(int req, int res, Intent data) {
		/**
		 * if the user doesn't do anything on the contacts screen... then nothing to refresh either
		 */
		if (res != 0) {
			// A non-zero result code is anything but RESULT_CANCELED. Then request 199 refreshes
			// both the avatar strip and the side menu, and any exception is ignored.
			switch (req) {
				case 199: // contacts screen request
					try {
						refreshDevicesList(true);
						((Main) activity).getSideMenu().getDevicesSection().refresh();
					} catch (Exception e) {
						this.getClass().getName();
					}
					break;
			}
		}
	}

	public final void openProfile(String deviceId) {
		this.getClass().getName();
		// A null id falls back to the selected device. Without one, nothing opens.
		if (deviceId == null) {
			if (selectedDevice == null || selectedDevice.getDeviceId() == null) {
				return;
			} else {
				deviceId = selectedDevice.getDeviceId();
			}
		}
		// Passes the timestamp of the device's last drawn reading, or -1 when none was drawn.
		int readingTimestamp = -1;

		if (readingTimestamps.containsKey(deviceId)) {
			readingTimestamp = readingTimestamps.get(deviceId);
		}

		final Bundle bundle = new Bundle();

		bundle.putString("deviceId", deviceId);
		bundle.putInt("readingTimestamp", readingTimestamp);

		// Arguments reach ProfileScreen through its static field, which is set just before the
		// fragment is shown.
		ProfileScreen.arguments = bundle;
		
		((Main) activity).showFragment(new ProfileScreen(), Boolean.valueOf(true));
	}

}
