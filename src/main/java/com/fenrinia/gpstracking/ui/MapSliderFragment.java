/*
 * Shows one day of stored device readings on a map, with a horizontal list of 1440 one-minute
 * slots that moves each device's marker as it is scrolled, plus an on-demand live tracking mode. A
 * full load (LoadReadingsTask) or a merge of newer rows (LoadNewReadingsTask) runs queryReadings
 * on a worker thread to fill readingsBySlot, firstReadings and latestReadings.
 * showLastOrFirstReading then scrolls the list and draws the chosen reading through
 * showReadingMarker or showReadingMarkerWithTime. Live mode starts in startRealTimeRequest, is fed
 * by realTimeHandler messages, and ends through stopRealTime or the createRealTimeDialog buttons,
 * with static flags such as realTimeRunning shared between instances. Work triggered from outside
 * arrives as runnables handed to ZmApplication's setTask methods, registered on resume or show and
 * cleared on pause or hide; no readings load until onMapReady has built the marker options and
 * forced the first load.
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
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.ReadingBase;
import com.brarinix.fenrinia.api.agenda.TableStore;
import com.brarinix.fenrinia.api.data.providers.DevicesContract;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.readings.ReadingService;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.services.ServiceFactory;
import com.brarinix.fenrinia.api.sync.RealTimeSync;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.CheckinPoller;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.ReadingListAdapter;
import com.fenrinia.gpstracking.adapters.items.DeviceStatus;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.AdManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.realtime.RealTimeRunnable;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;
import com.fenrinia.gpstracking.ui.maputils.MapInfoWindowAdapter;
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
 * Serves as its own loader callback for the device cursor, as the map's ready callback, and as the
 * AnimatedDevicesList controller that showDevicesList passes to the device strip. Most state lives
 * in instance fields touched from the UI thread, the AsyncTask workers and posted runnables, while
 * a few static fields outlive the instance.
 */
