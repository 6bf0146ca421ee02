/*
 * Shows the over-speed alert editor: a speedometer for picking the limit and a horizontal device
 * strip for choosing which devices the alert covers. On the first resume, and again on every
 * un-hide, a task posted to the view loads the stored "overSpeed" alert. The same task then
 * rebuilds the speedometer and refreshes the device list. Releasing the speedometer or toggling a
 * device calls saveAlert, which writes to the local alert repository and sets alertChanged. When
 * the screen stops or is hidden, finishSave starts a background sync and shows a saved toast if a
 * write happened. A banner ad is loaded three seconds after the first resume, and hide/show tasks
 * for it are registered on the application.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.repository.RecordRepository;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.DeviceSlotAdapter;
import com.fenrinia.gpstracking.adapters.items.MenuItem2;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.AdManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.general.ZmConstants;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.factory.SidebarMenu;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;
import com.fenrinia.gpstracking.ui.factory.ZmSpeedometer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedAlertScreen extends ZmFragment {
    /**
     * Replaced with a new view by each createSpeedometer call, so the release listener has to be
     * attached again after every rebuild.
     */
    private com.fenrinia.gpstracking.ui.factory.ZmSpeedometer speedometer;
    /**
     * The time window below is written only into a newly created alert; updates to an existing
     * alert leave its window as stored.
     */
    private String startTime = "00h00";
    private String endTime = "23h59";
    /**
     * Filled by loadAlert from the stored alert; zero or less means there is no stored speed, and
     * the speedometer starts at defaultSpeed.
     */
    private float savedSpeed = 0;
    private float defaultSpeed = 16;
    /**
     * Set after the first build so later calls of onResume() skip rebuilding; re-showing goes through
     * onHiddenChanged(boolean) instead.
     */
    private boolean initialized = false;
    /**
     * Stays null until loadAlert finds an "overSpeed" alert or saveAlert creates one; saveAlert
     * chooses between its update and create paths on this.
     */
    private com.brarinix.fenrinia.api.agenda.AlertConfig currentAlert;
    private RecordRepository alertStore;

    private Activity activity;
    private android.view.LayoutInflater inflater;
    private View rootView;
    private ZmApplication app;
    /**
     * Set when saveAlert writes; finishSave syncs and shows the toast only while it is true.
     */
    boolean alertChanged = false;
    /**
     * Set by a device toggle that leaves at least one device selected, which lets saveAlert write
     * even when the speedometer is not being dragged.
     */
    private boolean selectionChanged = false;
    private LinearLayout contentLayout;

    private DeviceSlotAdapter devicesAdapter;
    /**
     * Device ids as strings, shared by loadAlert, the click listener, the adapter highlight and
     * the JSON device list that saveAlert builds.
     */
    private ArrayList<String> selectedDevices = new ArrayList<String>();

    private RecyclerView devicesRecyclerView;

    Context context;

    /**
     * Static so that a new saved toast cancels the previous one, even one shown by an earlier
     * instance of this screen.
     */
    private static Toast lastToast;
    private static int toastDelayMs = 500; // 1/2 second

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and keeps references here; the speedometer and device list are
        // built later from onResume or onHiddenChanged.
        rootView = inflater.inflate(R.layout.speed_alert_screen, container, false);

        context = getActivity();
        activity = getActivity();
        app = (ZmApplication) activity.getApplication();
        // Alert repository used by loadAlert and saveAlert.
        alertStore = AlertRepository.create(context);


        this.inflater = inflater;

        // Both ad views are kept for the ad runnables, which run later from the application.
        adContainer = (LinearLayout) rootView.findViewById(R.id.llAdmob);
        adHolder = (LinearLayout) rootView.findViewById(R.id.llAdholder);

        return rootView;
    }

    @Override
    public String getScreenName() {
        return ScreenNames.screenNames.get(SpeedAlertScreen.class.getName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // createSpeedometer returns without building while this is null, so it has to be set
        // before the posted build task runs.
        contentLayout = (LinearLayout) view.findViewById(R.id.llMainContent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The session opened here is closed by endSession in onStop.
        AnalyticsTracker.startSession(activity);
        AnalyticsTracker.logEvent("open", "speedAlert_actSelf");
    }

    /**
     * Only informs the user; the click listener puts the removed device back itself.
     */
    public void showNoDeviceDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.no_device_selected));
        builder.setMessage(context.getString(R.string.need_select_devices));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending changes are synced before the analytics session ends.
        finishSave();
        AnalyticsTracker.endSession();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar and drawer are refreshed only when the screen is shown; a screen that
        // becomes visible later gets the same refresh in onHiddenChanged.
        if (isVisible()) {
            app.setLocationState(14);
            ((Main) activity).getToolbarFactory().getDrawerToggle().refreshMenu();
            ((Main) activity).updateToolbarTitle();
        }

        // Every resume after the first returns here, so the build, the ad task registration and
        // the banner load happen once per instance.
        if (initialized) {
            return;
        }
        View view = getView();
        // The build is posted to the view's queue, so it runs on the UI thread after onResume has
        // returned.
        view.post(new Runnable() {
            @Override
            public void run() {
                // loadAlert has to run first because it fills savedSpeed and selectedDevices,
                // which the next steps read; with no stored speed, savedSpeed is 0 and the
                // speedometer opens at 16.
                loadAlert();
                // Without a saved speed the default one is shown
                if (savedSpeed <= 0) {
                    defaultSpeed = 16;
                    createSpeedometer(defaultSpeed);
                } else {
                    createSpeedometer(savedSpeed);
                }
                setupDeviceList();

                if (speedometer != null) {
                    // The listener is attached after every rebuild because createSpeedometer makes
                    // a new view each time.
                    speedometer.setReleaseListener(updateSpeedRunnable);
                }
            }
        });
        // Set before the posted task runs, so a second resume that arrives earlier still returns
        // at the check above.
        initialized = true;

        ZmApplication.setHideAdTask(hideAdRunnable);
        ZmApplication.setShowAdTask(showAdRunnable);

        // The no-argument Handler posts to the calling thread's looper, here the main thread.
        Handler myDelayHandler = new Handler();
        myDelayHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    // Keeps the banner from being created twice if the delayed task is somehow
                    // queued again.
                    if (adShown) {
                        return;
                    }
                    adBanner = new AdManager(context, getActivity());
                    adBanner.showBannerAd(adContainer);
                    adShown = true;
                } catch (java.lang.NullPointerException e) {
                    Logger.error(getClass().getName(), "Error to load Admob (AdvertiseController.showBannerAd() - MapTimelineFragment.createBanner())");
                }
            }
        }, 3000);
    }

    /**
     * Registered on the application; it hides only the banner container and leaves adHolder
     * untouched.
     */
    private Runnable hideAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
        }
    };

    private Runnable showAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Runs when the user releases the speedometer: it saves the current speed, then asks the
     * drawer to refresh its app features row, checking each step for null.
     */
    private Runnable updateSpeedRunnable = new Runnable() {
        public void run() {
            if (speedometer != null) {
                saveAlert(speedometer.getSpeed());
            }
            ToolbarManager tool = ((Main) activity).getToolbarFactory();
            if (tool != null) {
                SidebarMenu drag = tool.getDrawerToggle();
                if (drag != null) {
                    drag.refreshAppFeaturesRow();
                }
            }
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding saves pending changes the same way onStop does.
        if (hidden) {
            finishSave();
        } else {
            app.setLocationState(14);
            ((Main) activity).getToolbarFactory().getDrawerToggle().refreshMenu();
            ((Main) activity).updateToolbarTitle();

            // The same rebuild as the first one in onResume; it runs on every un-hide, so a fresh
            // speedometer replaces the old one each time.
            View view = getView();
            view.post(new Runnable() {
                @Override
                public void run() {
                    loadAlert();
                    if (savedSpeed <= 0) {
                        defaultSpeed = 16;
                        createSpeedometer(defaultSpeed);
                    } else {
                        createSpeedometer(savedSpeed);
                    }
                    setupDeviceList();
                    if (speedometer != null) {
                        speedometer.setReleaseListener(updateSpeedRunnable);
                    }
                }
            });
        }
    }

    private void syncAlerts() {
        // The alert sync runs on its own named thread so that it does not block the UI thread.
        java.lang.Runnable r = new SyncAlertsTask(this);

        java.lang.Thread t = new Thread(r);
        t.setName(getClass().getName() + "-SyncAlerts");
        t.start();
    }

    private void finishSave() {
        // Nothing is synced or shown unless saveAlert has written since the flag was last cleared.
        if (alertChanged) {
            syncAlerts();
            if (speedometer != null) {
                // Clearing the drag flag makes a later saveAlert return without writing, as long
                // as the device selection has not changed.
                speedometer.setDragging(false);
            }
            // The toast is delayed by toastDelayMs and uses the application context, so it can
            // still appear after the fragment has gone.
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            String savedMessage = app.getString(R.string.alert_saved);
                            if (lastToast != null) {
                                lastToast.cancel();
                            }
                            lastToast = Toast.makeText(app, savedMessage, Toast.LENGTH_LONG);
                            lastToast.show();
                        }
                    },
                    toastDelayMs);
        }
    }

    public void loadAlert() {
        // Reads the alert stored under "overSpeed", the same string saveAlert writes as the note,
        // alert code and title of a new alert.
        currentAlert = alertStore.findByKey("overSpeed");
        if (currentAlert != null) {
            savedSpeed = currentAlert.getSpeed();
            // Ids are stored as Integers and converted to strings to match Device.getDeviceId; if
            // the list is null, selectedDevices keeps its previous contents.
            List<Integer> devicesIds = currentAlert.getDevices();
            if (devicesIds != null) {
                selectedDevices.clear();
                int count = devicesIds.size();
                for (int index = 0; index < count; index++) {
                    selectedDevices.add(devicesIds.get(index).toString());
                }
            }
        } else {
            // No saved alert yet: every device is selected
            Store allDevices = DeviceManager.getStore(context);
            List<Device> all = allDevices.getAll();
            selectedDevices.clear();
            for (Device device : all) {
                selectedDevices.add(device.getDeviceId());
            }
        }
    }

    private void createSpeedometer(float speed) {
        // Nothing is built while the content layout is missing.
        if (contentLayout == null) {
            return;
        }

        // The old view is removed first so that the layout only ever holds one speedometer.
        if (speedometer != null) {
            contentLayout.removeView(speedometer);
        }

        speedometer = new ZmSpeedometer(context);
        if (speedometer != null) {
            // A speed unit of 1 is passed through; any other value from AppUtils.getSpeedUnit
            // becomes 0.
            if (AppUtils.getSpeedUnit() == 1) {
                speedometer.setUnit(1);
            } else {
                speedometer.setUnit(0);
            }
        }
        speedometer.setSpeed(speed);
        speedometer.setWillNotDraw(false);
        contentLayout.addView(speedometer);
    }

    /**
     * Updates the stored speed alert or creates a new one. The speedometer must already exist,
     * because both paths read its speed. The update path writes only while the speedometer is
     * dragging or after a device toggle; otherwise it clears alertChanged and returns.
     */
    public void saveAlert(Float speed) {


        if (currentAlert != null) {

            if (!speedometer.isDragging() && !selectionChanged) {
                alertChanged = false;
                return;
            }
            AnalyticsTracker.logEvent("clk", "speedAlert_editNewAlert");

            // The update edits the first alert matching ZmConstants.speedEvents, not currentAlert
            // itself, so that query must return at least one alert.
            List<AlertConfig> list = alertStore.findAllMatching(ZmConstants.speedEvents);

            AlertConfig configSpeed = list.get(0);

            // The tag stays "n" only when the current tag is "n" or "q" in any case and the label
            // is "0"; otherwise it becomes "e". For example, tag "Q" with label "0" gives "n", and
            // tag "n" with label "1" gives "e".
            if ((configSpeed.getTag().equalsIgnoreCase("n") || configSpeed.getTag().equalsIgnoreCase("q")) && configSpeed.getLabel().equalsIgnoreCase("0")) {
                configSpeed.setTag("n");
            } else {
                configSpeed.setTag("e");
            }

            // The created time is refreshed to the current Unix seconds, as a string, on every
            // update.
            configSpeed.setCreatedTime(ApiUtils.toUnixSeconds(Calendar.getInstance()) + "");
            // The parameter is only checked for null; the speed that gets stored is read from the
            // speedometer.
            if (speed != null) {
                configSpeed.setSpeed(speedometer.getSpeed());
            }

            // The device list is rebuilt in full from selectedDevices on every save, in selection
            // order.
            JSONArray devices = new JSONArray();
            for (String device : selectedDevices) {
                devices.put(device);
            }
            configSpeed.setDevices(devices);

            alertChanged = true;
            alertStore.save(configSpeed);
        } else {
            AnalyticsTracker.logEvent("clk", "speedAlert_newAlert");
            // A new alert gets label "0", tag "n", start position 0, every weekday set to "1", and
            // the startTime/endTime window.
            currentAlert = new AlertConfig();
            currentAlert.setLabel("0");
            currentAlert.setCreatedTime(ApiUtils.toUnixSeconds(Calendar.getInstance()) + "");
            currentAlert.setStartPos(0);
            currentAlert.setNote("overSpeed");
            currentAlert.setAlertCode("overSpeed");
            currentAlert.setTag("n");
            currentAlert.setSpeed(speedometer.getSpeed());
            JSONArray devices = new JSONArray();
            for (String device : selectedDevices) {
                devices.put(device);
            }
            currentAlert.setDevices(devices);

            JSONObject days = new JSONObject();
            // A JSONException is logged, and the days object is stored as far as it got.
            try {
                days.put("sun", "1");
                days.put("mon", "1");
                days.put("tue", "1");
                days.put("wed", "1");
                days.put("thu", "1");
                days.put("fri", "1");
                days.put("sat", "1");
            } catch (JSONException e) {
                Logger.error(getClass().getName(), "SpeedAlertScreen - saveAlert() - Error: " + e.getMessage());
            }
            currentAlert.setDays(days);


            currentAlert.setTitle("overSpeed");
            currentAlert.setStartTime(startTime);
            currentAlert.setEndTime(endTime);

            alertChanged = true;
            alertStore.saveWithFlush(currentAlert, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Cancelled results are ignored for every request code.
        if (resultCode == Activity.RESULT_CANCELED) return;

        // Only request 199 is handled: the device list and the drawer menu are reloaded, and any
        // failure is logged, not rethrown.
        if (requestCode == 199) {
            try {
                setupDeviceList();
                ((Main) activity).getToolbarFactory().getDrawerToggle().refreshMenu();
            } catch (Exception e) {
                Logger.error(this.getClass().getName(), "onActivityResult - Error Loading panic contacts");
            }
        }
    }

    /**
     * The first call builds the adapter and the horizontal RecyclerView; later calls only refresh
     * the adapter. In both cases the highlight is then reset from selectedDevices.
     */
    public void setupDeviceList() {
        if (devicesAdapter == null) {

            devicesRecyclerView = (RecyclerView) rootView.findViewById(R.id.devicesRecyclerView);

            devicesAdapter = new DeviceSlotAdapter(activity, deviceClickListener, false);

            // The first entry returned by AppUtils.getScreenSize is passed as the item width, with
            // five columns and an icon size of 56.
            int[] sizes = com.fenrinia.gpstracking.general.AppUtils.getScreenSize(context);
            int itemWidth = sizes[0];
            devicesAdapter.setItemWidth(itemWidth);
            devicesAdapter.disableEmptySlots();
            devicesAdapter.setColumnCount(5);
            devicesAdapter.setIconSize(56);


            devicesAdapter.setItemBackgroundRes(R.drawable.bg_grey_alert_title_circle);

            devicesAdapter.loadDevices();

            devicesRecyclerView.setAdapter(devicesAdapter);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            devicesRecyclerView.setLayoutManager(linearLayoutManager);
        } else {
            devicesAdapter.refresh();
        }

        // Done after loading or refreshing, so that the reloaded items show the current selection.
        devicesAdapter.setActiveMembers(selectedDevices);
    }

    /**
     * Toggles the tapped device in selectedDevices and saves right away. Trace: with ["3"]
     * selected, tapping "3" empties the list, shows the dialog and puts "3" back without saving;
     * tapping "5" instead gives ["3","5"] and saves.
     */
    public View.OnClickListener deviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Expects each item view's tag to hold the MenuItem2 of its device.
            MenuItem2 menuItem = (MenuItem2) v.getTag();
            Device device = menuItem.getDevice();
            String deviceId = device.getDeviceId();
            if (deviceId == null) {
                return;
            }

            if (selectedDevices.contains(deviceId)) {
                selectedDevices.remove(deviceId);
            } else {
                selectedDevices.add(deviceId);
            }

            if (selectedDevices.size() > 0) {
                selectionChanged = true;

                if(devicesAdapter != null){
                    devicesAdapter.setActiveMembers(selectedDevices);
                }

                saveAlert(speedometer.getSpeed());
                alertChanged = true;
            } else {
                // At least one device has to stay selected
                showNoDeviceDialog();
                selectedDevices.add(deviceId);
            }
        }
    };

    /**
     * Package-private ad state, set in onCreateView and onResume and read by the ad runnables.
     */
    LinearLayout adContainer;
    AdManager adBanner;
    private LinearLayout adHolder;
    boolean adShown = false;
}
