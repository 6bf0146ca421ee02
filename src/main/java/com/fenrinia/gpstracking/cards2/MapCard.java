/*
 * Builds and drives a card that shows one device's last known location on a Google map, under a
 * horizontal strip of device avatars. createView inflates the layout, adds the map fragment if
 * none exists and requests the map asynchronously. Once MapReadyCallback stores the map,
 * refreshMapMode applies the saved map type, reloads the selected device from the store and calls
 * updateMap. updateMap passes a located reading through showLocationTime to showLocationOnMap,
 * which redraws a single marker. The map methods share the selectedDevice and currentDevice fields
 * and do nothing until googleMap is set, while checkLocationState covers the map with a
 * permission, GPS-off or waiting overlay.
 */
package com.fenrinia.gpstracking.cards2;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.DeviceSlotAdapter;
import com.fenrinia.gpstracking.adapters.items.DeviceStatus;
import com.fenrinia.gpstracking.adapters.items.MarkerBuilder;
import com.fenrinia.gpstracking.adapters.items.MenuItem2;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.MapSliderFragment;
import com.fenrinia.gpstracking.ui.MapTimelineFragment;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.ProfileScreen;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.widgets.TouchOverlayMapFragment;

import java.text.DateFormat;
import java.util.Date;

public class MapCard {
    /**
     * The hosting activity: it supplies and receives the selected device and opens fragments for
     * the card.
     */
    Main activity;
    private Context context;
    private Fragment fragment;

    private View cardView;
    private View controlsView;
    private FrameLayout mapContainer;
    private FrameLayout mapLoaderFrame;
    private FrameLayout sliderFrame;

    private Device loggedUser;
    private SettingsStore settings;
    private GoogleMap googleMap;
    private TouchOverlayMapFragment mapWidget;

    /**
     * selectedDevice is the device whose location the map shows and the one written back to the
     * activity. currentDevice is the candidate picked in the avatar strip. It becomes
     * selectedDevice only once a reading with a positive timestamp is found for it.
     */
    private Device selectedDevice;
    private Device currentDevice;
    /**
     * Built for the last drawn reading; openDeviceDetails takes the device id from it, so it stays
     * null until a location has been drawn once.
     */
    private MarkerBuilder cardItem;
    /** The reading the marker shows: the options a tap on it opens tell of that place. */
    private Reading markerReading;
    private DeviceSlotAdapter devicesAdapter;
    private RecyclerView devicesRecyclerView;

    private ZmApplication app;

    /**
     * At most one toast is kept; each new toast cancels the previous one, so quick taps do not
     * queue up messages.
     */
    private Toast toast = null;
    /**
     * Shows the slider loader, makes the tapped avatar's device the candidate and redraws the map
     * with a date toast; each avatar view must carry a MenuItem2 as its tag.
     */
    public OnClickListener avatarClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showLoader();
            AnalyticsTracker.logEvent("clk", "timeline_devicesListAvatar");

            MenuItem2 item = (MenuItem2) v.getTag();
            currentDevice = item.getDevice();

            // showToast true shows the date or the no-location message; seekMapLocation false
            // skips reloading the device from the store.
            updateMap(true, false);

            devicesAdapter.setActiveMember(currentDevice);
            devicesAdapter.refresh();


