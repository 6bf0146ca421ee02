/*
 * Shows a check-in event as a card: who checked in, the address, the time, the sender's avatar and
 * a small map with a marker at the event's position. The constructor finds the views, runs the
 * MapView through onCreate and onResume, and asks for the map asynchronously. bind fills the texts
 * and puts the position in the map view's tag. drawLocation draws from that tag, either straight
 * from bind when the map already exists or later from onMapReady. When the event has no address,
 * one is taken from the reading for the sender's id or resolved from its location, and a resolved
 * address is written back to the stored event. createCheckinEvent is the static counterpart that
 * builds and stores a new check-in event from a reading, and any exception in bind is logged and
 * ends the bind early.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.content.Context;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.AlertEvent;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.MapSliderFragment;
import com.fenrinia.gpstracking.ui.Main;

import java.util.Calendar;

public final class CheckinCard extends CardViewHolder implements OnMapReadyCallback {

    private TextView 		nameView;
    private TextView 	    descView;
    private TextView 	    dateView;
    private TextView        avatarLetterView;

    private ImageView       iconView;
    private ImageView       photoView;

    private MapView         mapView;
    /**
     * Null until onMapReady runs, so bind can draw only after the asynchronous map request has
     * finished. Until then, the position that bind puts in the tag is drawn by onMapReady.
     */
    public GoogleMap        map;

    public CheckinCard(View cardLayout, CardsAdapter adapter) {
        super(cardLayout, adapter);

        iconView = cardLayout.findViewById(R.id.ivIconType);
        nameView = cardLayout.findViewById(R.id.tvNameDesc);
        descView = cardLayout.findViewById(R.id.tvDesc);
        dateView = cardLayout.findViewById(R.id.tvDateTime);
        photoView = cardLayout.findViewById(R.id.ivDevicePhoto);
        avatarLetterView = cardLayout.findViewById(R.id.tvAvatarLetter);

        iconView.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary));
        iconView.setBackgroundResource(R.drawable.bg_white_circle);

        mapView = cardLayout.findViewById(R.id.mapView);
        setupActions();

        // A layout without a map view skips the map, and map stays null. A MapView renders only
        // after its lifecycle calls are forwarded, so onCreate with no saved state and onResume
        // are called here once, before getMapAsync.
        if (mapView != null) {
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void bind(Cursor cursor) {
        try {
            AlertEvent alert = getItem();
            String title = context.getString(R.string.panic_msg_desc);
            Device senderDevice = adapter.getDeviceForKey(String.valueOf(alert.getSenderDeviceId()));

            // The sender's device is compared with the account's own device by id, ignoring case.
            // An own check-in gets a fixed message that has no name in it.
            if (adapter.getAccountStore().getDevice().getDeviceId().equalsIgnoreCase(senderDevice.getDeviceId())) {
                String desc = context.getResources().getString(R.string.toast_own_checkin_message);
                nameView.setText(Html.fromHtml(desc));
            } else {
                String desc = context.getResources().getString(R.string.card_checkin_description);
                // The |deviceName| placeholder becomes the sender's name, and the result is parsed
                // as HTML, so tags in the string resource show as formatting.
                desc = desc.replace("|deviceName|", senderDevice.getName());
                nameView.setText(Html.fromHtml(desc));
            }

            Reading reading = ReadingServiceFactory.create(context).getReading(String.valueOf(alert.getSenderDeviceId()));
            String address = alert.getAddress();

            // Address fallback order: the event's own address, then the reading's stored address,
            // then an address resolved from the reading's location through AppUtils.getAddress,
            // then the not_available string. For example, an event with a blank address whose
            // reading holds Main St 1 shows Main St 1, and nothing is written back.
            if (address.trim().equals("")) {
                if (reading != null && reading.getAddress() != null && !reading.getAddress().trim().isEmpty()) {
                    address = reading.getAddress();
                } else if (reading != null && !AppUtils.getAddress(context, reading.getLocation()).trim().isEmpty()) {
                    String resolvedAddress = AppUtils.getAddress(context, reading.getLocation());

                    // Store the resolved address on the stored event
                    if (address.trim().equals("")) {
                        // The stored event, found by alert.getPriority(), gets the reading id,
                        // coordinates and resolved address and is saved again. If no event is
                        // found, the resolved address is only shown on the card.
                        EventRepository repo = EventRepositoryFactory.create(context);
                        Notification3 event = repo.findById(alert.getPriority());
                        if (event != null) {
                            event.setReading(reading.getId(), reading.getLocation().getLatitude(), reading.getLocation().getLongitude(), resolvedAddress);
                            repo.insertOrRefresh(event, true);
                        }
                    }
                    address = resolvedAddress;
                } else {
                    address = context.getResources().getString(R.string.not_available);
                }
            }

            // The line is hidden only when the address equals the profile_addr_notfound string,
            // and INVISIBLE keeps its space in the layout. The not_available fallback is compared
            // the same way and is put into the template unless its text equals that string.
            if (context.getString(R.string.profile_addr_notfound).equals(address)) {
                descView.setVisibility(View.INVISIBLE);
            } else {
                descView.setVisibility(View.VISIBLE);
                String desc = context.getString(R.string.card_checkin_description_address);
                desc = desc.replace("|checkinAddress|", address);
                descView.setText(Html.fromHtml(desc));
            }

            // The time shown comes from the stored event's timestamp, looked up again by
            // alert.getPriority(), not from the alert itself.
            EventRepository repo = EventRepositoryFactory.create(context);
            Notification3 note = repo.findById(alert.getPriority());
            int timestamp = note.getTimestamp();
            String datetime = AppUtils.formatDateTime(timestamp, false);
            dateView.setText(datetime);

            // The position is put in the map view's tag, and drawn now if the map exists or once
            // it is ready. drawLocation reads it from there and does nothing while the tag is null.
            if (mapView != null) {
                // Both coordinates are unboxed into the LatLng. A null one throws, which the catch
                // below logs, and the avatar and action steps are then skipped.
                Double latitude = alert.getLatitude();
                Double longitude = alert.getLongitude();
                mapView.setTag(new LatLng(latitude, longitude));
            }
            // When the map is not ready yet, onMapReady draws from the tag set just above.
            if (map != null) {
                drawLocation(map);
            }

            // Avatar choice: the device's rounded avatar bitmap if it has one, else the first
            // letter of its name, else Z when the name is empty or the device is unknown. A device
            // named Anna with no photo shows A.
            if (senderDevice != null && senderDevice.getDeviceId() != null) {
                Bitmap icon = senderDevice.getRoundedAvatar(context);

                if (icon == null) {
                    avatarLetterView.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);

                    String nickName = senderDevice.getName();
                    if (TextUtils.isEmpty(nickName)) {
                        nickName = "Z";
                    }

                    avatarLetterView.setText(nickName.substring(0, 1));
                } else {
                    avatarLetterView.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(icon);
                }
            } else {
                avatarLetterView.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.GONE);
                avatarLetterView.setText("Z");
            }

            // Actions are registered again here, after the content is set and before
            // refreshControls.
            setupActions();
            refreshControls();
        } catch (Exception e) {
            Logger.error(this.getClass().getName(), "Exception in loadCard: " + e.getMessage());
        }

    }

    /**
     * Builds a check-in event with both creation time and timestamp set to the current time in
     * Unix seconds. readingId serves both as the sender device id and as the key for the reading
     * lookup. The reading's id and coordinates are attached before the event is saved, and a null
     * reading throws out of this method.
     */
    public static void createCheckinEvent(Context context, String readingId) {
        Notification3 gen = new Notification3();

        gen.setUrl("a");
        gen.setCTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
        gen.setTimestamp(ApiUtils.toUnixSeconds(Calendar.getInstance()));
        gen.setSenderDeviceId(readingId);
        gen.setSeverity("normal");
        gen.setPlace("device-timeline");
        gen.setEventType("cardCheckin");
        gen.setAsUndone();

        Reading reading = ReadingServiceFactory.create(context).getReading(readingId);
        gen.setReading(reading.getId(), reading.getLocation().getLatitude(), reading.getLocation().getLongitude());
        EventRepository repo = EventRepositoryFactory.create(context);
        repo.insertOrRefresh(gen, true);
    }

    /**
     * Reacts only to taps on the detail action. In a Main context it selects the sender device,
     * passes the reading found by alert.getReadingId() as the pending alert and opens
     * MapSliderFragment. In any other context the tap does nothing.
     */
    public CardClickListener detailClickListener = new CardClickListener() {
        @Override
        public void onAction(View view, long id) {
            if (view.getId() == R.id.tvDetailCard) {
                AlertEvent alert = getItem();
                Reading reading = ReadingServiceFactory.create(context).getReading(alert.getReadingId());
                Device device = adapter.getDeviceForKey(String.valueOf(alert.getSenderDeviceId()));

                if (context instanceof Main) {
                    ((Main) context).setSelectedDevice(device);
                    ((Main) context).setPendingAlert(reading);
                    ((Main) context).openFragment(new MapSliderFragment(), true);
                }
            }
        }

    };

    @Override
    public void initViews() {}

    @Override
    public void setupActions() {
        AlertEvent note =  getItem();

        // Add available actions
        actions.append(R.id.tvDeleteCard, new CardAction(true, null, null));
        // Delete is added with no label or listener. The detail action carries the
        // location_history label and detailClickListener.
        actions.append(R.id.tvDetailCard, new CardAction(true, context.getString(R.string.location_history), detailClickListener));
    }

    /**
     * Does nothing until bind has stored a position in the tag. Clearing first leaves exactly one
     * marker when a reused card draws a new position, and the camera centres on that marker at
     * zoom level 16.
     */
    private void drawLocation(GoogleMap googleMap) {
        LatLng latLng = (LatLng) mapView.getTag();
        if (latLng == null) { return; }

        googleMap.clear();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_base_color_48dp)));
        // Normal map type
        googleMap.setMapType(1);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // BitmapDescriptorFactory, which drawLocation uses, needs the Maps SDK initialized, so
        // initialize runs before the first draw. The map is kept for later binds.
        MapsInitializer.initialize(context);
        map = googleMap;
        drawLocation(map);
    }

}
