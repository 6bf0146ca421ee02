/*
 * Shows an overspeed alert card with the limit and measured speed, the date, a title naming the
 * device, an avatar or initial, and a map marker at the device's reported position. bind stores
 * that position as the MapView's tag and draws if a map is already stored. onMapReady stores the
 * map and draws from the same tag, so the marker appears whichever of the two runs last.
 * detailListener builds a Reading from the item's DeviceStatus; when the host activity is Main, it
 * selects the device, sets the reading as pending and opens MapSliderFragment.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.AlertEvent;
import com.fenrinia.gpstracking.adapters.items.DeviceStatus;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.MapSliderFragment;

public class SpeedCard extends CardViewHolder implements OnMapReadyCallback {
    private MapView mapView;
    /**
     * This is null until onMapReady runs. bind draws only once it is set.
     */
    public GoogleMap map;
    private ImageView arrowRight;
    private TextView speedLimitText;
    private TextView currentSpeedText;
    private TextView dateTimeText;
    private ImageView speedIcon;
    private ImageView speedLimitIcon;
    private ImageView currentSpeedIcon;
    private ImageView avatarImage;
    private TextView avatarLetter;
    private TextView titleText;

    public CardClickListener detailListener = new CardClickListener() {
        @Override
        public void onAction(View view, long position) {
            DeviceStatus deviceStatus = getItem().getDeviceStatus();
            // Open location details
            Reading reading = new Reading();
            Device device = deviceStatus.getDevice();
            // The status timestamp fills both the timestamp and the CTime of the Reading.
            reading.setTimestamp(deviceStatus.getTimestamp());
            reading.setCTime(deviceStatus.getTimestamp());
            reading.setLatitude(deviceStatus.getLatitude());
            reading.setLongitude(deviceStatus.getLongitude());
            reading.setHSpeed(deviceStatus.getSpeed());
            reading.setDeviceId(deviceStatus.getDevice().getDeviceId());
            reading.setBatteryLevel(deviceStatus.getBattery());
            reading.setBatteryState(deviceStatus.getBatteryState());
            reading.setSignalLevel(deviceStatus.getSignal());

            // Any host other than Main ignores the tap.
            if (adapter.getActivity() instanceof Main) {
                ((Main) adapter.getActivity()).setSelectedDevice(device);
                ((Main) adapter.getActivity()).setPendingAlert(reading);
                ((Main) adapter.getActivity()).openFragment(new MapSliderFragment(), true);
            }
        }
    };

    public SpeedCard(View view, CardsAdapter adapter) {
        super(view, adapter);
        speedIcon = (ImageView) view.findViewById(R.id.ivSpeedIcon);
        arrowRight = (ImageView) view.findViewById(R.id.ivArrowRight);
        speedLimitIcon = (ImageView) view.findViewById(R.id.ivSpeedLimitIcon);
        currentSpeedIcon = (ImageView) view.findViewById(R.id.ivCurrentSpeedIcon);
        avatarImage = (ImageView) view.findViewById(R.id.ivDeviceAvatar);
        avatarLetter = (TextView) view.findViewById(R.id.tvAvatarLetter);
        titleText = (TextView) view.findViewById(R.id.tvCardTitle);

        currentSpeedText = (TextView) view.findViewById(R.id.tvCurrentSpeed);
        speedLimitText = (TextView) view.findViewById(R.id.tvSpeedLimit);
        dateTimeText = (TextView) view.findViewById(R.id.tvDateTime);

        // Icon tints are applied once per holder, not on each bind.
        speedIcon.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary));
        arrowRight.setColorFilter(ContextCompat.getColor(context, R.color.grey_menu_icon));
        speedLimitIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_menu_icon));
        currentSpeedIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_menu_icon));

        mapView = (MapView) view.findViewById(R.id.mapView);

        // Actions are registered once here, before the map is requested.
        setupActions();

        // A layout without mapView skips map setup. bind still calls setTag on it, and that
        // failure would be logged by bind's catch.
        if (mapView != null) {
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void bind(Cursor cursor) {
        try {
            AlertEvent item = getItem();
            // A null sender id becomes the key "null".
            String key = String.valueOf(item.getSenderDeviceId());
            Device mainDevice = adapter.getDeviceForKey(key);
            // Both lookups use the same key. mainDevice drives the visibility block at the end,
            // while senderDevice supplies the title and the first avatar attempt.
            Device senderDevice = adapter.getDeviceForKey(key);

            // The alert speed is shown as the limit and the start speed as the measured value.
            speedLimitText.setText(AppUtils.formatSpeed(item.getAlertSpeed()));
            currentSpeedText.setText(AppUtils.formatSpeed(item.getStartSpeed()));

            final String dateTime = AppUtils.formatDateTime(item.getTimestamp(), false);
            dateTimeText.setText(dateTime);

            // Title
            String title = context.getString(R.string.card_overspeed_title);
            try {
                // Any exception here, such as a null senderDevice, swaps in the device_removed
                // text.
                title = title.replace("|device_name|", senderDevice.getName());
            } catch (Exception e) {
                Logger.logError(SpeedCard.class.getName(), "fillUpElements: error with device name - " + e.getMessage());
                title = title.replace("|device_name|", context.getString(R.string.device_removed));
            }

            DeviceStatus deviceStatus = item.getDeviceStatus();
            Double latitude = deviceStatus.getLatitude();
            Double longitude = deviceStatus.getLongitude();
            // The coordinates ride on the map view's tag, so showLocationOnMap can find them
            // whichever of bind or onMapReady runs last. A null latitude or longitude leaves no
            // tagged location.
            mapView.setTag(latitude != null && longitude != null ? new LatLng(latitude, longitude) : null);

            titleText.setText(title);

            try {
                // This only sets the picture when one exists. The block below decides which avatar
                // view is visible.
                if (senderDevice.getRoundedAvatar(context) != null)
                    avatarImage.setImageBitmap(senderDevice.getRoundedAvatar(context));
            } catch (Exception e) {
                Logger.logException(e);
                Logger.logError(SpeedCard.class.getName(), "fillUpElements: error with device rounded avatar - " + e.getMessage());
            }

            // This covers the case where the map became ready before this item was bound.
            if (map != null) {
                showLocationOnMap(map);
            }

            // Shows the avatar picture when one exists. Otherwise it shows the first letter of the
            // name, or "Z" for an empty name.
            if (mainDevice != null && mainDevice.getDeviceId() != null) {
                Bitmap avatarBitmap = mainDevice.getRoundedAvatar(context);
                if (avatarBitmap == null) {
                    avatarLetter.setVisibility(View.VISIBLE);
                    avatarImage.setVisibility(View.GONE);
                    String name = mainDevice.getName();
                    avatarLetter.setText(TextUtils.isEmpty(name) ? "Z" : name.substring(0, 1));
                } else {
                    avatarLetter.setVisibility(View.GONE);
                    avatarImage.setVisibility(View.VISIBLE);
                    avatarImage.setImageBitmap(avatarBitmap);
                }
            } else {
                // With no device, or a device without an id, both avatar views are hidden.
                avatarLetter.setVisibility(View.GONE);
                avatarImage.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Logger.logError(getClass().getName(), "Exception in loadCard: " + e.getMessage());
            Logger.logException(e);
        }
    }

    @Override
    public void initViews() {

    }

    @Override
    public void setupActions() {
        // Delete has no listener. Detail uses the location_history label and detailListener.
        actions.append(R.id.tvDeleteCard, new CardAction(true, null, null));
        actions.append(R.id.tvDetailCard, new CardAction(true, context.getString(R.string.location_history), detailListener));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Initializes the maps API before the map is stored and drawn from the tag.
        MapsInitializer.initialize(context);
        this.map = googleMap;
        // Updates the location and zoom of the MapView
        showLocationOnMap(map);
    }

    private void showLocationOnMap(GoogleMap gMap) {
        // Clearing before the tag is read means a null tag leaves an empty map rather than an
        // earlier marker.
        gMap.clear();
        //First check if you have location data
        LatLng location = (LatLng) mapView.getTag();
        if (location == null) {
            return;
        }
        // Centres and zooms to 16 in a single camera move, then adds the marker.
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16.0f));
        MarkerOptions marker = new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_base_color_48dp));
        gMap.addMarker(marker);
        // Map type 1 is GoogleMap.MAP_TYPE_NORMAL.
        gMap.setMapType(1);
    }
}