            Runnable sliderLoader = new Runnable() {
                @Override
                public void run() {
                    hideLoader();
                }
            };
            // new Handler() binds to the calling thread's looper, here the UI thread, so
            // hideLoader runs there 200 ms later whether or not a location was found.
            new Handler().postDelayed(sliderLoader, 200);
        }
    };

    /**
     * Admins and parents get a profile options dialog for the selected device, with a status built
     * from markerReading when there is one; other users go to the device details screen. Returning
     * true consumes the tap, so the map's default marker behaviour does not run.
     */
    public GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            AlertDialog dialog;
            if (loggedUser.isAdminOrParent()) {
                dialog = AppUtils.createProfileOptionsDialog(activity, selectedDevice,
                        markerReading == null ? (DeviceStatus) null : new DeviceStatus(markerReading, selectedDevice));
                if (dialog != null) {
                    dialog.show();
                }
            }
            else {
                openDeviceDetails();
            }
            return true;
        }
    };

    /**
     * Both device fields start as the activity's selected device. No views exist until createView
     * runs, and most other methods look up children of cardView.
     */
    public MapCard(Main activity, Fragment fragment, Device user) {
        this.activity = activity;
        this.context = activity;
        this.loggedUser = user;
        this.fragment = fragment;
        this.settings = SettingsStoreFactory.create(context);
        this.selectedDevice = activity.getSelectedDevice();
        this.currentDevice = this.selectedDevice;
        this.app = (ZmApplication) activity.getApplicationContext();
    }

    /**
     * Must run before the other view methods. The map fragment is added only when none exists yet,
     * but getMapAsync is requested on every call, so each call ends in another onMapReady.
     */
    public View createView() {
        View v;

        // Inflate layout for map card.
        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = li.inflate(R.layout.card_map, null);
        this.cardView = v;
        this.mapContainer = (FrameLayout) v.findViewById(R.id.card_place_monitor_map);
        this.mapLoaderFrame = (FrameLayout) v.findViewById(R.id.flMapLoader);
        this.sliderFrame = (FrameLayout) v.findViewById(R.id.flLoadMapSlider);

        // Change indeterminate progress bar color.
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.pbLoadProfile);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(context, R.color.base_color_primary),
                PorterDuff.Mode.SRC_IN
        );

        setupDevicesList();

        // Load map widget
        try {
            if (this.mapWidget == null) {
                FragmentManager fm = activity.getSupportFragmentManager();
                this.mapWidget = new TouchOverlayMapFragment();
                // commitAllowingStateLoss lets the add go ahead even after the activity's state
                // has been saved, at the cost of that change not being restored.
                fm.beginTransaction().add(mapContainer.getId(), mapWidget).commitAllowingStateLoss();
            }
            this.mapWidget.getMapAsync(new MapReadyCallback());
            // Touching the map tells the activity's list and header not to intercept the gesture,
            // so pans and zooms reach the map instead of scrolling the page.
            this.mapWidget.setTouchListener(new TouchOverlayMapFragment.TouchListener() {
                @Override
                public void onTouch() {
                    RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recyclerView);
                    if (rv != null) {
                        rv.requestDisallowInterceptTouchEvent(true);
                    }

                    RecyclerViewHeader frag = (RecyclerViewHeader) activity.findViewById(R.id.header);
                    if (frag != null) {
                        frag.requestDisallowInterceptTouchEvent(true);
                    }
                }
            });

            checkLocationState();
        } catch (Resources.NotFoundException e) {
            Logger.error(MapCard.class.getName(), "Error to found Resource: " + e.getMessage());
        } catch (Exception e) {
            Logger.error(MapCard.class.getName(), "Error to loadMap on Card: " + e.getMessage());
        }

        // Only admins and parents see the controls row, and setupHistoryButton cuts it down to the
        // location history button.
        if (loggedUser.isAdminOrParent()) {
            setControlsVisible(true);
            setupHistoryButton();
        } else {
            setControlsVisible(false);
        }

        // The loader frame ends up hidden here, after any overlay that checkLocationState set
        // above.
        this.mapLoaderFrame.setVisibility(View.GONE);

        return v;
    }

    /**
     * The controls ViewStub is inflated on the first call only; after that the stub is no longer
     * found by id and controlsView is reused. The method returns early if neither exists. The call
     * and SMS buttons are hidden whatever visible says.
     */
    public void setControlsVisible(boolean visible) {
        ViewStub stub = cardView.findViewById(R.id.cardMenuControlImport);
        if (stub == null && this.controlsView == null) {
            return;
        }
        if (this.controlsView == null) {
            this.controlsView = stub.inflate();
        }
        if (visible) {
            if (this.controlsView != null) {
                controlsView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (this.controlsView != null) {
                controlsView.setVisibility(View.GONE);
            }
        }
        TextView callButton = cardView.findViewById(R.id.tvCallCard);
        TextView sendSMSButton = cardView.findViewById(R.id.tvSendSMSCard);
        if (callButton != null) {
            callButton.setVisibility(View.GONE);
        }
        if (sendSMSButton != null) {
            sendSMSButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs controlsView from setControlsVisible. Every child of llControls is cast to TextView
     * and hidden except the detail button. That button is relabelled as location history and opens
     * MapSliderFragment.
     */
    public void setupHistoryButton() {
        if (this.controlsView == null) {
            return;
        }
        LinearLayout controlsLayout = (LinearLayout)this.controlsView.findViewById(R.id.llControls);
        if (controlsLayout == null) {
            return;
        }
        int count = controlsLayout.getChildCount();
        if (count <= 0) {
            return;
        }

        TextView tv;
        for (int i = 0; i < count; i++) {
            tv = (TextView)controlsLayout.getChildAt(i);
            if (tv.getId() != R.id.tvDetailCard) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = cardView.findViewById(R.id.tvDetailCard);

        if (tv != null) {
            tv.setText(context.getString(R.string.location_history));
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Main)context).openFragment(new MapSliderFragment(), false);
                }
            });
        }
        tv.setTextColor(ContextCompat.getColor(context, R.color.base_color_primary));
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * A settings value of "satellite", in any case, selects the hybrid map; any other value,
     * including a missing one, selects the normal map, and the type is set only when it differs.
     * The selection is then re-read from the activity and the store before the map is redrawn
     * without a toast.
     */
    public void refreshMapMode() {
        if (this.googleMap == null) {
            return;
        }

        if (this.settings == null) {
            return;
        }

        String mode = this.settings.getValue("uiMainMapMode");

        int mapType = googleMap.getMapType();
        if (mode != null && mode.equalsIgnoreCase("satellite")) {
            if (mapType != GoogleMap.MAP_TYPE_HYBRID) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        } else {
            if (mapType != GoogleMap.MAP_TYPE_NORMAL) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }

        this.selectedDevice = activity.getSelectedDevice();
        this.currentDevice = activity.getSelectedDevice();

        // Check state of location service.
        checkLocationState();

        // Reload selected device.
        Store store = DeviceManager.getStore(context);

        // Replaces the activity's copy with the store's current record for that id; null means the
        // store no longer has the device.
        this.selectedDevice = store.getByKey(selectedDevice.getDeviceId());

        if (this.selectedDevice == null || selectedDevice.getDeviceId() == null) {
            // device not found!
            currentDevice = selectedDevice = loggedUser;
            // Falling back to the logged user means the card always has a device to show, and the
            // strip is refreshed to mark it.
            setupDevicesList();
        }

        // Update map on card.
        updateMap(false, true);
    }

    /**
     * The first call builds the adapter and a horizontal layout manager; later calls only refresh
     * the adapter. Each item is as wide as the screen minus 24 dp; if 24 dp converts to 72 px, a
     * 1080 px wide screen gives items 1008 px wide.
     */
    public void setupDevicesList() {
        if (devicesAdapter == null) {
            this.devicesRecyclerView = cardView.findViewById(R.id.devicesRecyclerView);
            this.devicesAdapter = new DeviceSlotAdapter(activity, avatarClickListener, true);

            // get screen size
            int screenWidth = AppUtils.getScreenSize(context)[0];
            int stripPadding = AppUtils.dpToPx(24, context);
            this.devicesAdapter.setItemWidth(screenWidth - stripPadding);

            this.devicesAdapter.excludeCurrentUserFlag();
            this.devicesAdapter.setDisabledFlag();
            this.devicesAdapter.hideStatusIcon();
            this.devicesAdapter.loadDevices();
            this.devicesRecyclerView.setAdapter(devicesAdapter);

            // Make items in one row.
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            this.devicesRecyclerView.setLayoutManager(layoutManager);
        } else {
            devicesAdapter.refresh();
        }

        // Set active member in avatars strip.
        if (this.selectedDevice != null && this.selectedDevice.getDeviceId() != null) {
            devicesAdapter.setActiveMember(this.selectedDevice);
        }
    }

    /**
     * A reading counts as a location only if its timestamp is above zero. Otherwise currentDevice
     * is rolled back to the previous selection, so tapping a device with no fix leaves both the
     * map and the activity's selection unchanged. The no-location toast appears only when
     * showToast is set.
     */
    private void updateMap(boolean showToast, boolean seekMapLocation) {
        // device need to exist
        if (currentDevice == null) {
            return;
        }

        // Check the mapWidget and its map are already loaded.
        if (mapWidget == null || googleMap == null) {
            return;
        }

        // Check for last Reading for currentDevice
        Reading selectedDeviceLastReading = ReadingServiceFactory.create(context).getLastReading(currentDevice.getDeviceId());

        // Remember the selected member in case no location is found.
        Device oldMember = selectedDevice;

        // Check if a location was found
        if (selectedDeviceLastReading != null && selectedDeviceLastReading.getTimestamp() > 0) {
            selectedDevice = currentDevice;
            // Only this path writes the choice back to the activity, so the activity's selection
            // changes only when the new device has a location.
            activity.setSelectedDevice(selectedDevice);
            showLocationTime(selectedDeviceLastReading, showToast, seekMapLocation);
        }
        else {
            // no location was found, keep the same member selected
            selectedDevice = oldMember;
            currentDevice = oldMember;

            // Show no location toast if requested.
            if (!showToast) {
                return;
            }

            // Cancel earlier toasts.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, context.getResources().getText(R.string.main_no_location), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * The reading's timestamp is treated as seconds and converted to milliseconds for Date. The
     * toast shows it centred on screen.
     */
    private void showLocationTime(Reading reading, boolean showToast, boolean seekMapLocation) {
        if (reading == null) {
            return;
        }

        // Get the location for this reading
        Location pinLocation = reading.getLocation();

        if (pinLocation == null) {
            return;
        }

        final Date date = new Date(AppUtils.secondsToMillis(reading.getTimestamp()));
        // Android's getDateFormat gives the date alone, without the time of day, in the user's
        // locale format.
        final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

        if (showToast) {
            // Cancel earlier toasts.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, dateFormat.format(date), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        // Reset map and show marker.
        showLocationOnMap(reading, pinLocation, seekMapLocation);
    }

    /**
     * Falls back to the reading's own location when none is passed in. With seekMapLocation it
     * clears the device's cached bitmap and reloads the device from the store, so the marker is
     * built from fresh data. Without a selected id it stops before drawing anything.
     */
    private void showLocationOnMap(Reading reading, Location pinLocation, boolean seekMapLocation) {
        if (reading == null) {
            return;
        }

        if (pinLocation == null) {
            pinLocation = reading.getLocation();
            if (pinLocation == null) {
                return;
            }
        }

        // Get the updated marker with image.
        if (seekMapLocation) {
            Store store = DeviceManager.getStore(context);
            if (this.selectedDevice == null || selectedDevice.getDeviceId() == null) {
                return;
            }

            AppUtils.clearBitmapCache(selectedDevice.getDeviceId());
            // If the store has no device for the id, this becomes null, and the check below then
            // builds an undetailed marker.
            this.selectedDevice = store.getByKey(selectedDevice.getDeviceId());
        }

        // reset cardItem
        markerReading = reading;
        // markerReading is updated together with the marker, so the marker tap dialog always
        // describes the reading being shown.
        cardItem = new MarkerBuilder(context, this.selectedDevice, reading);
        cardItem.setLocation(pinLocation);

        // The marker is detailed only when selectedDevice and currentDevice share an id, compared
        // ignoring case. For example, after a successful avatar tap both hold the tapped device,
        // so its marker is detailed.
        if (currentDevice == null || (this.selectedDevice == null || this.selectedDevice.getDeviceId() == null)) {
            cardItem.setDetailed(false);
        } else if (this.selectedDevice.getDeviceId().equalsIgnoreCase(currentDevice.getDeviceId())) {
            cardItem.setDetailed(true);
        } else {
            cardItem.setDetailed(false);
        }

        // Clear the map, set a new marker, and set focus location.
        googleMap.clear();
        googleMap.addMarker(cardItem.getMarkerOptions());
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(
                        pinLocation.getLatitude(),
                        pinLocation.getLongitude()
                ),
                15
        ));

        // Hands the ready map to the timeline fragment when this card is hosted by one.
        if (fragment != null && fragment instanceof MapTimelineFragment) {
            ((MapTimelineFragment)fragment).setMap(googleMap);
        }
    }

    /**
     * Uses the device of the last drawn marker, so nothing opens before a location has been shown.
     * Arguments are passed through the static ProfileScreen.arguments field, and users who are not
     * admins or parents open on tab index 1.
     */
    public void openDeviceDetails() {
        String id = null;
        if (cardItem != null) {
            id = cardItem.getDevice().getDeviceId().toString();
        }
        if (id != null) {
            Bundle args = new Bundle();
            args.putString("deviceId", id);

            if (!loggedUser.isAdminOrParent()) {
                args.putInt("selectedTab", 1);
            }

            ProfileScreen.arguments = args;
            activity.openFragment(new ProfileScreen(), true);
        }
    }

    /**
     * Check the state of the location service.
     */
    public void checkLocationState() {
        // Do we have the location permission?
        if (!PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Missing fine-location permission shows the error overlay with an Allow button,
            // whichever device is selected.
            showLocationError(true);
            return;
        }

        // Gps sensor is enabled?
        if (AppUtils.isGpsEnabled(context)) {

            // is current user?
            if (selectedDevice.getDeviceId() != null &&
                    selectedDevice.getDeviceId().equals(loggedUser.getDeviceId())) {
                // we have the gps sensor on, do we have any location?
                Reading selectedDeviceLastReading = ReadingServiceFactory.create(context).getLastReading(selectedDevice.getDeviceId());
                // Waiting is shown only for the logged-in user's own device. For any other device
                // a missing reading falls through and hides the overlay.
                if (selectedDeviceLastReading == null || selectedDeviceLastReading.getLocation() == null) {
                    // Let's wait for the gps to find out the location
                    showWaitingForGps();
                    return;
                }
            }
        } else {
            // Don't show message if user is not the logged one.
            try {
                // With GPS off, the error appears only when the selected device is the logged-in
                // user's, compared ignoring case. A null id on the selected device throws here,
                // and the catch below then shows the error too.
                if (selectedDevice.getDeviceId().equalsIgnoreCase(loggedUser.getDeviceId())) {
                    showLocationError(false);
                }
            } catch (Exception e) {
                showLocationError(false);
            }

            return;
        }

        // Show the map then...
        if (this.mapLoaderFrame != null) {
            // Reached when GPS is on and either another device is selected or the user's own last
            // reading has a location.
            this.mapLoaderFrame.setVisibility(View.GONE);
        }
    }

    /**
     * permissionOff chooses between the permission text with an Allow button and the GPS error
     * text with a turn-on button. The button checks the permission again when tapped, so once
     * permission has been granted the same button asks for location settings instead.
     */
    private void showLocationError(boolean permissionOff) {
        // Hide progress bar on widget.
        ProgressBar pb = cardView.findViewById(R.id.pbLoadMapSlider);
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }

        // Show GPS off.
        TextView tv = cardView.findViewById(R.id.tvLoadMapSlider);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            if (permissionOff) {
                tv.setText(R.string.gps_need_permission);
            } else {
                tv.setText(R.string.gps_timeout_error);
            }
        }

        // Show button.
        Button btn = cardView.findViewById(R.id.btnLoadMapSliderButton);
        if (btn != null) {
            if (permissionOff) {
                btn.setText(R.string.allow);
            } else {
                btn.setText(R.string.gps_dialog_off_turn_on);
            }
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.logEvent("clk", "timelineMapLoadingError_enableGpsSettings");

                    if (PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Let's turn on now...
                        ZmApplication.requestLocationSettings(activity, null, null);
                    } else {
                        // Let's see if we can ask permission...
                        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                    }
                }
            });
        }

        // The event is logged each time the error overlay is shown, including on repeated checks.
        AnalyticsTracker.logEvent("open", "timelineMapLoadingError_actSelf");
        if (this.mapLoaderFrame != null) {
            this.mapLoaderFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the same overlay as the error, but with the progress bar shown and the action button
     * hidden, since the user has nothing to do but wait.
     */
    private void showWaitingForGps() {
        // Show progress bar on widget.
        ProgressBar pb = cardView.findViewById(R.id.pbLoadMapSlider);
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }

        // Show waiting message.
        TextView tv = cardView.findViewById(R.id.tvLoadMapSlider);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.waiting_for_gps_data);
        }

        // Hide button.
        Button btn = cardView.findViewById(R.id.btnLoadMapSliderButton);
        if (btn != null) {
            btn.setVisibility(View.GONE);
        }

        AnalyticsTracker.logEvent("open", "timelineMapLoading_actSelf");
        if (this.mapLoaderFrame != null) {
            this.mapLoaderFrame.setVisibility(View.VISIBLE);
        }
    }

    public void showLoader() {
        if (this.sliderFrame == null) {
            return;
        }
        this.sliderFrame.setVisibility(View.VISIBLE);
    }

    /**
     * isShown also requires every ancestor to be visible, so while the card is hidden or detached
     * the frame is left as it is.
     */
    public void hideLoader() {
        if (this.sliderFrame == null) {
            return;
        }
        if (!this.sliderFrame.isShown()) {
            return;
        }
        this.sliderFrame.setVisibility(View.GONE);
    }

    /**
     * Replaces the logged user with the store's current device record, which later role checks
     * read.
     */
    public void reloadUser() {
        this.loggedUser = DeviceManager.getStore(context).getDevice();
    }


    /**
     * Runs once per getMapAsync request. Storing the map here is what lets updateMap and
     * refreshMapMode stop returning early. The marker click listener is registered on each new
     * map.
     */
    public final class MapReadyCallback implements OnMapReadyCallback {
        @Override
        public void onMapReady(GoogleMap map) {
            map.clear();
            googleMap = map;

            // Make some room from the top as we are hovering in front of map.
            googleMap.setPadding(10, AppUtils.dpToPx(100, context), 10, 10);
            // Register marker click listener.
            googleMap.setOnMarkerClickListener(markerClickListener);
            // Applies the map type and draws the selected device's location, moving the camera but
            // showing no toast.
            refreshMapMode();
        }
    }
}
