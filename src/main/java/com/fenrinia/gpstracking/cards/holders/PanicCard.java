/*
 * Binds a panic alert card. The sender's name goes into a formatted string, the alert message is
 * shown bold in panic red, the time is the first positive of delivery, event or status time, and a
 * small map marks where the alert happened. The map arrives asynchronously, so bind stores the
 * event's LatLng in the MapView tag and showLocation reads it back; whichever of bind and
 * onMapReady runs last draws the marker. The detail action turns the alert into a Reading and
 * hands it to Main, with the sender device, before opening MapSliderFragment.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.database.Cursor;
import android.text.Html;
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
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.MapSliderFragment;

public final class PanicCard extends CardViewHolder implements OnMapReadyCallback {

    private ImageView typeIconView;
    private TextView nameView;
    private TextView messageView;
    private TextView dateView;
    private MapView mapView;

    public GoogleMap map;

    public PanicCard(View view, CardsAdapter adapter) {
        super(view, adapter);

        typeIconView = (ImageView) view.findViewById(R.id.ivIconType);
        nameView = (TextView) view.findViewById(R.id.tvNameDesc);
        messageView = (TextView) view.findViewById(R.id.tvDesc);
        dateView = (TextView) view.findViewById(R.id.tvDateTime);

        mapView = (MapView) view.findViewById(R.id.mapView);

        // The MapView sits inside a list row, so the card forwards onCreate and onResume itself
        // with no saved state; getMapAsync later calls onMapReady on this card.
        if (mapView != null) {
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);
        }

        setupActions();
    }

    @Override
    public void bind(Cursor cursor) {
        try {

            AlertEvent event = getItem();

            typeIconView.setColorFilter(ContextCompat.getColor(context, R.color.red_panic_card));
            typeIconView.setBackgroundResource(R.drawable.bg_white_circle);

            String content = context.getString(R.string.panic_msg_desc);
            String deviceName;

            Device senderDevice = adapter.getDeviceForKey(String.valueOf(event.getSenderDeviceId()));
            // A missing sender id shows the removed-device text instead of a name.
            if (event.getSenderDeviceId() == null) {
                deviceName = context.getString(R.string.device_removed);
            }
            else {
                deviceName = senderDevice.getName();
            }

            // If deviceName is null, replace throws NullPointerException and the placeholder is
            // removed instead, leaving the <b> tags for Html.fromHtml to render.
            try {
                content = content.replace("|string1|", deviceName);
                content = content.replace("<b>", "");
                content = content.replace("</b>", "");
            }
            catch (NullPointerException e) {
                content = content.replace("|string1|", "");
            }

            nameView.setText(Html.fromHtml(content));
            nameView.setTextColor(ContextCompat.getColor(context, R.color.black));

            // The message is wrapped in <b> so that Html.fromHtml renders it bold.
            messageView.setText(Html.fromHtml("<b>" + event.getMessage() + "</b>"));
            messageView.setVisibility(View.VISIBLE);
            messageView.setTextColor(ContextCompat.getColor(context, R.color.red_panic_card));

            // Takes the first positive time in the order delivery, event, status: with a delivery
            // time of 0 and an event time of 500 the card shows 500; the status time is used
            // without a check.
            int time = (event.getDeliveryTime() != null && event.getDeliveryTime() > 0) ? event.getDeliveryTime() : (event.getEventTime() != null && event.getEventTime() > 0) ? event.getEventTime() : event.getStatusTime();
            String formattedTime = AppUtils.formatDateTime(time, false);
            dateView.setText(formattedTime);

            LatLng currentLocation = new LatLng(event.getLatitude(), event.getLongitude());
            // The tag carries this row's location to showLocation; because holders are reused,
            // each bind overwrites the previous event's point.
            mapView.setTag(currentLocation);

            // When the map is already ready the marker is redrawn now; otherwise onMapReady draws
            // it once the map arrives.
            if (map != null) {
                showLocation(map);
            }

        }
        catch (Exception e) {
            // Any exception stops binding at that point and is only logged.
            Logger.error(getClass().getName(), "Exception in loadCard: " + e.getMessage());
        }
    }

    @Override
    public void initViews() {
        // empty
    }

    @Override
    public void setupActions() {
        actions.append(R.id.tvDeleteCard, new CardAction(true, null, null));
        // The detail action is labelled with the location-history string and handled by
        // detailClickListener.
        actions.append(R.id.tvDetailCard, new CardAction(true, context.getString(R.string.location_history), detailClickListener));
    }

    public CardClickListener detailClickListener = new CardClickListener() {
        @Override
        public void onAction(View itemView, long pos) {
            // Only the detail view id does anything; any other id falls through the switch.
            int id = itemView.getId();

            switch (id) {
                case R.id.tvDetailCard: {

                    AlertEvent item = getItem();

                    Device device = adapter.getDeviceForKey(String.valueOf(item.getSenderDeviceId()));

                    // The delivery time serves as both timestamp and creation time, and the
                    // alert's start speed becomes the horizontal speed.
                    Reading reading = new Reading();
                    reading.setTimestamp(item.getDeliveryTime());
                    reading.setCTime(item.getDeliveryTime());
                    reading.setLatitude(item.getLatitude());
                    reading.setLongitude(item.getLongitude());
                    reading.setHSpeed(item.getStartSpeed());
                    reading.setDeviceId(device.getDeviceId());

                    // Only a Main activity can take the device and the pending reading; in any
                    // other context the click does nothing.
                    if (context instanceof Main) {
                        ((Main) context).setSelectedDevice(device);
                        ((Main) context).setPendingAlert(reading);
                        ((Main) context).openFragment(new MapSliderFragment(), true);
                    }

                }
                    break;
            }
        }
    };


    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Initialises the Maps SDK before showLocation uses BitmapDescriptorFactory.
        MapsInitializer.initialize(context);
        map = googleMap;

        showLocation(map);
    }

    private void showLocation(GoogleMap map2) {
        // No tag means bind has not run yet, so nothing is drawn until it does.
        LatLng currentLocation = (LatLng) mapView.getTag();
        if (currentLocation == null) return;

        // Clearing first removes the marker of whatever event this reused map showed before; the
        // camera then centres on the point at zoom 16.
        map2.clear();
        map2.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16));
        map2.addMarker(new MarkerOptions().position(currentLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_red_48dp)));

        map2.setMapType(GoogleMap.MAP_TYPE_NORMAL);

    }

}