public class MapSliderFragment extends ZmFragment implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, OnMapReadyCallback,
        AnimatedDevicesList.Controller {
    /**
     * Zoom used by centerSelectedMarker. The camera idle listener overwrites it once the first
     * full load has set lastSyncDay, and because it is static it carries over to later instances.
     */
    private static float mapZoom = 15;
    /**
     * Extra step that the Yes button of createRealTimeDialog runs once, and only while a live
     * session is still running. The No button and stopRealTime reset it to null.
     */
    private static Runnable pendingAction;
    /**
     * When true, the Yes button of createRealTimeDialog opens MapTimelineFragment instead of
     * running its confirm steps, then resets this flag to false.
     */
    private static boolean switchToDeviceOnCancel;
    private View rootView;
    private LinearLayout loadingLayout;
    private Calendar selectedDay;
    private SimpleDateFormat timeFormat;
    private ImageView realTimeButton;
    /**
     * Static so that the static startRealTimeRequest and createRealTimeDialog can enable or
     * disable it. onCreateView replaces it with a new list for each view, and LoadReadingsTask
     * attaches it to timelineWrapper.
     */
    static HListView timelineList;
    private LinearLayout calendarPickerLayout;
    private ImageView mapDisplayButton;
    private LinearLayout timelineWrapper;
    public static boolean realTimeActive;
    private SettingsStore prefs;
    private LayoutInflater layoutInflater;
    /**
     * Last reading drawn for the selected device from the timeline. refreshRunnable and
     * onHiddenChanged redraw it, and the marker click passes it to the profile options dialog.
     */
    private DeviceStatus selectedPosition;
    Activity hostActivity;
    private LinearLayout screenElementsLayout;
    private ImageView collapseView;
    private GoogleMap map;
    private Device loggedUser;
    private List<Device> devices;
    Device selectedDevice;
    private Reading selectedReading;
    private Dialog calendarDialog;
    private androidx.appcompat.app.AlertDialog progressDialog;
    private TextView realTimeButtonLabel;
    private ZmApplication app;
    /**
     * Handed to ZmApplication.setTask62B in onCreateView and again in onMapReady; running it only
     * writes a log line.
     */
    private Runnable updateLocationSharingRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.info("threads", "updateLocationSharing");
        }
    };
    /**
     * Per device id, the reading from the last row queryReadings handled. showLastOrFirstReading
     * uses it when the selected day is today or later. The map stays null until the first query
     * runs.
     */
    private Map<String, Reading> latestReadings;
    /**
     * Per device id, the reading from the first row queryReadings saw since the last full load. A
     * merge never replaces an entry that is already here. Used for days before today.
     */
    private Map<String, Reading> firstReadings;
    AdManager bannerAd;
    boolean isBannerShown = false;
    private Device ownDevice;
    private DeviceAccountStatus userSettings;
    private LinearLayout adHolderLayout;
    LinearLayout admobLayout;
    private TableStore readingsDb;
    private ZmMapSliderCalendarView calendarView;
    private ReadingListAdapter timelineAdapter;
    /**
     * Wall-clock milliseconds of the last parsed live reading, or 0 when there is none. The JSON
     * error path compares against it to give up after 120000 ms of bad messages.
     */
    private long lastRealTimeReceived;
    Context context;
    androidx.appcompat.app.AlertDialog realTimeDialog;
    CountDownTimer countDownTimer;
    private Runnable timelineUpdater;
    /**
     * Raised by requestRealTime before the user confirms. The first live reading that arrives
     * while the waiting dialog is open lowers it and closes that dialog.
     */
    private static boolean realTimeRequested;
    private ProgressBar progressBar;
    private AnimatedDevicesList devicesList;
    private ReadingService readingsStore;
    /**
     * True from startRealTimeRequest until stopRealTime, the end of the countdown, or the Yes
     * button of createRealTimeDialog. realTimeHandler ignores payload messages while it is false.
     */
    static boolean realTimeRunning;
    private Calendar accountCreationDay;
    private boolean isParentAccount = false;
    /**
     * Holds this fragment so the runnable posted in onMapReady can pass it to initLoader, where
     * the keyword this would name the runnable instead.
     */
    private androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = this;
    /**
     * Consumes every marker tap. For an admin or parent owner it opens the profile options dialog
     * for selectedPosition, first asking to end a live session if one is running. For any other
     * owner the tap does nothing.
     */
    public GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (ownDevice.isAdminOrParent()) {
                if (MapSliderFragment.realTimeRunning) {
                    MapSliderFragment.createRealTimeDialog(
                            context, new Runnable() {
                                @Override
                                public void run() {
                                    androidx.appcompat.app.AlertDialog dialog = AppUtils
                                            .createProfileOptionsDialog(
                                                    context,
                                                    selectedPosition
                                                            .getDevice(), selectedPosition);
                                    if (dialog != null) dialog.show();
                                }
                            }).show();
                } else {
                    if (ownDevice.isAdminOrParent()) {
                        androidx.appcompat.app.AlertDialog dialog = AppUtils
                                .createProfileOptionsDialog(
                                        context, selectedPosition.getDevice(),
                                        selectedPosition);
                        if (dialog != null)
                            dialog.show();
                    } else {
                        openDeviceDetails();
                    }
                }
            }
            // Returning true stops the map's default reaction to the tap, which would move the
            // camera and open the info window.
            return true;
        }

    };
    /**
     * Templates built by buildMarkerOptions, one per stored device and keyed by device id. The
     * show methods add a live marker from these the first time each device is drawn.
     */
    private Map<String, MarkerOptions> markerOptionsByDevice = new HashMap<String, MarkerOptions>();
    /**
     * Markers currently on the map, keyed by device id. buildMarkerOptions removes them all, and
     * the show methods add them back as readings arrive.
     */
    private Map<String, Marker> markersByDevice = new HashMap<String, Marker>();
    /**
     * Epoch seconds of the loaded day. The start is the local midnight of selectedDay; the end is
     * the last second before the next midnight.
     */
    private int startTimestamp = 0;
    private int endTimestamp = 0;
    /**
     * Epoch seconds at which the last full load finished, or 0 before that. A LoadNewReadingsTask
     * reads rows from this second up to endTimestamp, and the camera idle listener stores the zoom
     * only once this is non-zero.
     */
    private int lastSyncDay = 0;
    /**
     * Set in onCreateView to 30000 for parent accounts and 60000 for others. It also sets the
     * length of the live-mode waiting countdown.
     */
    int refreshIntervalMs = 30000;
    int sliderHeightOffset = 100;
    private Toast toast = null;
    private Store deviceRepository;

    private static HashMap<String, Integer> deviceTimestamps = new HashMap<String, Integer>();
    /**
     * Keyed by the millisecond value of selectedDay; set to true once a server sync for that day
     * reports done. showLastOrFirstReading then shows the no-location toast instead of syncing
     * again.
     */
    private Map<Long, Boolean> dayCompletionFlags = new HashMap<Long, Boolean>();
    private int visibleSlots = 10;
    /**
     * Timeline data, indexed by hour * 60 + minute from 0 to 1439. Each entry holds that minute's
     * readings for all devices, or null when there are none. The adapter, the scroll listener and
     * queryReadings all share this one instance.
     */
    private SparseArray<List<DeviceStatus>> readingsBySlot = new SparseArray<List<DeviceStatus>>();
    /**
     * Device lookup used by queryReadings and refreshed from the store on each query. Entries are
     * added or replaced but never removed.
     */
    private Map<String, Device> devicesById = new HashMap<String, Device>();
    private int lastDayOfMonth = 0;
    private boolean isLoadingNewReadings = false;
    /**
     * True for 30 s after the centred timeline slot last changed. While it is set,
     * newReadingsRunnable starts no merge.
     */
    boolean updatePending = false;
    /**
     * Set by check-in message 2 or by reloadTimeline. A finished LoadNewReadingsTask clears it 6 s
     * later.
     */
    boolean checkinPending = false;
    /**
     * True once a live reading has arrived in the current session. While it is true, timeline
     * scrolling, refreshRunnable and showLastOrFirstReading leave the markers alone.
     */
    Boolean isRealTimeActive = false;
    private Handler handler = new Handler();
    /**
     * True while a server sync for the selected day is outstanding. registerReadingHandlers does
     * nothing meanwhile, so the sync's task 5 runnable is not replaced.
     */
    private boolean isDayLoading = false;
    /**
     * Set when a day sync finishes as done, so the next calendar tap rebuilds the picker dialog
     * instead of showing the cached one.
     */
    private boolean isCalendarStale = false;
    private boolean isApi18Plus = true; // True when the device runs API level 18 or higher

    /**
     * Merge load that reads only rows stamped between lastSyncDay and endTimestamp. It writes
     * their minutes into readingsBySlot without clearing the other minutes. For example, with
     * lastSyncDay still 0 before any full load, the window starts at the epoch and covers every
     * row up to the end of the day.
     */
    public final class LoadNewReadingsTask extends AsyncTask {

        /**
         * Both bounds are read when the task is constructed, so a later change of day or sync time
         * does not move a task that already exists.
         */
        private int startSlot = lastSyncDay;
        private int endSlot = endTimestamp;

        public LoadNewReadingsTask() {
            Logger.debug("QuentinMapTask", "LoadNewReadingsTask()");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Logger.debug("QuentinMapTask", "LoadNewReadingsTask() - doInBackground()");
            // Runs on a worker thread. From here queryReadings writes readingsBySlot and both
            // reading maps, while the UI thread may be reading them.
            return queryReadings(
                    startSlot,
                    endSlot, false);
        }

        @Override
        protected void onPreExecute() {
            Logger.debug("QuentinMapTask", "LoadNewReadingsTask() - onPreExecute()");
            isLoadingNewReadings = true;
        }

        @Override
        protected void onPostExecute(final Object result) {
            Logger.debug("QuentinMapTask", "LoadNewReadingsTask() - onPostExecute()");
            try {
                // Cleared first, so an exception later in this block cannot leave later merges
                // blocked.
                isLoadingNewReadings = false;
                if (checkinPending) {
                    Runnable updateFlag = new Runnable() {
                        @Override
                        public void run() {
                            Logger.info("threads", "updateCheckinFlag");
                            checkinPending = false;
                        }
                    };
                    // Keeps checkinPending raised for 6000 ms after the merge ends. The runnable
                    // is posted to the shared handler and is never cancelled in this class.
                    handler.postDelayed(updateFlag, 6000);
                }
                // The adapter wraps readingsBySlot itself, so notifying it is enough for the
                // merged minutes to appear.
                if (timelineAdapter != null) timelineAdapter.notifyDataSetChanged();
                showLastOrFirstReading();
            } catch (Exception ex) {
                Logger.debug(getClass().getName(), "LoadNewReadingsTask - onPostExecute() - Error");
            }
        }
    }

    /**
     * Full load for the window passed in. It empties every slot, refills the slots from the
     * database, then rebuilds the adapter, registers the handlers again and refreshes the device
     * strip.
     */
    public final class LoadReadingsTask extends AsyncTask {

        private int startSlot;
        private int endSlot;

        public LoadReadingsTask(int start, int end) {
            startSlot = start;
            endSlot = end;
            Logger.debug("QuentinMapTask", "LoadReadingsTask()");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Logger.debug("QuentinMapTask", "LoadReadingsTask() - doInBackground()");
            queryReadings(
                    startSlot, endSlot, true);
            return true;
        }

        @Override
        protected void onPreExecute() {
            showLoading();
            Logger.debug("QuentinMapTask", "LoadReadingsTask() - onPreExecute()");
            // All 1440 minutes of the day are reset to null first, because queryReadings writes
            // only the minutes that have rows. Without this, minutes left over from the previously
            // shown day would remain.
            for (int i = 0; i < 24 * 60; i++) {
                readingsBySlot.put(i, null);
            }
        }

        @Override
        protected void onPostExecute(final Object result) {
            Logger.debug("QuentinMapTask", "LoadReadingsTask() - onPostExecute()");
            try {
                // A new adapter is bound to the same readingsBySlot and to the device that is
                // selected at this moment.
                timelineAdapter = new ReadingListAdapter(context, readingsBySlot,
                        selectedDevice.getDeviceId());

                timelineList.setAdapter(timelineAdapter);

                // The list is attached once per view. A later full load finds a child already in
                // the wrapper and only swaps the adapter.
                if (timelineWrapper.getChildCount()<=0)
                    timelineWrapper.addView(timelineList);

                showLastOrFirstReading();
                registerReadingHandlers();
                showDevicesList();
            } catch (Exception ex) {
                Logger.debug(getClass().getName(), "LoadReadingsTask - onPostExecute() - Error");
            }
            // This line is reached even when the block above failed, so the next merge starts from
            // the current second.
            lastSyncDay = AppUtils.millisToSeconds(System.currentTimeMillis());
        }
    }

    /**
     * Runs on the UI thread. Message 1 carries a live reading for the selected device. The two
     * RealTimeSync error codes end the session with a notice. Message 3 resets the live button and
     * the timeline.
     */
    final Handler realTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && realTimeRunning) {
                String response = msg.getData().getString("response");
                try {
                    // The payload nests data, reading, pos and loc. Each level is read with
                    // getString and then parsed again into a JSONObject.
                    JSONObject responseJson = new JSONObject(response);
                    String data = responseJson.getString("data");
                    JSONObject dataJson = new JSONObject(data);
                    String readingText = dataJson.getString("reading");
                    JSONObject readingJson = new JSONObject(readingText);
                    String posText = readingJson.getString("pos");
                    JSONObject posJson = new JSONObject(posText);
                    String locText = posJson.getString("loc");
                    JSONObject locJson = new JSONObject(locText);
                    DeviceStatus deviceStatus = new DeviceStatus(readingJson, context);
                    deviceStatus.loadFromJson(context, posJson);
                    deviceStatus.loadFromJson(context, locJson);
                    deviceStatus.setDevice(selectedDevice);
                    // The server time is in milliseconds, while markers and the timeline use
                    // seconds.
                    int timestamp = ApiUtils.millisToSeconds(dataJson.getLong("time"));
                    deviceStatus.setTimestamp(timestamp);

                    lastRealTimeReceived = Calendar.getInstance().getTime().getTime();
                    // Only the first reading of a requested session, arriving while the waiting
                    // dialog is still open, closes that dialog and keeps the screen on.
                    if (!isRealTimeActive && realTimeRequested && realTimeDialog.isShowing()) {
                        AnalyticsTracker.logEvent("_realTime_conect", "mapSlider_realTimeBtn_");

                        realTimeRequested = false;
                        realTimeDialog.dismiss();
                        hostActivity.getWindow()
                                .addFlags(
                                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    // API 18 and up draw the time-stamped marker; older levels draw the plain one.
                    if (isApi18Plus) {
                        showReadingMarkerWithTime(deviceStatus);
                    } else {
                        showReadingMarker(deviceStatus);
                    }

                    isRealTimeActive = true;
                    devicesList.blinkDevice(deviceStatus);
                } catch (JSONException e) {
                    // A malformed message ends the session only when the last good message is more
                    // than 120000 ms old. For example, with the last good message at second 0, a
                    // bad one at 150 s stops the session, while one at 60 s is ignored. If no good
                    // message has arrived yet, nothing happens.
                    if (lastRealTimeReceived > 0) {
                        long lastReceivedSinceMillis = Calendar.getInstance().getTime().getTime() - lastRealTimeReceived;
                        if (lastReceivedSinceMillis > 120000L) {
                            lastRealTimeReceived = 0;
                            stopRealTime();
                            Logger.info(MapSliderFragment.class.getName(),
                                    "Stopped receiving child realtime readings.");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (msg.what == RealTimeSync.MSG_SYNC_ERROR) {
                if (realTimeDialog.isShowing()) {
                    realTimeDialog.dismiss();
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.realtime_not_available));
                    builder.setCancelable(true);
                    builder.show();
                }
                hostActivity.getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                stopRealTime();
            } else if (msg.what == RealTimeSync.MSG_CANCEL_ERROR) {
                if (realTimeDialog.isShowing()) {
                    realTimeDialog.dismiss();
                    String msgText = getString(
                            R.string.realtime_declined_by_parent).replace(
                            "|device_name|", selectedDevice.getName());
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                    builder.setMessage(msgText);
                    builder.setCancelable(true);
                    builder.show();
                }
                hostActivity.getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                stopRealTime();
            } else if (msg.what == 3) {
                timelineList.setEnabled(true);
                if (realTimeButton != null) {
                    realTimeButton.invalidate();
                    realTimeButton.clearAnimation();
                    if (Build.VERSION.SDK_INT >= 14 && realTimeButton != null) {
                        realTimeButton.animate().cancel();
                    }
                    if (realTimeButtonLabel != null)
                        realTimeButtonLabel.setText(getString(R.string.toolbar_button_realtime));
                    realTimeButton.setImageResource(R.drawable.icon_rt_realtime);
                }
                hostActivity.getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Registered through ZmApplication.setTask1A. Outside a live session it rebuilds all markers,
     * redraws the last selected reading and runs an unforced load, which merges newer rows when
     * the day is unchanged. The toolbar support item is refreshed in both cases.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRealTimeActive) {
                buildMarkerOptions();

                if (isApi18Plus) {
                    showReadingMarkerWithTime(selectedPosition);
                } else {
                    showReadingMarker(selectedPosition);
                }

                loadDayAndDevice(false);
            }

            // Casting to Main requires the host activity to be Main.
            ToolbarManager supportActionbar = ((Main) hostActivity).getToolbarFactory();
            if (supportActionbar != null)
                supportActionbar.refreshSupportItem();
        }
    };
    /**
     * Registered as tasks 57 and 5. It starts a merge only when no merge is running, no timeline
     * move happened in the last 30 s, and the loaded day starts at or after today's midnight. For
     * example, with today selected and the list idle it runs, but with yesterday selected it
     * returns.
     */
    private Runnable newReadingsRunnable = new Runnable() {
        @Override
        public void run() {

            if (!isLoadingNewReadings) {
                if (updatePending)
                    return;
                if (isLoadingNewReadings)
                    return;
                if (!isSelectedDayPast())
                    return;
            } else {
                if (isLoadingNewReadings)
                    return;
            }

            new LoadNewReadingsTask().execute();
        }
    };
    /**
     * Public hook that only refreshes the drawer menu.
     */
    public Runnable updateDevicesAfterInvitation = new Runnable() {
        @Override
        public void run() {
            Logger.info("threads", "updateDevicesListAfterInvitation");
            ((Main) hostActivity).getToolbarFactory().getDrawerToggle().refreshMenu();
        }
    };
    /**
     * Registered as task 84 in onResume, and hides the banner holder. The runnable below,
     * registered as task 85, shows the holder again.
     */
    private Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (admobLayout != null) admobLayout.setVisibility(View.GONE);
        }
    };

    private Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (admobLayout != null) admobLayout.setVisibility(View.VISIBLE);
        }
    };

    View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Builds the view and its services but loads no readings; loading starts after onMapReady.
     * loadSelectedDevice must run after hostActivity, deviceRepository and userSettings are set
     * up, and before the account check below, which reads the isParentAccount value it sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.map_slider, container, false);
        layoutInflater = inflater;

        // context and hostActivity are the same object from getActivity(); later code casts both to Main.
        context = getActivity();
        hostActivity = getActivity();
        readingsDb = new TableStore(context);
        deviceRepository = DeviceManager.getStore(context);

        layoutInflater = inflater;
        userSettings = new DeviceAccountStatus(context);
        app = (ZmApplication) getActivity().getApplication();
        prefs = ZmApplication.getSettings();
        readingsStore = ReadingServiceFactory.create(context);
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        try {
            // JELLY_BEAN_MR2 is API level 18, the threshold for the time-stamped markers.
            isApi18Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        } catch (Exception e) {
            Logger.debug(this.getClass().getName(), "Problably the version code is string.");
            isApi18Plus = false;
        }

        // On the first call selectedDevice is still null, so no device switch is triggered before
        // the device strip exists.
        loadSelectedDevice();

        sliderHeightOffset = AppUtils.dpToPx(45, context);

        loadingLayout = (LinearLayout) rootView.findViewById(R.id.llLoadMapSlider);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoadProfile);
        progressBar.getIndeterminateDrawable().setColorFilter(
                androidx.core.content.ContextCompat.getColor(context, R.color.base_color_primary),
                PorterDuff.Mode.SRC_IN);

        mapDisplayButton = (ImageView) rootView.findViewById(R.id.changeMapDisplay);
        mapDisplayButton.setOnClickListener(mapTypeClickListener);
        updateMapTypeIcon();

        showLoading();

        // Today at local midnight. Only hour, minute and second are cleared; the milliseconds keep
        // their current value.
        selectedDay = Calendar.getInstance();
        selectedDay.set(Calendar.HOUR_OF_DAY, 0);
        selectedDay.set(Calendar.MINUTE, 0);
        selectedDay.set(Calendar.SECOND, 0);

        ownDevice = DeviceManager.getInstance(context).getDevice();

        // accountCTime holds epoch seconds as text. A missing or non-numeric value makes
        // Integer.valueOf throw NumberFormatException, so creating the view requires this
        // preference to be stored.
        long createdTime = AppUtils.secondsToMillis(Integer.valueOf(prefs.getValue(
                "accountCTime")).intValue());
        accountCreationDay = Calendar.getInstance();
        accountCreationDay.setTimeInMillis(createdTime);

        // Built in code rather than from the layout; LoadReadingsTask adds it to timelineWrapper
        // after the first full load.
        timelineList = new HListView(context);
        timelineList.setBackgroundColor(0);
        timelineList.setDivider(androidx.core.content.ContextCompat.getDrawable(timelineList.getContext(), android.R.color.transparent));
        timelineList.setSelector(android.R.color.transparent);
        timelineList.setClickable(false);
        timelineList.setFadingEdgeLength(0);

        timelineList.setOnScrollListener(scrollListener);

        screenElementsLayout = ((LinearLayout) rootView.findViewById(R.id.llScreenElements));
        calendarPickerLayout = ((LinearLayout) rootView.findViewById(R.id.llOpenCalendarPicker));
        collapseView = (ImageView) rootView.findViewById(R.id.ivCollapse);
        timelineWrapper = (LinearLayout) rootView.findViewById(R.id.llHsTimelineWrapper);

        collapseView.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.base_color_primary));

        calendarPickerLayout.setOnClickListener(calendarClickListener);
        updateDateLabel();

        // Parent accounts get the device strip and a 30 s interval. Other accounts have the screen
        // elements row hidden and a 60 s interval.
        if (isParentAccount) {
            refreshIntervalMs = 30000;
            showDevicesList();
        } else {
            refreshIntervalMs = 60000;
            screenElementsLayout.setVisibility(View.GONE);
        }

        ZmApplication.setTask62B(updateLocationSharingRunnable);

        admobLayout = (LinearLayout) rootView.findViewById(R.id.llAdmob);
        adHolderLayout = (LinearLayout) rootView.findViewById(R.id.llAdholder);

        return rootView;
    }

    @Override
    public String getScreenName() {
        return ScreenNames.screenNames.get(MapSliderFragment.class.getName());
    }

    /**
     * Static and given the fragment, so retry and dialog callbacks can reach the instance. With a
     * selected device, it marks the session as running, asks RealTimeSync and RealTimeRunnable for
     * live positions, disables the timeline and shows a waiting dialog with a countdown of
     * refreshIntervalMs. Without a selected device it does nothing.
     */
    private static void startRealTimeRequest(final MapSliderFragment controller) {
        AnalyticsTracker.logEvent("clk", "mapSlider_realTimeBtn_");
        Device device = controller.selectedDevice;

        if (device != null) {
            realTimeRunning = true;

            String deviceId = device.getDeviceId();

            controller.hostActivity.getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            RealTimeSync sync = ServiceFactory.create((controller.context));
            // The same request id, the current Unix time in seconds, goes to RealTimeSync and to
            // RealTimeRunnable.
            int requestId = ApiUtils.toUnixSeconds(Calendar.getInstance());
            sync.setHandler(controller.realTimeHandler);
            sync.setDeviceId(deviceId);
            sync.requestRealTime(requestId);
            RealTimeRunnable.getRealTimePositions(
                    String.valueOf(requestId), deviceId, controller.realTimeHandler);
            // stopRealTime and the Yes handler of createRealTimeDialog reach the device strip and
            // isRealTimeActive through this static reference.
            RealTimeRunnable.listener = controller;

            controller.showLastOrFirstReading();

            // The timeline stays disabled until stopRealTime, message 3 or a dialog handler
            // enables it again.
            MapSliderFragment.timelineList.setEnabled(false);

            final String msgText = controller.getString(R.string.loading_realtime_message).replace(
                    "|deviceName|",
                    controller.selectedDevice.getName());
            View dialogView = controller.hostActivity.getLayoutInflater().inflate(
                    R.layout.progress_dialog_with_text, null);
            ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.pbDialogProgress);
            progressBar
                    .getIndeterminateDrawable()
                    .setColorFilter(
                            androidx.core.content.ContextCompat.getColor(controller.context, R.color.base_color_primary),
                            PorterDuff.Mode.SRC_IN);
            final TextView messageView = (TextView) dialogView
                    .findViewById(R.id.tvDialogMessage);
            messageView.setText(msgText);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(controller.context);
            builder.setView(dialogView);
            controller.realTimeDialog = builder.create();
            // Cancel stops the session only before the first reading arrives; once live data
            // flows, it just closes the dialog.
            controller.realTimeDialog
                    .setButton(DialogInterface.BUTTON_NEGATIVE, controller.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!controller.isRealTimeActive) {
                                        controller.stopRealTime();
                                    }
                                }
                            });
            controller.realTimeDialog.setCancelable(true);
            // Back still closes the dialog without calling stopRealTime. The session stays
            // running, and when the countdown ends it finds the dialog closed and does nothing.
            controller.realTimeDialog.setCanceledOnTouchOutside(false);
            controller.isRealTimeActive = false;
            controller.realTimeDialog.show();
            // Any countdown left from an earlier request is cancelled, so only one countdown can
            // close the dialog.
            if (controller.countDownTimer != null) controller.countDownTimer.cancel();

            // Live positions are shown against today, so the calendar jumps back to it.
            controller.resetToToday();

            controller.countDownTimer = new CountDownTimer(controller.refreshIntervalMs, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    String points = "";
                    // The dots cycle with the seconds left. For example, 28 s gives 28 % 3 = 1 and
                    // one dot, 27 s gives three dots, and 26 s gives two.
                    int seconds = (int) (millisUntilFinished / 1000);
                    int mod = seconds % 3;
                    points = mod == 0 ? "..." : mod == 2 ? ".." : mod == 1 ? "." : "";

                    messageView.setText(msgText + " " + seconds + points);
                }

                @Override
                public void onFinish() {
                    // Ends the wait only if no reading has arrived and the dialog is still open.
                    // It then stops the session and offers a retry.
                    if (!controller.isRealTimeActive && controller.realTimeDialog.isShowing()) {
                        controller.realTimeDialog.dismiss();
                        controller.stopRealTime();
                        realTimeRunning = false;
                        Device device = controller.selectedDevice;
                        Context context = controller.context;
                        String dialogMsg = context.getString(R.string.realtime_dialog_retry)
                                .replace("|deviceName|", device.getName());
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                                context);
                        builder.setMessage(dialogMsg);
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.realtime_tryagain,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        AnalyticsTracker.logEvent("clk", "mapSlider_realTimeRetryBtn_");
                                        ((Main) controller.hostActivity).openFragment(
                                                new MapSliderFragment(),
                                                false);
                                        // The retry opens a new fragment but restarts the request
                                        // on this same controller.
                                        startRealTimeRequest(controller);
                                    }
                                });
                        builder.setNegativeButton(R.string.realtime_dismiss, null);
                        builder.show();
                    }
                }
            }.start();
        }
    }

    /**
     * Tears down a live session from any state: it closes the waiting dialog, lets the screen
     * sleep and stops RealTimeRunnable. Admin or parent owners then get a forced reload of the
     * day; other owners are sent to MapTimelineFragment. onStop always calls this method.
     */
    public void stopRealTime() {
        if (realTimeDialog != null && realTimeDialog.isShowing()) realTimeDialog.dismiss();
        hostActivity
                .getWindow()
                .clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        RealTimeRunnable.pauseRealTime();
        RealTimeRunnable.endRealTime();
        RealTimeRunnable.stopRealTime();

        // timelineList is static and null until a view has been created; in that case the flags
        // below keep their values.
        if (timelineList == null) return;
        timelineList.setEnabled(true);
        isRealTimeActive = false;
        realTimeRunning = false;
        pendingAction = null;
        if (ownDevice.isAdminOrParent()) {
            if (RealTimeRunnable.listener != null) {
                RealTimeRunnable.listener.devicesList.clearBlink();
            }
            loadDayAndDevice(true);
        } else {
            ((Main) hostActivity).openFragment(new MapTimelineFragment(), false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(getActivity());
        AnalyticsTracker.logEvent("open", "mapSlider_actSelf");
    }

    /**
     * Showing the fragment redraws markers, registers the tasks again, catches up on readings and
     * applies any pending alert's day. Hiding it ends a live session and clears the reading tasks
     * and the pending alert.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if ( ! hidden ) {
            app.setLocationState(11);
            ((Main) hostActivity).getToolbarFactory().getDrawerToggle().refreshMenu();
            ((Main) hostActivity).updateToolbarTitle();
        }
        // Hiding during a live session ends the session before the tasks are cleared.
        if ( realTimeRunning && hidden ) {
            stopRealTime();
        }
        if (!hidden) {
            buildMarkerOptions();
            if (isApi18Plus) {
                showReadingMarkerWithTime(selectedPosition);
            } else {
                showReadingMarker(selectedPosition);
            }

            selectDevice(selectedDevice, false);

            if (devicesList != null)
                devicesList.highlightDevice(((Main) hostActivity).getSelectedDevice());
            ZmApplication.setTask1A(refreshRunnable);
            handleRequestedExtras();
        }

        if (hidden) {
            // Stop updaters
            unregisterReadingHandlers();
            isLoadingNewReadings = false;
            selectedReading = null;
            ((Main) hostActivity).setPendingAlert(null);
            return;
        }

        selectDevice(selectedDevice, false);

        // Restore updaters
        registerReadingHandlers();

        // Runs at once, so readings that arrived while hidden are merged without waiting for the
        // next task call.
        newReadingsRunnable.run();

        // Picks up the device and pending alert that Main holds now, either of which may have
        // changed while the fragment was hidden.
        loadSelectedDevice();
        if (selectedDevice != null) selectDevice(selectedDevice, false);

        // A pending alert moves the calendar to its reading's day before the load; only the date
        // part is copied.
        if (selectedReading != null) {
            setCalendarDate(selectedReading, selectedDay);
            loadDayAndDevice(false);
        }
        showDevicesList();

    }

    /**
     * Copies Main's selected device and pending alert into this fragment and reads the account
     * role again. A change of device, compared by id ignoring case, forces a device switch, but
     * only for parent accounts and only when a previous device existed.
     */
    private void loadSelectedDevice() {
        Device away = ((Main) hostActivity).getSelectedDevice();
        boolean isDeviceChanged = selectedDevice != null
                && !away.getDeviceId().equalsIgnoreCase(selectedDevice.getDeviceId());

        selectedDevice = away;
        selectedReading = ((Main) hostActivity).getPendingAlert();
        loggedUser = deviceRepository.getDevice();
        isParentAccount = userSettings.isAccountAdmin();

        if (isParentAccount && selectedDevice != null) {
            if (isDeviceChanged) {
                selectDevice(selectedDevice, true);
            }
        }

    }

    /**
     * Gives ZmApplication newReadingsRunnable as tasks 57 and 5, and refreshDevicesRunnable as
     * task 1B. Nothing happens before the view exists or while a day sync owns task 5.
     */
    public void registerReadingHandlers() {
        // Register readings handlers
        if (hostActivity == null) return;
        if (app == null) return;
        if (isDayLoading) return;
        ZmApplication.setTask57(newReadingsRunnable);
        ZmApplication.setTask5(newReadingsRunnable);
        ZmApplication.setTask1B(refreshDevicesRunnable);
    }

    private void unregisterReadingHandlers() {
        // unregister readings handlers

        if (hostActivity == null) return;
        if (app == null) return;
        Logger.info(getClass().getName(), "unRegisterReadingHandlers() entrou");
        // Tasks 57 and 5 are cleared, while task 1B stays set to refreshDevicesRunnable.
        ZmApplication.setTask57(null);
        ZmApplication.setTask5(null);
        ZmApplication.setTask1B(refreshDevicesRunnable);
    }

    /**
     * The map fragment comes from the layout. getMapAsync later calls onMapReady, where the first
     * load starts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Find the mapfragment state, created from the layout
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.mfMapView);
        // Access the GoogleMap instance asynchronously
        mapFragment.getMapAsync(this);
    }

    /**
     * Registers the tasks again, restores a pending alert's date, hooks up the banner tasks, shows
     * the banner once, and may sync today's readings from the server.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(isVisible()) {
            app.setLocationState(11);
            ((Main) hostActivity).getToolbarFactory().getDrawerToggle().refreshMenu();
            ((Main) hostActivity).updateToolbarTitle();
        }

        if (devicesList != null)
            devicesList.highlightDevice(((Main) hostActivity).getSelectedDevice());

        registerReadingHandlers();
        if (selectedReading != null) {
            setCalendarDate(selectedReading, selectedDay);
        }
        ZmApplication.setTask1A(refreshRunnable);

        AppUtils.hideKeyboardForActivity(hostActivity);

        // Hide Banner Handler
        ZmApplication.setTask84(hideLoadingRunnable);
        ZmApplication.setTask85(showLoadingRunnable);

        Handler handler = new Handler();
        // The banner is created 3 s after resume and only once per instance. A
        // NullPointerException during creation leaves isBannerShown false, so the next resume
        // tries again.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {

                    if (isBannerShown)
                        return;

                    bannerAd = new AdManager(context, getActivity());

                    bannerAd.showBannerAd(admobLayout);

                    isBannerShown = true;
                } catch (NullPointerException ex) {

                    Logger.debug(getClass().getName(),
                            "Error to load Admob (AdvertiseController.showBannerAd() - MapTimelineFragment.createBanner())");
                }
            }
        }, 3000);

        // A missing updtCurrReadDay is stored as true, so the first resume syncs the current day.
        // daySyncSuccessRunnable sets it back to false after its full reload.
        String updateCurrentDay = prefs.getValue("updtCurrReadDay");
        if (updateCurrentDay == null) {
            prefs.setValue("updtCurrReadDay", "true");
            updateCurrentDay = "true";
        }

        Logger.debug("QuentinUpdateDay", "updateCurrentDay: " + updateCurrentDay);
        // Any value other than true skips the sync.
        if (updateCurrentDay.equalsIgnoreCase("true")) {
            syncReadingsForDay(true);
        }

    }

    /**
     * Intent extras act only once: each one is removed from the intent after it is read, so later
     * resumes and shows do not repeat it. A requested live session starts 1 s later.
     */
    private void handleRequestedExtras() {
        Bundle extras = hostActivity.getIntent().getExtras();
        if (extras == null) return;

        boolean realTime = extras.getBoolean("requestedRealTime", false);
        if (realTime) {
            hostActivity.getIntent().removeExtra("requestedRealTime");
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    requestRealTime();
                }
            }, 1000);

        }

        // A check-in extra is only removed; nothing else in this method reacts to it.
        boolean checkIn = extras.getBoolean("requestedCheckIn", false);
        if (checkIn) {
            hostActivity.getIntent().removeExtra("requestedCheckIn");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.info(getClass().getName(), "onPause() entrou!");
        // Unregister readings handlers
        unregisterReadingHandlers();

    }

    /**
     * Copies only the year, month and day of the reading's creation time onto the given calendar
     * and keeps its time of day, which is midnight for selectedDay.
     */
    private static void setCalendarDate(Reading reading, Calendar calendarToSet) {
        Date readingTime = new Date(ApiUtils.secondsToMillis(reading.getCTime()));
        Calendar readingDate = Calendar.getInstance();
        readingDate.setTime(readingTime);
        try {
            calendarToSet.set(Calendar.YEAR, readingDate.get(Calendar.YEAR));
            calendarToSet.set(Calendar.MONTH, readingDate.get(Calendar.MONTH));
            calendarToSet.set(Calendar.DAY_OF_MONTH, readingDate.get(Calendar.DAY_OF_MONTH));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A forced call, or a day of month different from the one last shown by updateDateLabel, or a
     * day whose start is not the loaded one, rebuilds the whole timeline; otherwise only newer
     * readings are merged. Callers that already ran updateDateLabel for the new day pass true.
     */
    private void loadDayAndDevice(boolean forceReload) {
        Logger.debug("QuentinMapTask", "loadDayAndDevice(" + forceReload + ")");
        // Worked cases: moving from the 5th to the 6th makes lastDayOfMonth differ and triggers a
        // full load. Moving from the 5th of one month to the 5th of the next keeps the day number
        // but changes startTimestamp, which is also a full load. Only the same day without force
        // takes the merge path.
        int dayOfMonth = selectedDay.get(Calendar.DAY_OF_MONTH);
        // If the day has not changed, then just reload the list with the new day offset
        if (lastDayOfMonth != dayOfMonth || startTimestamp != (int) (selectedDay.getTimeInMillis() / 1000) || forceReload) {

            // For everything else, do the whole loading process
            startTimestamp = (int) (selectedDay.getTimeInMillis() / 1000);
            // The window ends at the last second before the next local midnight, so days with 23
            // or 25 hours are covered exactly; the BETWEEN in queryReadings includes both ends.
            endTimestamp = AppUtils.lastSecondOfDay(selectedDay);
            new LoadReadingsTask(startTimestamp, endTimestamp).execute();

        } else {
            // Before the first full load there is no adapter, so this path loads nothing.
            // Switching devices here needs no new query, because each slot already holds every
            // device's readings; the adapter only changes which device it follows.
            if (timelineAdapter != null) {
                timelineAdapter.setDeviceId(selectedDevice.getDeviceId());
                new LoadNewReadingsTask().execute();
            }
        }
        updateDateLabel();
    }

    /**
     * Opens ProfileScreen for the selected device, passing its id and the timestamp of the stored
     * reading under that id, or -1 when no reading with data exists. The arguments travel through
     * the static ProfileScreen.arguments.
     */
    public void openDeviceDetails() {
        String deviceId = selectedDevice.getDeviceId();
        if (deviceId == null) {
            if (selectedDevice == null) return;
            if (selectedDevice.getDeviceId() == null) return;

            deviceId = selectedDevice.getDeviceId();
        }

        Reading reading = readingsStore.getReadingByKey(deviceId);
        int timestamp = -1;
        if (reading != null && reading.getData() != null) {
            timestamp = reading.getTimestamp();
        }

        Bundle args = new Bundle();
        args.putString("deviceId", deviceId);
        args.putInt("readingTimestamp", timestamp);

        if (!ownDevice.isAdminOrParent()) {
            args.putInt("selectedTab", 1); // Positions for not parent accounts
        }

        ProfileScreen.arguments = args;
        ((Main) hostActivity).openFragment(new ProfileScreen(), true);
    }

    /**
     * Calls remove() on every tracked marker and clears markersByDevice. It then builds one
     * MarkerOptions per stored device, keyed by device id, at a 0,0 placeholder that the show
     * methods replace.
     */
    private void buildMarkerOptions() {
        if (map != null && markersByDevice != null && markersByDevice.size() > 0) {
            try {
                for (Map.Entry<String, Marker> entry : markersByDevice.entrySet()) {
                    entry.getValue().remove();
                }
                markersByDevice.clear();
            } catch (IllegalArgumentException ex) {
                Logger.debug(getClass().getName(), "Error to remove marker from map");
            }
        }

        markerOptionsByDevice.clear();
        // The device list is read from the store again, so devices added since the last build get
        // templates, and the devices list used by the show methods is refreshed.
        devices = deviceRepository.getAll();

        for (Device device : devices) {
            MarkerOptions marker = new MarkerOptions();

            LatLng position = new LatLng(0, 0);
            marker.position(position);
            // The anchor sits at 44% of the icon's width and height, close to its centre.
            marker.anchor(0.44f, 0.44f);

            marker.title(device.getDeviceId());
            // On API 18 and up the template uses the labelled icon without a time, which
            // showReadingMarkerWithTime later replaces.
            if (isApi18Plus) {
                markerOptionsByDevice.put(device.getDeviceId(), marker.icon(
                        BitmapDescriptorFactory.fromBitmap(AppUtils.getLabeledMarker(context, device, null))));
            } else {
                markerOptionsByDevice.put(device.getDeviceId(), marker.icon(
                        BitmapDescriptorFactory.fromBitmap(AppUtils.getMarkerBitmap(context, device))));
            }

        }
    }

    /**
     * Moves the device's marker to the reading's position, creating it first if needed, then
     * centres the camera on the selected device. Markers within 300 m of the selected device's
     * marker are drawn at alpha 0.4 instead of 1.
     */
    private void showReadingMarker(DeviceStatus deviceStatus) {
        try {
            if (map == null) return;
            if (deviceStatus == null) return;
            if (deviceStatus.getDevice() == null) return;
            // Nothing is drawn until onMapReady has run and buildMarkerOptions has produced at
            // least one template.
            if (markerOptionsByDevice == null || markerOptionsByDevice.size() <= 0) return;

            LatLng position = new LatLng(deviceStatus.getLatitude(),
                    deviceStatus.getLongitude());
            String deviceId = deviceStatus.getDevice().getDeviceId();

            Marker marker = markersByDevice.get(deviceId);

            // The first reading for a device creates its marker from the template. A missing
            // template triggers a rebuild from the store, which removes every marker already
            // placed.
            if (marker == null) {
                MarkerOptions markerOptions = markerOptionsByDevice.get(deviceId);
                if (markerOptions == null) {
                    buildMarkerOptions();
                }
                marker = map.addMarker(markerOptionsByDevice.get(deviceId));
                markersByDevice.put(deviceId, marker);
            }

            float markerAlpha = 1f;
            if (!deviceId.equalsIgnoreCase(selectedDevice.getDeviceId())) {
                Marker selected = markersByDevice.get(selectedDevice.getDeviceId());
                if (selected == null) {
                    // As above: a rebuild only for missing options, since it removes every marker.
                    // The selected marker stays hidden until its own reading places it.
                    if (markerOptionsByDevice.get(selectedDevice.getDeviceId()) == null) buildMarkerOptions();
                    selected = map.addMarker(markerOptionsByDevice.get(selectedDevice.getDeviceId()));
                    selected.setVisible(false);
                    markersByDevice.put(selectedDevice.getDeviceId(), selected);
                }
                // For example, another device 120 m from the selected one gets alpha 0.4, while
                // one 450 m away keeps alpha 1.
                if (isWithinRadius(selected.getPosition(), position)) {
                    markerAlpha = .4f;
                }
            } else {
                // When the selected device moves, every other placed marker is dimmed again based
                // on the selected device's new position.
                if (devices == null) devices = deviceRepository.getAll();
                for (Device device : devices) {
                    if (!device.getDeviceId().equalsIgnoreCase(selectedDevice.getDeviceId())) {
                        Marker otherMarker = markersByDevice.get(device.getDeviceId());
                        if (otherMarker != null)
                            otherMarker.setAlpha(
                                    isWithinRadius(position, otherMarker.getPosition()) ? .4f : 1);
                    }
                }
            }

            marker.setAlpha(markerAlpha);
            marker.setPosition(position);
            marker.setVisible(true);
            // The camera follows the selected device even when the marker just moved belongs to
            // another device.
            centerSelectedMarker();

        } catch (NullPointerException ex) {
            Logger.debug(getClass().getName(), "NullPointerException - Error to add marker on map.");
        } catch (IllegalArgumentException ex) {
            Logger.debug(getClass().getName(),
                    "IllegalArgumentException - Error to add marker on map.");
        }

    }

    /**
     * Marker drawn only by the outer IllegalArgumentException path of showReadingMarkerWithTime.
     * Each such call removes the previous one first, and it is never stored in markersByDevice.
     */
    private Marker realTimeMarker = null;

    /**
     * Uses the same placement and dimming as showReadingMarker, plus different icons: the selected
     * device gets the marker from createTimeMarker, and other devices get a cached labelled icon
     * showing the reading's HH:mm time. It also records each device's shown reading time in
     * deviceTimestamps.
     */
    private void showReadingMarkerWithTime(DeviceStatus deviceStatus) {

        try {
            if (map == null) return;
            if (deviceStatus == null) return;
            if (deviceStatus.getDevice() == null) return;
            if (markerOptionsByDevice == null || markerOptionsByDevice.size() <= 0) return;

            LatLng position = new LatLng(deviceStatus.getLatitude(),
                    deviceStatus.getLongitude());
            String deviceId = deviceStatus.getDevice().getDeviceId();
            // A reading at 14:07 local time yields the label 14:07, because timeFormat uses the
            // 24-hour pattern.
            String timeStamp = timeFormat.format(AppUtils.epochSecondsToDate(deviceStatus.getTimestamp().intValue()));
            Marker marker = markersByDevice.get(deviceId);
            deviceTimestamps.put(deviceId, deviceStatus.getTimestamp());

            if (marker == null) {
                MarkerOptions markerOptions = markerOptionsByDevice.get(deviceId);
                if (markerOptions == null) {
                    buildMarkerOptions();
                }
                marker = map.addMarker(markerOptionsByDevice.get(deviceId));
                markersByDevice.put(deviceId, marker);
            }

            boolean isSelected = deviceId.equalsIgnoreCase(selectedDevice.getDeviceId());
            float markerAlpha = 1f;
            if (!isSelected) {
                Marker selected = markersByDevice.get(selectedDevice.getDeviceId());
                if (selected == null) {
                    // As above: a rebuild only for missing options, since it removes every marker.
                    // The selected marker stays hidden until its own reading places it.
                    if (markerOptionsByDevice.get(selectedDevice.getDeviceId()) == null) buildMarkerOptions();
                    selected = map.addMarker(markerOptionsByDevice.get(selectedDevice.getDeviceId()));
                    selected.setVisible(false);
                    markersByDevice.put(selectedDevice.getDeviceId(), selected);
                }
                if (isWithinRadius(selected.getPosition(), position)) {
                    markerAlpha = .4f;
                }
            } else {
                if (devices == null) devices = deviceRepository.getAll();
                for (Device device : devices) {
                    if (!device.getDeviceId().equalsIgnoreCase(selectedDevice.getDeviceId())) {
                        Marker otherMarker = markersByDevice.get(device.getDeviceId());
                        if (otherMarker != null)
                            otherMarker.setAlpha(
                                    isWithinRadius(position, otherMarker.getPosition()) ? .4f : 1);
                    }
                }
            }
            BitmapDescriptor bitmapDescriptor = null;

            // The device is swapped for the stored copy, so the icon is built from the store's
            // current record.
            if (deviceStatus.getDevice() != null) {
                deviceStatus.setDevice(deviceRepository.getByKey(deviceStatus
                        .getDevice().getDeviceId()));
            }
            if (selectedDevice != null && deviceStatus.getDevice() != null && isSelected) {
                // Selected device: marker with its reading time
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(AppUtils
                        .createTimeMarker(context, deviceStatus));
            } else {
                // Other devices: labeled marker
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(AppUtils
                        .getLabeledMarkerCached(context,
                                deviceStatus.getDevice(), timeStamp));
            }

            // If updating the tracked marker throws IllegalArgumentException, a new marker is
            // added at 0,0, given the same icon and alpha, moved to the position, and stored in
            // markersByDevice in place of the old one.
            try {

                marker.setAlpha(markerAlpha);
                marker.setIcon(bitmapDescriptor);
                marker.setPosition(position);
                marker.setVisible(true);

            } catch (IllegalArgumentException ex) {
                MarkerOptions newMarker = new MarkerOptions();
                LatLng fakePosition = new LatLng(0, 0);
                newMarker.position(fakePosition);
                newMarker.anchor(0.44f, 0.44f);

                newMarker.title(deviceId);
                marker = map.addMarker(newMarker); // readds marker with exception
                marker.setAlpha(markerAlpha);
                marker.setIcon(bitmapDescriptor);
                marker.setPosition(position);

            }
            // The marker, whether the old one or its replacement, is recorded again under the
            // device id.
            markersByDevice.put(deviceId, marker);

            centerSelectedMarker();

        } catch (NullPointerException ex) {
            Logger.debug(getClass().getName(), "NullPointerException - Error to add marker on map.");
        } catch (IllegalArgumentException ex) {
            Logger.debug(getClass().getName(),
                    "IllegalArgumentException - Error to add marker on map.");

            // Only reached from the IllegalArgumentException catch. The reading is drawn as
            // realTimeMarker with the untimed labelled icon, replacing the marker left by an
            // earlier failure.
            if (deviceStatus == null) return;
            if (deviceStatus.getDevice() == null) return;

            if (realTimeMarker != null) {
                realTimeMarker.remove();
                realTimeMarker = null;
            }

            LatLng position = new LatLng(deviceStatus.getLatitude(),
                    deviceStatus.getLongitude());
            Device device = deviceStatus.getDevice();
            MarkerOptions marker = new MarkerOptions();
            marker.position(position);
            marker.anchor(0.44f, 0.44f);
            marker.title(device.getDeviceId());
            marker.icon(BitmapDescriptorFactory.fromBitmap(AppUtils
                    .getLabeledMarker(context, device, null)));
            realTimeMarker = map.addMarker(marker);

        }
    }

    /**
     * The distance in metres comes from Location.distanceBetween and is compared strictly against
     * the 300 m radius, so 299.9 m counts and 300 m does not. A null position gives false. The
     * CircleOptions only carries the centre and the radius.
     */
    private static boolean isWithinRadius(LatLng position1, LatLng position2) {
        if (position1 == null || position2 == null) return false;
        float[] results = new float[2];
        CircleOptions circleOptions = new CircleOptions().center(position1).radius(300);
        Location.distanceBetween(
                position2.latitude,
                position2.longitude,
                circleOptions.getCenter().latitude,
                circleOptions.getCenter().longitude,
                results);
        if (results[0] < circleOptions.getRadius()) {
            return true;
        }
        return false;
    }

    private void centerSelectedMarker() {
        Marker marker = markersByDevice.get(selectedDevice.getDeviceId());
        // A selected marker not placed yet is hidden, and the camera stays where it is.
        if (marker == null || !marker.isVisible()) return;
        if (map == null) return;
        try {
            if (marker.isVisible()) {
                marker.showInfoWindow();
            }
        } catch (IllegalArgumentException ex) {
            Logger.debug(getClass().getName(),
                    "moveMarkerSelectedToFront() - IllegalArgumentException - markerReAdded.setInfoWindow()");
        }

        // The zoom comes from the static mapZoom, which is 15 until a zoom is captured.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mapZoom);
        map.animateCamera(cameraUpdate);
    }

    /**
     * Configures the map, then after 1.5 s builds the marker options, starts the device loader and
     * forces the first full load. If that step throws a NullPointerException, it is posted again
     * after another 1.5 s, repeating until it succeeds.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setInfoWindowAdapter(new MapInfoWindowAdapter(context));
        // 75 dp of top padding moves the map's controls, and the point the camera centres on,
        // down.
        map.setPadding(0, AppUtils.dpToPx(75, context), 0, 0);

        map.setOnMarkerClickListener(markerClickListener);
        // Zoom is remembered only after the first full load, so camera moves made before that
        // leave mapZoom unchanged.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (lastSyncDay != 0) {
                    mapZoom = map.getCameraPosition().zoom;
                }
            }
        });

        Logger.debug("QuentinMapTask", "LoadReadingsTask() - ESSA MERDA FOI CHAMADA!!!()");

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug("QuentinMapTask", "LoadReadingsTask() - EXECUTOU!!!()");
                    buildMarkerOptions();
                    try {
                        // Loader id 3 is the only id onCreateLoader answers. An
                        // IllegalStateException is logged, and the forced load below still runs.
                        androidx.loader.app.LoaderManager.getInstance(MapSliderFragment.this).initLoader(3, null, loaderCallbacks);
                    } catch (IllegalStateException ex) {
                        Logger.debug(getClass().getName(), "Error - getLoaderManager() - onLoadFinished.");
                    }

                    loadDayAndDevice(true);
                } catch (NullPointerException ex) {
                    Logger.debug(this.getClass().getName(),
                            "onResume() - runnableOnResume - NullPointerException - Error to resume this fragment.");
                    handler.postDelayed(this, 1500);
                }
            }

        }, 1500);

        handleRequestedExtras();

        ZmApplication.setTask62B(updateLocationSharingRunnable);

    }


    /**
     * The device cursor is not used here; both loader result callbacks are empty.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
    }

    /**
     * For id 3, returns a CursorLoader over the devices content URI with all contract columns,
     * sorted by _deviceId ascending. Any other id yields null.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id != 3)
            return null;

        return new androidx.loader.content.CursorLoader(context, new DevicesContract(context).getContentUri(),
                    DevicesContract.columns,
                    null, null, "_deviceId asc");
    }

    /**
     * During a live session, asks the user to end it. Otherwise asks whether to start one for the
     * selected device.
     */
    public void requestRealTime() {

        if (realTimeRunning) {
            // The dialog's Yes handler runs this confirm step only while RealTimeRunnable reports
            // a running session; the step stops the session and enables the list again on the UI
            // thread.
            MapSliderFragment.createRealTimeDialog(context, new Runnable() {
                @Override
                public void run() {
                    Logger.info("threads", "performRealTime");
                    realTimeRunning = false;
                    stopRealTime();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MapSliderFragment.timelineList.setEnabled(true);
                        }
                    });
                }

            }, null).show();
        } else {
            // Raised before the user answers; in this class, only the live handler clears it.
            realTimeRequested = true;
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setMessage(
                    getString(R.string.dialog_message_realtime).replace("|deviceName|",
                            selectedDevice.getName()))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            AnalyticsTracker.logEvent("clk", "mapSlider_realTimeBtn_");
                            startRealTimeRequest(MapSliderFragment.this);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Owners who are not admin or parent and decline are sent back to
                            // MapTimelineFragment.
                            if (!ownDevice.isAdminOrParent()) {
                                ((Main) hostActivity).openFragment(new MapTimelineFragment(),
                                        false);
                            }
                        }
                    });
            builder.create();
            builder.show();
        }

    }

    /**
     * Sets the calendar and the label to today's date immediately, then forces a full load 150 ms
     * later. The force is needed because startTimestamp and lastDayOfMonth already match today at
     * that point, so an unforced load would only merge.
     */
    public void resetToToday() {
        Calendar dateCalendar = Calendar.getInstance();
        selectedDay.set(Calendar.YEAR, dateCalendar.get(Calendar.YEAR));
        selectedDay.set(Calendar.MONTH, dateCalendar.get(Calendar.MONTH));
        selectedDay.set(Calendar.DAY_OF_MONTH, dateCalendar.get(Calendar.DAY_OF_MONTH));
        startTimestamp = (int) (selectedDay.getTimeInMillis() / 1000);
        updateDateLabel();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                loadDayAndDevice(true);
            }
        }, 150);

        // Clearing the alert makes showLastOrFirstReading pick a stored first or latest reading
        // instead of the alert's reading.
        selectedReading = null;
    }

    /**
     * Opens the date picker. During a live session it first asks to end the session, then resets
     * the live button and the list before showing the picker. The cached dialog is reused unless
     * none exists yet or a finished sync has marked it stale.
     */
    View.OnClickListener calendarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.logEvent("clk", "mapSlider_calendarTab");

            if (realTimeRunning) {
                MapSliderFragment.createRealTimeDialog(context, new Runnable() {

                    @Override
                    public void run() {

                        realTimeRunning = false;
                        stopRealTime();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (realTimeButton != null) {
                                    realTimeButton.invalidate();
                                    realTimeButton.clearAnimation();
                                    if (Build.VERSION.SDK_INT >= 14 && realTimeButton != null) {
                                        realTimeButton.animate().cancel();
                                    }
                                    if (realTimeButtonLabel != null)
                                        realTimeButtonLabel
                                                .setText(getString(R.string.toolbar_button_realtime));
                                    realTimeButton
                                            .setImageResource(R.drawable.icon_rt_realtime);
                                }

                                timelineList.setEnabled(true);
                            }
                        });

                        if (calendarDialog != null && !isCalendarStale) {
                            calendarDialog.show();
                        } else {
                            // A rebuild starts the picker on selectedDay and calls loadCalendar
                            // again.
                            calendarView = (ZmMapSliderCalendarView) layoutInflater.inflate(
                                    R.layout.zm_map_slider_calendar, null);
                            calendarView.setSelectedDate(selectedDay.getTime());
                            calendarView.setOnDateClickListener(calendarDateListener);
                            calendarView.loadCalendar();
                            androidx.appcompat.app.AlertDialog.Builder calendarDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(
                                    context);
                            calendarDialogBuilder.setView(calendarView);
                            calendarDialogBuilder.setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            calendarDialog = calendarDialogBuilder.create();
                            calendarDialog.setCanceledOnTouchOutside(true);
                            calendarDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    hideLoading();
                                }
                            });
                            calendarDialog.show();
                            isCalendarStale = false;

                        }
                    }

                }).show();
            } else if (calendarDialog != null && !isCalendarStale) {
                calendarDialog.show();
            } else {
                calendarView = (ZmMapSliderCalendarView) layoutInflater.inflate(
                        R.layout.zm_map_slider_calendar, null);
                calendarView.setSelectedDate(selectedDay.getTime());
                calendarView.setOnDateClickListener(calendarDateListener);
                calendarView.loadCalendar();
                androidx.appcompat.app.AlertDialog.Builder calendarDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
                calendarDialogBuilder.setView(calendarView);
                calendarDialogBuilder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                calendarDialog = calendarDialogBuilder.create();
                calendarDialog.setCanceledOnTouchOutside(true);

                calendarDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        hideLoading();
                    }
                });

                calendarDialog.show();
                isCalendarStale = false;
            }

        }
    };

    /**
     * The chosen date is moved to local midnight before loading. The load is posted 150 ms after
     * the overlay is shown and is not forced: a different day triggers a full reload, while the
     * same day only merges.
     */
    private View.OnClickListener calendarDateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            calendarDialog.dismiss();
            showLoading();

            // The picked date replaces selectedDay, and hour, minute and second go back to zero so
            // startTimestamp falls on local midnight.
            selectedDay.setTime(calendarView.getSelectedDate());
            selectedDay.set(Calendar.HOUR_OF_DAY, 0);
            selectedDay.set(Calendar.MINUTE, 0);
            selectedDay.set(Calendar.SECOND, 0);

            Handler loadHandler = new Handler();
            loadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.info("threads", "load day and device");
                    loadDayAndDevice(false);
                }
            }, 150);

        }
    };

    public void showLocationHistoryError(){
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                context);
        builder.setMessage(context.getString(R.string.dev_cannot_check_loc_hist));
        builder.setPositiveButton(context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }

    public static androidx.appcompat.app.AlertDialog.Builder createRealTimeDialog(final Context context) {
        return createRealTimeDialog(context, null, null);
    }

    public static androidx.appcompat.app.AlertDialog.Builder createRealTimeDialog(
            final Context context,
            final Runnable onConfirm) {
        return createRealTimeDialog(context, onConfirm, null);
    }

    /**
     * Returns a builder, not yet shown, for the end-live-session question. Yes stops
     * RealTimeRunnable and, while it reports running, runs onConfirm and pendingAction; afterwards
     * admin or parent owners get the blink cleared and other owners are sent to
     * MapTimelineFragment. No clears pendingAction and runs onCancel. The context must be Main for
     * the fragment switches.
     */
    public static androidx.appcompat.app.AlertDialog.Builder createRealTimeDialog(
            final Context context,
            final Runnable onConfirm,
            final Runnable onCancel) {
        String dialogMsg = context.getString(R.string.realtime_dialog_message);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setMessage(dialogMsg);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.logEvent("cancel", "mapSlider_realTimeBtn_");
                RealTimeRunnable realTimeRunnable = RealTimeRunnable.getInstance();
                realTimeRunning = false;

                // If the session has already ended, onConfirm and pendingAction are skipped, but
                // the steps after this block still run.
                if (realTimeRunnable != null && RealTimeRunnable.isRunning()) {

                    RealTimeRunnable.endRealTime();
                    RealTimeRunnable.pauseRealTime();
                    RealTimeRunnable.stopRealTime();

                    if (switchToDeviceOnCancel) {
                        Main mainActivity = (Main) context;
                        mainActivity.openFragment(new MapTimelineFragment(), false);
                        switchToDeviceOnCancel = false;
                        // Returns before the list is enabled again and before isRealTimeActive is
                        // cleared.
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

                // This runs whether or not a session was still running.
                if (DeviceManager.getInstance(context).getDevice().isAdminOrParent()) {
                    if (RealTimeRunnable.listener != null) {
                        RealTimeRunnable.listener.devicesList.clearBlink();
                    }
                } else {
                    Main mainActivity = (Main) context;
                    mainActivity.openFragment(new MapTimelineFragment(), false);
                }

                timelineList.setEnabled(true);

                dialog.dismiss();

                // Assumes startRealTimeRequest has already set RealTimeRunnable.listener.
                RealTimeRunnable.listener.isRealTimeActive = false;
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setPendingAction(null);
                dialog.dismiss();

                if (onCancel != null) {
                    onCancel.run();
                }
            }
        });

        return builder;

    }

    /**
     * The label is the short month in upper case plus a two-digit day, for example "MAR 05" in
     * English. It also records lastDayOfMonth, which loadDayAndDevice compares against.
     */
    private void updateDateLabel() {
        TextView dateLabel = (TextView) rootView.findViewById(R.id.tvDatePicker);
        int dayOfMonth = selectedDay.get(Calendar.DAY_OF_MONTH);
        String dayOfMonthString = AppUtils.formatTwoDigits(Integer.valueOf(dayOfMonth));
        String monthString = String.valueOf(
                selectedDay.getDisplayName(Calendar.MONTH, Calendar.SHORT,
                        Locale.getDefault())).toUpperCase(Locale.getDefault());
        dateLabel.setText(monthString + " " + dayOfMonthString);

        lastDayOfMonth = dayOfMonth;
    }

    /**
     * Switches the followed device, unless the current device has no id or, without force, the ids
     * match ignoring case. It highlights the device in the strip, stores it in Main, drops the
     * pending alert and loads. devicesList must already exist, which is only the case for parent
     * accounts.
     */
    public void selectDevice(Device device, boolean forceRefresh) {

        if (selectedDevice.getDeviceId() == null) return;
        if (!forceRefresh) {
            if (device.getDeviceId().equalsIgnoreCase(selectedDevice.getDeviceId())) return;
        }

        showLoading();

        devicesList.highlightDevice(device);

        ((Main) context).setSelectedDevice(device);
        ((Main) hostActivity).setPendingAlert(null);
        selectedReading = null;
        selectedDevice = device;

        // Passing the force flag on means a forced switch reloads the day, while an unforced one
        // reuses the slots already loaded.
        loadDayAndDevice(forceRefresh);

    }

    public void hideLoading() {
        if (loadingLayout != null) {
            if (loadingLayout.getVisibility() == View.VISIBLE)
                loadingLayout.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        if (loadingLayout == null)
            return;

        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the reading to show: a pending alert first, otherwise the latest reading for today or
     * later, otherwise the first reading for an earlier day. With no reading, it either reports no
     * location, if the day's sync finished as done, or starts a server sync. With a reading, the
     * timeline scrolls to its minute after 500 ms and the marker is drawn 100 ms after that.
     */
    void showLastOrFirstReading() {
        ReadingServiceFactory.create(context);
        Reading reading = selectedReading;
        if (reading == null) {

            if (isSelectedDayPast()) {
                reading = latestReadings.get(selectedDevice.getDeviceId());

                if (reading != null)
                    ((ReadingBase) reading).setDeviceId(selectedDevice.getDeviceId());
            } else {
                reading = firstReadings.get(selectedDevice.getDeviceId());
                if (reading != null)
                    ((ReadingBase) reading).setDeviceId(selectedDevice.getDeviceId());
            }
        }

        if (reading == null) {

            // Get the cache status of the current day
            if (dayCompletionFlags != null && dayCompletionFlags.size() >= 0) {
                // The key is the millisecond value of selectedDay, the same key
                // daySyncDoneRunnable stores.
                if (dayCompletionFlags.containsKey(selectedDay.getTimeInMillis())) {

                    if (dayCompletionFlags.get(selectedDay.getTimeInMillis())) {

                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast
                                .makeText(context, context.getString(R.string.main_no_location), Toast.LENGTH_LONG);
                        toast.show();
                        hideLoading();
                        return;
                    }
                }
            }

            // A server sync is started, and the overlay is hidden while the sync's own progress
            // dialog is shown.
            syncReadingsForDay(false);
            hideLoading();

            return;
        }
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTimeInMillis(AppUtils.secondsToMillis(reading.getTimestamp()));
        final DeviceStatus deviceStatus = new DeviceStatus(reading, context);
        final Integer hour = timeCalendar.get(Calendar.HOUR_OF_DAY);
        final Integer minute = timeCalendar.get(Calendar.MINUTE);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Scroll the timeline to the reading's minute
                if (timelineList != null) {
                    int positionToListNext = ReadingListAdapter.rightSpaceWidth;
                    // The reading's minute becomes the slot index. For example, 09:40 gives 580
                    // and, being a multiple of ten, uses the left offset; 09:37 gives 577 and uses
                    // the right offset. A zero offset skips the scroll.
                    if (minute == 10 || minute == 20 || minute == 30 || minute == 40
                            || minute == 50 || minute == 0) {
                        positionToListNext = ReadingListAdapter.leftSpaceWidth;
                    }
                    if (positionToListNext > 0) {
                        timelineList.setSelectionFromLeft(hour * 60 + minute, positionToListNext);
                    }
                }

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Logger.info("threads", "setLastOrFirstPositionDayFromDeviceSelectedOnTimeline");

                        // During a live session the marker stays on the live position, and
                        // selectedPosition keeps its previous value.
                        if (!isRealTimeActive) {
                            if (isApi18Plus) {
                                showReadingMarkerWithTime(deviceStatus);
                            } else {
                                showReadingMarker(deviceStatus);
                            }
                            selectedPosition = deviceStatus;
                        }

                        hideLoading();
                    }
                }, 100);

            }
        }, 500);

    }

    /**
     * Sets isDayLoading, which blocks registerReadingHandlers until the sync's success, done or
     * error runnable clears it. The progress dialog is built once and cannot be cancelled.
     */
    private void syncReadingsForDay(final boolean resume) {

        isDayLoading = true;

        // The dialog is built once per instance and reused for later syncs.
        if (progressDialog == null) {
            View dialogView = hostActivity.getLayoutInflater().inflate(
                    R.layout.progress_dialog_with_text, null);
            ProgressBar pb = (ProgressBar) dialogView.findViewById(R.id.pbDialogProgress);
            pb.getIndeterminateDrawable().setColorFilter(
                    androidx.core.content.ContextCompat.getColor(context, R.color.base_color_primary),
                    PorterDuff.Mode.SRC_IN);

            TextView msgTV = (TextView) dialogView
                    .findViewById(R.id.tvDialogMessage);
            msgTV.setText(context.getString(R.string.getting_data_from_server));

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setView(dialogView);
            progressDialog = builder.create();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        // These three tasks replace newReadingsRunnable in task 5 until one of these three
        // runnables clears them.
        ZmApplication.setTask5(daySyncSuccessRunnable);
        ZmApplication.setTask87(daySyncDoneRunnable);
        ZmApplication.setTask6(daySyncErrorRunnable);

        Runnable setLocationDeviceSharing = new Runnable() {

            @Override
            public void run() {
                Logger.info("threads", "checkServerReadings");
                // Each sync runs on a new thread, which gets its own Looper before requestSync is
                // called.
                Looper.prepare();
                // Calendar months start at 0, so March, stored as 2, is sent as 3.
                readingsStore.requestSync(selectedDay.get(Calendar.YEAR),
                        selectedDay.get(Calendar.MONTH) + 1,
                        selectedDay.get(Calendar.DATE),
                        true,
                        resume);
            }
        };

        Thread thread = new Thread(setLocationDeviceSharing);
        thread.setName(getClass().getName() + "-SyncReadingsAnotherDay");
        thread.start();
        // If a sync is still marked as loading after 15000 ms, it is handled as failed.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // A sync that has ended already (success, done or error) leaves nothing to time out.
                if (isDayLoading) daySyncErrorRunnable.run();
            }
        }, 15000);

        // Shown after the worker has started. Only the success, done and error runnables dismiss
        // it.
        if (progressDialog != null) progressDialog.show();

    }

    /**
     * Returns true when the loaded day starts at or after today's local midnight, so today gives
     * true and yesterday gives false. It compares startTimestamp rather than selectedDay.
     */
    private boolean isSelectedDayPast() {
        int todayTimestamp = getTodayTimestamp();
        return (startTimestamp >= todayTimestamp);
    }

    private static int getTodayTimestamp() {
        // Get today timestamp
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        return AppUtils.millisToSeconds(today.getTimeInMillis());
    }

    /**
     * Clears isDayLoading. While updtCurrReadDay is true, the day reloads fully and the flag turns
     * false. All three sync tasks are cleared.
     */
    private Runnable daySyncSuccessRunnable = new Runnable() {

        @Override
        public void run() {
            if (progressDialog != null) progressDialog.dismiss();
            isDayLoading = false;

            // The full reload and the reset to false happen only while the flag reads true, so a
            // later successful sync leaves the timeline as it is.
            if (prefs.getValue("updtCurrReadDay").equalsIgnoreCase(
                    "true")) {
                loadDayAndDevice(true);
                prefs.setValue("updtCurrReadDay", "false");
            }
            ZmApplication.setTask5(null);
            ZmApplication.setTask87(null);
            ZmApplication.setTask6(null);
        }
    };

    /**
     * Marks the day as complete and the calendar as stale, clears all three sync tasks, and forces
     * a full reload with the loading overlay shown. An IllegalStateException from that load is
     * dropped.
     */
    private Runnable daySyncDoneRunnable = new Runnable() {

        @Override
        public void run() {
            if (progressDialog != null)

                progressDialog.dismiss();

            ZmApplication.setTask5(null);
            ZmApplication.setTask87(null);
            ZmApplication.setTask6(null);
            isCalendarStale = true;
            dayCompletionFlags.put(selectedDay.getTimeInMillis(), true);
            isDayLoading = false;

            showLoading();
            try {
                loadDayAndDevice(true);
            } catch (IllegalStateException ex) {
            }
        }
    };

    /**
     * Shows "no location", replacing any toast still up. Clears isDayLoading and tasks 5 and 6 but
     * leaves task 87 unchanged.
     */
    private Runnable daySyncErrorRunnable = new Runnable() {

        @Override
        public void run() {
            Logger.info("threads", "readingsGetErrorHandler");
            if (progressDialog != null) progressDialog.dismiss();
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast
                    .makeText(context, context.getString(R.string.main_no_location), Toast.LENGTH_LONG);
            toast.show();
            isCalendarStale = false;
            isDayLoading = false;

            ZmApplication.setTask5(null);
            ZmApplication.setTask6(null);
        }
    };

    private Runnable updateDevicesRunnable = new Runnable() {

        @Override
        public void run() {
            Logger.info("threads", "updateDevicesListRunnable");
            ((Main) hostActivity).getToolbarFactory().getDrawerToggle().refreshMenu();
        }
    };

    /**
     * Registered as task 1B; it refreshes the drawer menu and the device strip.
     */
    private Runnable refreshDevicesRunnable = new Runnable() {
        @Override
        public void run() {
            ((Main) hostActivity).getToolbarFactory().getDrawerToggle().refreshMenu();
            showDevicesList();
        }
    };

    private Runnable refreshDevicesAfterCheckin = new Runnable() {
        @Override
        public void run() {
            ((Main) hostActivity).getToolbarFactory().getDrawerToggle().refreshMenu();
            showDevicesList();
        }
    };

    /**
     * Starts a check-in only when the selected device is the owner's own device. The poller gets
     * three callbacks and deviceHandler for its messages.
     */
    View.OnClickListener checkinClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if( selectedDevice ==null )
                return;
            if( selectedDevice.getDeviceId() ==null )
                return;

            if (selectedDevice.getDeviceId().equals(ownDevice.getDeviceId())) {

                AnalyticsTracker.logEvent("clk", "mapSlider_ownCheckin_");
                CheckinPoller.startCheckin(
                        selectedDevice, new Runnable() {
                            @Override
                            public void run() {
                                LocationManager manager = (LocationManager) ZmApplication
                                        .appContext.getSystemService(Context.LOCATION_SERVICE);
                                // Without the GPS provider, this callback returns without a
                                // message and without a reset.
                                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    return;
                                }
                                Logger.info("threads", "toolsBarCheckin");
                                Toast.makeText(
                                        ZmApplication.appContext,
                                        hostActivity.getResources()
                                                .getString(
                                                        R.string.toast_own_checkin_message), Toast.LENGTH_LONG)
                                        .show();
                                // resetToToday forces a full reload of today.
                                resetToToday();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                Logger.info("threads", "toolsBarCheckin");
                                // Opens the system Wi-Fi settings.
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                context.startActivity(intent);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // Shows the timeout text, then calls
                                // InviteCallback.onPrimaryAction on the host, which requires the
                                // host to implement that interface.
                                Toast.makeText(
                                        ZmApplication.appContext,
                                        hostActivity.getResources()
                                                .getString(
                                                        R.string.own_checkin_timeout), Toast.LENGTH_LONG)
                                        .show();

                                ((InviteCallback) hostActivity).onPrimaryAction();

                            }
                        },
                        deviceHandler,
                        context);
            }
        }
    };

    /**
     * Handles check-in messages from CheckinPoller and the device strip. Message 1 opens the
     * check-in dialog for the deviceId in the message data; message 2 flags a pending check-in and
     * merges newer readings.
     */
    final Handler deviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (msg.what == 1) {
                WhereIsMyFamilyFragment
                        .buildCheckinDialog(
                                DeviceManager.getStore(context)
                                        .getByKey(data.getString("deviceId")),
                                context).show();
            } else if (msg.what == 2) {
                checkinPending = true;
                new LoadNewReadingsTask().execute();
            }
        }
    };

    /**
     * Only parent accounts have a device strip. The first call finds the strip, wires up its
     * activity, controller and handler, and fills it; later calls refresh it and highlight Main's
     * selected device.
     */
    private void showDevicesList() {
        if (isParentAccount) {
            if (devicesList == null) {
                devicesList = (AnimatedDevicesList) rootView
                        .findViewById(R.id.adlAnimatedDevicesList);
                devicesList.setVisibility(View.VISIBLE);
                devicesList.setActivity(hostActivity);
                devicesList.setController(this);
                devicesList.setHandler(deviceHandler);
                devicesList.populateList();
            } else {
                devicesList.refreshDevices();
                devicesList.highlightDevice(((Main) hostActivity).getSelectedDevice());
            }

        }
    }

    public static Runnable getPendingAction() {
        return pendingAction;
    }

    public static void setPendingAction(Runnable pendingAction) {
        MapSliderFragment.pendingAction = pendingAction;
    }

    /**
     * Handles request 5001 from requestLocationPermission. Each granted fine-location entry
     * replays the strip's check-in click and then runs the pending permission action once.
     * devicesList must already exist.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions != null && permissions.length > 0 && grantResults != null
                && grantResults.length > 0) {
            if (requestCode == 5001) {
                for (int i = 0, len = permissions.length; i < len; i++) {

                    if (permissions[i]
                            .equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            devicesList.getCheckinClickListener().onClick(null);
                            if( getPendingPermissionAction()!=null ){
                                getPendingPermissionAction().run();
                                setPendingPermissionAction(null);
                            }
                        }
                    }

                }
            }

        }
    }

    /**
     * Reads visible readings for all devices between startTime and endTime in seconds, with both
     * ends included, and stores them per minute in readingsBySlot, replacing the list of each
     * minute returned. resetTimeline empties firstReadings and latestReadings first; a merge keeps
     * them. Returns true when at least one row came back, and false when the database is closed or
     * the range has no rows.
     */
    public boolean queryReadings(int startTime, int endTime, boolean resetTimeline) {
        if (firstReadings == null) {
            firstReadings = new HashMap<String, Reading>();
        }

        if (latestReadings == null) {
            latestReadings = new HashMap<String, Reading>();
        }

        if (firstReadings != null && resetTimeline) firstReadings.clear();
        if (latestReadings != null && resetTimeline) latestReadings.clear();

        List<Device> allDevices = DeviceManager.getStore(context).getAll();
        for (Device d : allDevices) {
            devicesById.put(d.getDeviceId(), d);
        }

        SQLiteDatabase db = readingsDb.getDatabase();
        if (!db.isOpen()) return false;

        // One row per hour and minute, holding the readings of every device as a JSON object
        String query = "SELECT "
                + "r._hour as _id, "
                + " r._minute as minute, "
                + " r._timestamp, "
                + "('{' || GROUP_CONCAT(DISTINCT '\"' || "
                + "r._deviceId || '\": {\"timestamp\":' || "
                + "r._timestamp || ', \"json\":' || "
                + "r._jsonData || ' } ') || '} ') as readings "
                + "FROM readings r "
                + "WHERE r._visibility=1 "
                + "AND r._timestamp between "
                + startTime
                + " AND "
                + endTime
                + " GROUP BY r._hour, r._minute;";

        // Each row covers one hour and minute. GROUP_CONCAT joins the per-device parts with its
        // default comma, so a minute with readings from devices a and b yields one JSON object
        // with keys a and b, each holding a timestamp and a json member.
        Cursor c = db.rawQuery(query, null);

        boolean result = false;
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    result = true;
                    int hour = c.getInt(c.getColumnIndex("_id"));
                    int minute = c.getInt(c.getColumnIndex("minute"));
                    // For example, hour 10 and minute 15 give slot 615.
                    int slot = hour * 60 + minute;

                    String readingsJson = c.getString(c.getColumnIndex("readings"));
                    List<DeviceStatus> deviceStatuses = new ArrayList<DeviceStatus>();
                    try {
                        JSONObject json = new JSONObject(readingsJson);
                        Iterator<String> keysIterator = json.keys();
                        while (keysIterator.hasNext()) {
                            String key = keysIterator.next();

                            JSONObject readingItem = json.getJSONObject(key);
                            int timestamp = readingItem.getInt("timestamp");
                            JSONObject readingJson = readingItem.getJSONObject("json");
                            Reading reading = new Reading();
                            ((ReadingBase) reading).setData(readingJson);
                            ((ReadingBase) reading).setTimestamp(timestamp);
                            // firstReadings keeps the first entry seen for each device, while
                            // latestReadings takes every newer one.
                            if( !firstReadings.containsKey(key)) firstReadings.put(key, reading);
                            latestReadings.put(key, reading);

                            // A device id that is not in the store gives a status without a
                            // device, which the scroll listener skips.
                            deviceStatuses.add(new DeviceStatus(reading,
                                    devicesById.get(key)));
                        }
                    } catch (JSONException e) {
                        Logger.debug(getClass().getName(),
                                "MapSliderOptmized - queryReadings() - Error loading readingsJSON "
                                        + e.getMessage());
                    }

                    // The minute's list is replaced, not appended to. A JSON error leaves an empty
                    // or partial list here.
                    readingsBySlot.put(slot, deviceStatuses);
                } while (c.moveToNext());
            }

            if (c != null) c.close();
        }

        return result;
    }

    /**
     * Follows the minute centred in the timeline. When it changes, and no live session is active,
     * each device reading in that minute is drawn: the selected device's always, and other
     * devices' only when inside the visible map area. Every change also holds merges off for 30 s.
     */
    private AbsHListView.OnScrollListener scrollListener = new AbsHListView.OnScrollListener() {
        @Override
        public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Centre index: with 600 as the first visible item and 10 items visible, it is 605,
            // the slot for 10:05.
            int itemIndex = firstVisibleItem + visibleItemCount / 2;
            if (lastCenteredSlot != itemIndex) {
                List<DeviceStatus> readings = readingsBySlot.get(itemIndex);
                if (readings != null && readings.size() > 0 && !isRealTimeActive) {
                    for (DeviceStatus deviceStatus : readings) {
                        if (deviceStatus.getDevice() != null && deviceStatus.getTimestamp() != null && deviceStatus.getLatitude() != null && deviceStatus.getLongitude() != null) {
                            // Non parent accounts only follow their own device
                            if (!isParentAccount && !deviceStatus.getDevice().getDeviceId()
                                    .equalsIgnoreCase(loggedUser.getDeviceId())) {
                                // Returning here also skips the lastCenteredSlot update, so the
                                // same minute is examined again on the next scroll call.
                                return;
                            }
                            if (!deviceStatus
                                    .getDevice().getDeviceId()
                                    .equalsIgnoreCase(selectedDevice.getDeviceId())) {
                                LatLng deviceStatusPosition = new LatLng(deviceStatus
                                        .getLatitude(), deviceStatus.getLongitude());
                                LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                                LatLng minLocation = bounds.southwest;
                                LatLng maxLocation = bounds.northeast;

                                boolean mapInBound = false;

                                // Longitudes wrap when the view crosses 180 degrees. For example,
                                // with a southwest longitude of 170 and a northeast longitude of
                                // -170, a point at 175 is inside because it is at least 170.
                                if (deviceStatusPosition.latitude >= minLocation.latitude
                                        && deviceStatusPosition.latitude <= maxLocation.latitude) {
                                    double minLat = minLocation.longitude;
                                    double maxLat = maxLocation.longitude;
                                    if (minLat <= maxLat) {
                                        if (minLat <= deviceStatusPosition.longitude && deviceStatusPosition.longitude <= maxLat) {
                                            mapInBound = true;
                                        }
                                    } else if (minLat <= deviceStatusPosition.longitude || deviceStatusPosition.longitude <= maxLat) {
                                        mapInBound = true;
                                    }
                                }

                                if (mapInBound) {
                                    if (isApi18Plus) {
                                        showReadingMarkerWithTime(deviceStatus);
                                    } else {
                                        showReadingMarker(deviceStatus);
                                    }
                                }
                            } else {
                                if (isApi18Plus) {
                                    showReadingMarkerWithTime(deviceStatus);
                                } else {
                                    showReadingMarker(deviceStatus);
                                }
                                selectedPosition = deviceStatus;
                            }
                        }

                    }
                }

                lastCenteredSlot = itemIndex;
                // Each new centre restarts the 30 s window during which newReadingsRunnable starts
                // no merge.
                updatePending = true;

                if (timelineUpdater == null) {
                    timelineUpdater = new Runnable() {
                        @Override
                        public void run() {
                            Logger.info("threads", "updateTimelineRunnable");
                            updatePending = false;
                        }
                    };
                }

                // Removing the old callback first keeps a single timer, so the flag drops 30 s
                // after the last centre change rather than the first.
                handler.removeCallbacks(timelineUpdater);
                handler.postDelayed(timelineUpdater, 30000);
            }

        }
    };
    /**
     * Slot most recently centred; it starts at 0, which is midnight.
     */
    private int lastCenteredSlot = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 199 only refreshes the drawer menu, and failures are logged.
        if (requestCode == 199) {
            try {
                ((Main) hostActivity).getToolbarFactory().getDrawerToggle().refreshMenu();
            } catch (Exception ex) {
                Logger.debug(getClass().getName(),
                        "onActi-vityResult - Error Loading panic contacts");
            }
        }
    }

    /**
     * Shows today and flags a pending check-in. A merge is tried immediately, and the forced full
     * load posted by resetToToday follows 150 ms later.
     */
    public void reloadTimeline() {
        resetToToday();
        checkinPending = true;
        showLoading();
        newReadingsRunnable.run();
    }

    @Override
    public void onStop() {
        // Every stop ends any live session. For owners who are not admin or parent, stopRealTime
        // also opens MapTimelineFragment.
        stopRealTime();
        AnalyticsTracker.endSession();
        super.onStop();
    }

    public Runnable getPendingPermissionAction() {
        return pendingPermissionAction;
    }

    public void setPendingPermissionAction(Runnable pendingPermissionAction) {
        this.pendingPermissionAction = pendingPermissionAction;
    }

    /**
     * Per-instance action run once after a fine-location grant, unlike the static pendingAction
     * used by the live dialog.
     */
    private Runnable pendingPermissionAction;

    /** A check-in of the selected device started: today is shown while its reading comes in. */
    public void onCheckinStarted() {
        reloadTimeline();
    }

    /**
     * Only hides the loading overlay.
     */
    public void onCheckinTimeout() {
        hideLoading();
    }

    /**
     * Forces a full reload of the current day.
     */
    public void refresh() {
        loadDayAndDevice(true);
    }

    /** Asks for the fine location; a grant runs the pending permission action (request 5001). */
    public void requestLocationPermission() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5001);
    }

    /** Only an admin or parent may look at another member. */
    public void showNoPermissionMessage() {
        Toast.makeText(context, R.string.ask_your_parent_desc_admin, Toast.LENGTH_LONG).show();
    }

    /**
     * A missing preference counts as normal mode.
     */
    private boolean isSatelliteMode() {
        String mapMode = prefs.getValue("uiMainMapMode");
        return mapMode != null && mapMode.equals("satellite");
    }

    /**
     * Satellite mode shows the map icon on a light translucent background, and normal mode shows
     * the terrain icon on a dark one.
     */
    private void updateMapTypeIcon() {
        if (prefs != null && mapDisplayButton != null) {
            if (isSatelliteMode()) {
                mapDisplayButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_map_black_24dp));
                mapDisplayButton.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.white_dark_translucent));
            } else {
                mapDisplayButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_terrain_white_24dp));
                mapDisplayButton.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.grey_dark_translucent));
            }
        }
    }

    /**
     * Toggles the map type and stores the new mode. Entering satellite mode stores
     * mapTypes_values[1] and uses the hybrid type; leaving it stores [0] and uses the normal type.
     * The toggle works only if [1] equals satellite, since isSatelliteMode compares against that
     * text.
     */
    private View.OnClickListener mapTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Resources resources = getResources();
            if (prefs == null || resources == null || map == null) return;
            String[] mapModes = resources.getStringArray(R.array.mapTypes_values);

            String mapMode = null;
            if (isSatelliteMode()) {
                mapMode = mapModes[0];
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else {
                mapMode = mapModes[1];
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }

            prefs.setValue("uiMainMapMode", mapMode);

            updateMapTypeIcon();
        }
    };

}
