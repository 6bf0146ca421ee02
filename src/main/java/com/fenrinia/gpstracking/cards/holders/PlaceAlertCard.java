/*
 * Shows a place-monitoring proposal for a device: its avatar or initial, a text naming it, the
 * event time and a map with a marker and a circle of defaultRadius around the place. createAlert
 * stores such a proposal as an undone event; bind reads the event JSON and, while the event is
 * undone, enables an activate button whose tag holds the event's row id. Activating builds an
 * AlertConfig from the event with saveAlert, marks the event done with the new alert id, and
 * commits alerts on a background thread through SyncAlertsRunnable. For a done event, the detail
 * action opens the linked alert or, when that alert is gone, a dialog offering to create one. The
 * location field and the MapView tag carry the place between bind, saveAlert and drawAlertArea.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.AddProximityAlert;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaceAlertCard extends CardViewHolder implements OnMapReadyCallback {

    private ImageView photoView;
    private TextView avatarLetterView;
    private TextView dateView;
    private TextView alertDescriptionView;
    private Button activateButton;
    private MapView mapView;

    public GoogleMap map;

    /**
     * These texts are filled by initViews and must be set before bind, which replaces the
     * |device_name| placeholder in one of them.
     */
    private String descriptionText;
    private String ownDeviceText;
    private String createdInfoText;
    private String activateText;
    private String activatedText;

    /**
     * Place of the last bound event, kept so that saveAlert can put the alert there;
     * geoPointsToJSONArray fills it from the sender's last reading when it is null.
     */
    private Reading location;

    /**
     * Used both for the saved alert's radius and for the drawn circle; the map circle reads the
     * 100 as metres.
     */
    private final int defaultRadius = 100;

    public PlaceAlertCard(View view, CardsAdapter adapter) {
        super(view, adapter);

        photoView = (ImageView) view.findViewById(R.id.ivDevicePhoto);
        avatarLetterView = (TextView) view.findViewById(R.id.tvAvatarLetter);
        dateView = (TextView) view.findViewById(R.id.tvDateTime);
        alertDescriptionView = (TextView) view.findViewById(R.id.tvCardAlertDescription);
        activateButton = (Button) view.findViewById(R.id.btCreateAlert);

        mapView = (MapView) view.findViewById(R.id.mapView);

        // Set once per holder; which event a tap belongs to comes from the tag that each bind
        // sets.
        activateButton.setOnClickListener(activateClickListener);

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
            JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndex("_jsonData")));
            int cTime = cursor.getInt(cursor.getColumnIndex("_cTime"));

            String senderDeviceId = json.getString("senderDeviceId");
            Device device = adapter.getDeviceForKey(senderDeviceId);
            Device ownDevice = adapter.getDeviceInfo();

            Notification3 item = adapter.getDataStore().fromCursor(cursor);

            String content;
            // A missing done flag counts as 1, so such an event shows as already activated.
            boolean done = json.optInt("done", 1) == 1;
            if (done) {
                content = createdInfoText;
                activateButton.setText(activatedText);
                activateButton.setBackgroundResource(R.drawable.btn_grey_rounded);
                activateButton.setEnabled(false);

                // Only a done event gets delete plus a detail action handled by
                // alertClickListener.
                actions.append(R.id.tvDeleteCard, new CardAction(true, null, null));
                actions.append(R.id.tvDetailCard, new CardAction(true, null, alertClickListener));

                refreshControls();
            }
            else {
                // The card names the device as the user's own when the sender id matches this
                // device's id, ignoring case.
                if (ownDevice.getDeviceId().equalsIgnoreCase(senderDeviceId)) {
                    content = ownDeviceText;
                }
                else {
                    content = descriptionText;
                }

                activateButton.setText(activateText);
                activateButton.setBackgroundResource(R.drawable.btn_green_background_rounded);
                activateButton.setEnabled(true);
                // While the event is undone, the detail entry is replaced by one flagged false
                // with no listener.
                actions.append(R.id.tvDetailCard, new CardAction(false, null, null));
                refreshControls();
                // activateClickListener reads this row id back to find the event.
                activateButton.setTag(item.getRowId());
            }

            // Coordinates come from the payload object; a missing payload or key reads as 0.0.
            JSONObject payload = json.optJSONObject("payload");

            Double lat = 0.0D;
            Double lon = 0.0D;

            if (payload != null) {
                lat = payload.optDouble("lat", 0.0D);
                lon = payload.optDouble("lon", 0.0D);

                location = new Reading();
                location.setLatitude(lat);
                location.setLongitude(lon);

                // The map point is set here only when both coordinates are nonzero.
                if (lat != 0.0 && lon != 0.0) {
                    mapView.setTag(new LatLng(lat, lon));
                }
            }

            // Either coordinate being 0 counts as unknown: with lat 0.0 and lon 12.3, the sender's
            // last reading is used instead, and if it has no location the zeros are kept. The
            // result is written back to the event and saved, and the map tag is set either way.
            if (lat == 0.0 || lon == 0.0) {
                location = ReadingServiceFactory.create(context).getLastReading(senderDeviceId);
                if (location != null && location.getLocation() != null) {
                    lat = location.getLocation().getLatitude();
                    lon = location.getLocation().getLongitude();
                }

                item.setLocation(lat, lon);
                adapter.getDataStore().insertOrRefresh(item, true);

                mapView.setTag(new LatLng(lat, lon));
            }

            content = content.replace("|device_name|", device.getName());

            alertDescriptionView.setText(content);
            dateView.setText(AppUtils.formatDateTime(cTime, false));

            // Without a photo the avatar shows the first letter of the name, or "Z" when the name
            // is empty or the device is unknown.
            if (device != null && device.getDeviceId() != null) {
                Bitmap photo = device.getPhoto(context);
                if (photo == null) {
                    avatarLetterView.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);

                    String name = device.getName();
                    String letter = (TextUtils.isEmpty(name) ? "Z" : name.substring(0, 1));
                    avatarLetterView.setText(letter);
                }
                else {
                    avatarLetterView.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(photo);
                }
            }
            else {
                avatarLetterView.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.GONE);
                avatarLetterView.setText("Z");
            }

            // Redraws now if the map is already ready; otherwise onMapReady does it.
            if (map != null) {
                drawAlertArea(map);
            }

        }
        catch (JSONException e) {
            Logger.error(getClass().getName(), "Error to parse JSON - loadCard");
        }
    }

    @Override
    public void initViews() {
        descriptionText = getStringById(R.string.card_monitor_place_description);
        ownDeviceText = getStringById(R.string.card_monitor_place_own_device);
        createdInfoText = getStringById(R.string.card_monitor_place_device_info_created);

        activatedText = getStringById(R.string.card_monitor_activated_button);
        activateText = getStringById(R.string.card_monitor_activate_button);
    }

    @Override
    public void setupActions() {
        actions.append(R.id.tvDeleteCard, new CardAction(true, null, null));
    }

    /**
     * Stores a new undone place-monitor event for deviceId at arriverAt's location, so arriverAt
     * and its location must not be null. The time is now in Unix seconds unless
     * messageDeliveryTime is positive: a delivery time of 500 gives a time of 500. setAsUndone is
     * what makes bind show the activate button.
     */
    public static void createAlert(Context context, String deviceId, int messageDeliveryTime, Reading arriverAt) {
        int time = ApiUtils.toUnixSeconds(Calendar.getInstance());
        if (messageDeliveryTime > 0) {
            time = messageDeliveryTime;
        }

        Notification3 item = new Notification3();

        item.setStatus("a");
        item.setCTime(time);
        item.setTimestamp(time);
        item.setLocation(Double.valueOf(arriverAt.getLocation().getLatitude()), Double.valueOf(arriverAt.getLocation().getLongitude()));
        item.setSenderDeviceId(deviceId);
        item.setSeverity("normal");
        item.setPlace("device-timeline");
        item.setEventType("placeMonitorAlert");

        item.setAsUndone();

        EventRepositoryFactory.create(context).insertOrRefresh(item, true);
    }

    /**
     * For a done event, reads alertId from the event JSON; a missing key or a negative id does
     * nothing.
     */
    public CardClickListener alertClickListener = new CardClickListener() {
        @Override
        public void onAction(View v, long cardID) {
            Notification3 notification = adapter.getDataStore().findById(cardID);
            JSONObject pendingAlert = notification.getJson();

            if (pendingAlert != null && pendingAlert.has("alertId")) {
                Long alertId = pendingAlert.optLong("alertId", -1);

                if (alertId != null && alertId >= 0) {
                    AlertConfig createdAlert = adapter.getContactStore().findById(alertId);

                    // The alert counts as gone when it is not found, has no server id above 0, or
                    // has status "d"; in that case a dialog offers to create a new one, and
                    // otherwise the alert's editor opens with the id.
                    if (createdAlert == null || !(createdAlert.getServerId() > 0) || (createdAlert.getStatus().equalsIgnoreCase("d"))) {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setMessage(context.getResources().getString(R.string.card_removed_popup));

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.create), new OpenAlertsListener(PlaceAlertCard.this));
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.cancel), new DismissDialogListener());
                        alertDialog.show();
                    }
                    else if (alertId != null) {
                        Intent intent = new Intent(context, AddProximityAlert.class);
                        intent.putExtra("id", alertId);
                        context.startActivity(intent);
                    }
                }

            }
        }
    };

    public View.OnClickListener activateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The tag is set to the row id during bind; only undone events set it, and for the
            // others the button is disabled.
            long rowId = (Long) v.getTag();

            Notification3 pendingAlert = adapter.getDataStore().findById(rowId);
            JSONObject json = new JSONObject();

            Long alertId = 0L;

            // event json
            json = pendingAlert.getJson();

            // A nonzero alertId means the alert was already created, so a repeated tap creates
            // nothing.
            alertId = json.optLong("alertId", 0);
            if (alertId == 0) {
                // The event is marked done with the new local alert id and saved, so the next bind
                // shows it as activated.
                alertId = saveAlert(json);

                pendingAlert.setAsDone();
                pendingAlert.setAlertId(alertId);
                adapter.getDataStore().insertOrRefresh(pendingAlert, true);

                Toast.makeText(context, context.getString(R.string.card_monitor_place_created_toast), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Builds a proximity alert from a pending event's JSON, saves it, and returns the id that
     * saveWithFlush gives it.
     */
    public Long saveAlert(JSONObject json) {
        JSONObject payload = json.optJSONObject("payload");
        
        Double latitude = 0D;
        Double longitude = 0D;

        if (payload != null) {
            latitude = payload.optDouble("lat", 0.0D);
            longitude = payload.optDouble("lon", 0.0D);
        }

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        String location = "";
        try {
            // The alert is named by reverse-geocoding the payload point to its first address line;
            // zero coordinates, a failed lookup or an empty result list all fall back to the
            // generic place name.
            if (latitude != 0.0 && longitude != 0.0) {

                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                Address address = addresses.get(0);
                location = address.getAddressLine(0);
            }
            else {
                location = context.getString(R.string.alert_place_name);
            }
        }
        catch (Exception e) {
            Logger.error(getClass().getName(), "createAlert() - Error: " + e.getMessage());
            location = context.getString(R.string.alert_place_name);
        }

        // The sender becomes the only receiver and the source of the point; without the key it is
        // "0".
        String deviceId = json.optString("senderDeviceId", "0");
        
        AlertConfig alert = new AlertConfig();
        alert.setRemoteId("0");
        alert.setCreatedTime("" + ApiUtils.toUnixSeconds(Calendar.getInstance()));
        alert.setFlags(0);
        // The alert is active all day, and the weekday map below turns it on for all seven days.
        alert.setStartTime("00h00");
        alert.setEndTime("23h59");
        // Each channel of Color.BLACK is 0, so this gives "rgb(0, 0, 0)".
        alert.setColor("rgb(" + Color.red(Color.BLACK) + ", " + Color.green(Color.BLACK) + ", " + Color.blue(Color.BLACK) + ")");
        alert.setRadius(defaultRadius);
        alert.setAlertType("getCloseAway");

        alert.setTrigger("getCloseAway");
        // The point comes from the location field, so it is the place of the last event bound to
        // this holder.
        alert.setPoints(geoPointsToJSONArray(deviceId));
        alert.setStatus("n");
        alert.setName(location);

        JSONArray entities = new JSONArray();
        entities.put(deviceId);

        alert.setReceivers(entities);

        JSONObject days = new JSONObject();
        try {
            days.put("sun", "1");
            days.put("mon", "1");
            days.put("tue", "1");
            days.put("wed", "1");
            days.put("thu", "1");
            days.put("fri", "1");
            days.put("sat", "1");
        }
        catch (JSONException e) {
            Logger.error(getClass().getName(), "SpeedAlertScreen - saveAlert() - Error: " + e.getMessage());
        }
        alert.setWeekDays(days);

        alert.setDescription(location);

        // The alert is saved locally first; the commit that follows runs on a new thread, off the
        // UI thread.
        long id = AlertRepository.getInstance(context).saveWithFlush(alert, true);

        new Thread(new SyncAlertsRunnable(PlaceAlertCard.this)).start();

        return id;
    }

    private JSONArray geoPointsToJSONArray(String senderDeviceId) {
        
        JSONArray arr = new JSONArray();

        // Falls back to the sender's last reading when no event has been bound yet.
        if (location == null) {
            location = ReadingServiceFactory.create(context).getLastReading(senderDeviceId);
        }

        // Produces a one-point array of the form [{"lat":…,"lon":…}].
        JSONObject loc = new JSONObject();
        try {
            loc.put("lat", location.getLocation().getLatitude());
            loc.put("lon", location.getLocation().getLongitude());

            arr.put(loc);
        }
        catch (JSONException e) {
            Logger.error(context.getClass().getName(), "geoPointsToJSONArray() ERROR: " + e.getMessage());
        }

        return arr;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Initialises Maps before drawAlertArea uses BitmapDescriptorFactory.
        MapsInitializer.initialize(context);
        map = googleMap;

        drawAlertArea(map);
    }

    private void drawAlertArea(GoogleMap map2) {
        // Nothing is drawn until bind has set a point.
        LatLng currentLocation = (LatLng) mapView.getTag();
        if (currentLocation == null) return;

        CircleOptions circle = new CircleOptions();

        circle.center(currentLocation);
        circle.radius(defaultRadius);
        circle.strokeWidth(0.0F);
        circle.strokeColor(ContextCompat.getColor(context, R.color.base_color_translucent));
        circle.fillColor(ContextCompat.getColor(context, R.color.base_color_translucent));

        // Clears the previous event's drawing from the reused map, then centres the camera at zoom
        // 15 and adds the marker and a translucent circle with no outline width.
        map2.clear();
        map2.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15));
        map2.addMarker(new MarkerOptions().position(currentLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_base_color_48dp)));

        map2.addCircle(circle);
        map2.setMapType(GoogleMap.MAP_TYPE_NORMAL);

    }
}
