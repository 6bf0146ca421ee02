/*
 * Shows a geofence alert card with an embedded map. The constructor starts the MapView and
 * requests the map asynchronously; onMapReady stores it and draws, and bind redraws when a map is
 * already stored, so whichever comes last paints the current item. bind fills the title, a
 * near-or-away description with device name and alert title, the avatar or initial, and a date
 * taken from the first positive of delivery, event and status time. showGeofenceOnMap draws the
 * fence circle and a device marker. detailListener opens MapSliderFragment on Main with a Reading
 * built from the item's DeviceStatus.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.Html;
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
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brarinix.fenrinia.api.agenda.AlertConfig;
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

import java.util.ArrayList;
import java.util.List;

public final class GeofenceCard extends CardViewHolder implements OnMapReadyCallback {
    //UI
    private TextView dateTimeText;
    private ImageView devicePhoto;
    private TextView descText;
    private ImageView iconType;
    private TextView titleText;
    private MapView mapView;
    /**
     * This stays null until onMapReady runs, which is why bind checks it before drawing.
     */
    public GoogleMap map;
    private TextView avatarLetter;

    //***************************************************************************************************************
    //CardViewHolder implementation
    //***************************************************************************************************************
    public CardClickListener detailListener = new CardClickListener() {
        @Override
        public void onAction(View view, long position) {
            // The status timestamp fills both the timestamp and the CTime of the Reading. The rest
            // of the fields are copied one to one.
            DeviceStatus deviceStatus = getItem().getDeviceStatus();
            Device device = deviceStatus.getDevice();
            // Open location details
            Reading reading = new Reading();
            reading.setTimestamp(deviceStatus.getTimestamp());
            reading.setCTime(deviceStatus.getTimestamp());
            reading.setLatitude(deviceStatus.getLatitude());
            reading.setLongitude(deviceStatus.getLongitude());
            reading.setHSpeed(deviceStatus.getSpeed());
            reading.setDeviceId(device.getDeviceId());
            reading.setBatteryLevel(deviceStatus.getBattery());
            reading.setBatteryState(deviceStatus.getBatteryState());
            reading.setSignalLevel(deviceStatus.getSignal());

            // Only a Main host gets the selected device and pending reading before the map slider
            // opens. Any other activity ignores the tap.
            if (adapter.getActivity() instanceof Main) {
                ((Main) adapter.getActivity()).setSelectedDevice(device);
                ((Main) adapter.getActivity()).setPendingAlert(reading);
                ((Main) adapter.getActivity()).openFragment(new MapSliderFragment(), true);
            }
        }
    };

    public GeofenceCard(View view, CardsAdapter adapter) {
        super(view, adapter);

        devicePhoto = (ImageView) view.findViewById(R.id.ivDevicePhoto);
        avatarLetter = (TextView) view.findViewById(R.id.tvAvatarLetter);
        iconType = (ImageView) view.findViewById(R.id.ivIconType);
        titleText = (TextView) view.findViewById(R.id.tvTitle);
        descText = (TextView) view.findViewById(R.id.tvDesc);
        dateTimeText = (TextView) view.findViewById(R.id.tvDateTime);

        mapView = (MapView) view.findViewById(R.id.mapView);
        if (mapView != null) {
            // The MapView is driven through onCreate and onResume here, and getMapAsync later
            // calls onMapReady on this card. A layout without mapView skips all map work.
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);
        }

        // Actions are registered once per holder here rather than on each bind.
        setupActions();
    }

    @Override
    public void initViews() {
    }

    @Override
    public void bind(Cursor cursor) {
        try {
            AlertEvent item = getItem();
            iconType.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary));
            iconType.setBackgroundResource(R.drawable.bg_white_circle);

            // Title
            String title = context.getString(R.string.ao_geofence_notification_title_sing);
            titleText.setText(Html.fromHtml(title));

            //Description
            String desc = context.getString(R.string.proximity_close_desc);
            // && binds tighter than ||. The away text is therefore used when the type is "getAway"
            // (any case) or whenever the event has ended, even with an empty type.
            if (!TextUtils.isEmpty(item.getEventType()) && item.getEventType().equalsIgnoreCase("getAway") || item.isEnded()) {
                desc = context.getString(R.string.proximity_away_desc);
            }

            String colorBase = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(context, R.color.base_color_primary)));

            Device senderDeviceId = adapter.getDeviceForKey(String.valueOf(item.getSenderDeviceId()));
            // A null sender id gives the device_removed text. Otherwise the looked-up device's
            // name is used, and a null lookup result throws here; that throw is caught by the
            // outer catch, not the one below.
            String deviceName = "<font color='" + colorBase + "'>" +
                                (item.getSenderDeviceId() == null ? context.getString(R.string.device_removed) : senderDeviceId.getName()) + "</font>";
            try {
                desc = desc.replace("|string1|", deviceName);
            } catch (NullPointerException ex) {
                desc = desc.replace("|string1|", "");
            }

            try {
                // A missing alert or title throws a NullPointerException, and the alert-title
                // placeholder is blanked.
                desc = desc.replace("|string2|", item.getAlert().getTitle());
            } catch (NullPointerException ex) {
                desc = desc.replace("|string2|", "");
            }

            descText.setTextColor(ContextCompat.getColor(context, R.color.light_grey));
            descText.setText(Html.fromHtml(desc));

            int time;
            // The first positive time wins. For example, delivery 0 and event 50 give 50; if both
            // are missing or zero, the status time is used.
            if (item.getDeliveryTime() != null && item.getDeliveryTime() > 0) {
                time = item.getDeliveryTime();
            } else if (item.getEventTime() != null && item.getEventTime() > 0) {
                time = item.getEventTime();
            } else {
                time = item.getStatusTime();
            }

            // This covers the case where the map became ready before this item was bound.
            if (map != null) {
                showGeofenceOnMap(map);
            }

            Integer senderDeviceId_ = item.getSenderDeviceId();
            // A null sender id leaves both avatar views as they were.
            if (senderDeviceId_ != null) {
                Device senderDevice = adapter.getDeviceForKey(String.valueOf(senderDeviceId_));
                if (senderDevice != null && senderDevice != null && senderDevice.getDeviceId() != null) {
                    Bitmap avatarBitmap = senderDevice.getRoundedAvatar(context);
                    if (avatarBitmap == null) {
                        avatarLetter.setVisibility(View.VISIBLE);
                        devicePhoto.setVisibility(View.GONE);
                        String name = senderDevice.getName();
                        // The device's avatar picture is shown when there is one. Otherwise the
                        // first letter of the name is shown, or "Z" when the name is empty.
                        avatarLetter.setText(TextUtils.isEmpty(name) ? "Z" : name.substring(0, 1));
                    } else {
                        avatarLetter.setVisibility(View.GONE);
                        devicePhoto.setVisibility(View.VISIBLE);
                        devicePhoto.setImageBitmap(avatarBitmap);
                    }
                } else {
                    // A missing device, or one without an id, shows "Z".
                    avatarLetter.setVisibility(View.VISIBLE);
                    devicePhoto.setVisibility(View.GONE);
                    avatarLetter.setText("Z");
                }
            }

            String dateTime = AppUtils.formatDateTime(time, false);
            dateTimeText.setText(dateTime);
        } catch (Exception e) {
            Logger.logError(getClass().getName(), "Exception in loadCard: " + e.getMessage());
        }
    }

    @Override
    public void setupActions() {
        // Delete is registered without a listener. Detail is labelled with the location_history
        // string and opens the map slider.
        actions.append(R.id.tvDeleteCard, new CardAction(true, null, null));
        actions.append(R.id.tvDetailCard, new CardAction(true, context.getString(R.string.location_history), detailListener));
    }
    //***************************************************************************************************************

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Initializes the maps API before the map is stored and drawn.
        MapsInitializer.initialize(context);
        this.map = googleMap;
        // Updates the location and zoom of the MapView
        showGeofenceOnMap(map);
    }

    private void showGeofenceOnMap(GoogleMap gMap) {
        Float zoom = 15f;

        AlertEvent alertEvent = getItem();
        boolean isEnded = alertEvent.isEnded();
        AlertConfig alertConfig = alertEvent.getAlert();
        // The radius defaults to 300 m. It is replaced by the alert's distance threshold only when
        // the config has points and the threshold is positive: a threshold of 0 keeps 300, and a
        // threshold of 120 gives 120.
        Float radiusMeters = 300f;
        if (alertConfig != null && alertConfig.getPoints() != null) {
            Float distanceThreshold = alertConfig.getDistanceThreshold();
            radiusMeters = distanceThreshold > 0 ? distanceThreshold : radiusMeters;
        }
        List<LatLng> geofence = alertEvent.getPoints();
        // An empty point list returns before clear(), so whatever was drawn earlier stays on the
        // map.
        if (geofence.size() <= 0) return;
        LatLng geofenceLoc = geofence.get(0);
        LatLng deviceLoc;

        // The marker sits at the start position while the event is running and at the end position
        // once it has ended.
        if (!isEnded) {
            deviceLoc = new LatLng(alertEvent.getStartLatitude(), alertEvent.getStartLongitude());
        } else {
            deviceLoc = new LatLng(alertEvent.getEndLatitude(), alertEvent.getEndLongitude());
        }

        // Updates the location and zoom of the MapView
        gMap.clear();
        List<LatLng> geofencePos = new ArrayList<>();
        geofencePos.add(new LatLng(geofenceLoc.latitude, geofenceLoc.longitude));

        // The circle is centred on the first geofence point. Stroke and fill share the same
        // translucent colour.
        CircleOptions geofenceOpt = new CircleOptions().center(geofencePos.get(0)).radius(radiusMeters)
                                                       .strokeWidth(1.0F)
                                                       .strokeColor(ContextCompat.getColor(context, R.color.base_color_primary_translucent_45))
                                                       .fillColor(ContextCompat.getColor(context, R.color.base_color_primary_translucent_45));
        gMap.addCircle(geofenceOpt);

        MarkerOptions marker = new MarkerOptions().position(deviceLoc).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_base_color_48dp));
        gMap.addMarker(marker);
        // The camera is first centred on the device marker and then zoomed to 15 in a second move.
        gMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(deviceLoc.latitude, deviceLoc.longitude)));
        gMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));

        // Map type 1 is GoogleMap.MAP_TYPE_NORMAL.
        gMap.setMapType(1);
    }
}
