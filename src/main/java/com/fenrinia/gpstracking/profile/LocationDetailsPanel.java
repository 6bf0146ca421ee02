/*
 * Builds and fills a details panel for one device reading: battery, accuracy, speed, Wi-Fi,
 * coordinates, signal strength, detected user activity and street address. The constructor
 * inflates the location_details layout, binds the child views into a DetailsViews holder and fills
 * the shared activityLabels map. refresh then reads each value from the Reading, falls back to a
 * default when a getter throws, and writes text and icons. When the reading has no stored address,
 * refresh hands an AddressLookupTask to a new thread. That task writes the address field and
 * messages addressHandler, which puts the address on screen. deactivate stops refresh from
 * handling the address.
 */
package com.fenrinia.gpstracking.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.views.DetailsViews;

import java.util.HashMap;

public final class LocationDetailsPanel {

    // Activity labels.
    public static HashMap<String, Integer> activityLabels = new HashMap<String, Integer>();
    // Unit for metres.
    public static String metricUnit = "m";
    // Unit for metres, used for the accuracy.
    public static String meterUnit = "m";
    // Unit for feet, used for the accuracy.
    public static String feetUnit = "ft";

    // The address.
    String address;

    // The handler for the address update.
    @SuppressLint("HandlerLeak")
    public final Handler addressHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that constructs the panel, so
        // this runs there and can set addressText. Any incoming message shows the current address,
        // or the profile_addr_notfound string when the address is null or empty.
        @Override
        public final void handleMessage(Message msg) {
            String address = LocationDetailsPanel.this.address;
            if (address == null || TextUtils.isEmpty(address)) {
                address = LocationDetailsPanel.this.resources
                        .getString(R.string.profile_addr_notfound);
            }

            // Set the address.
            LocationDetailsPanel.this.views.addressText.setText(address);
        }
    };

    // The activity for the panel.
    private Activity activity;
    // The resources for the activity.
    private Resources resources;

    // The view for the panel.
    private View view;

    // The child views of the panel.
    private DetailsViews views = new DetailsViews();

    // Flag which determines whether the panel is active.
    private boolean active;

    // The device status.
    private Reading deviceStatus;

    /**
     * Deactivates the panel.
     */
    public final void deactivate() {
        // Only refresh reads this flag. Once it is false, refresh no longer starts address lookups
        // or writes a stored address. A lookup already running still updates addressText through
        // the handler.
        this.active = false;
    }

    /**
     * Instantiates the {@link LocationDetailsPanel}.
     *
     * @param activity
     *            The activity.
     * @param deviceStatus
     *            The device status.
     */
    public LocationDetailsPanel(Activity activity, Reading deviceStatus) {
        // Set the details views for bellow location panel
        Activity parentActivity = activity;

        this.resources = parentActivity.getResources();
        this.active = true;
        this.activity = activity;
        // Inflated with no parent, so the view appears only once the caller attaches what getView
        // returns. Every findViewById below searches this view.
        this.view = parentActivity.getLayoutInflater().inflate(
                R.layout.location_details, null);

        final View view = this.view;

        this.views.signalImage = ((ImageView) view
                .findViewById(R.id.imgSignal));
        this.views.batteryImage = ((ImageView) view
                .findViewById(R.id.imgBattery));
        this.views.speedImage = ((ImageView) view.findViewById(R.id.imgSpeed));
        this.views.accuracyImage = ((ImageView) view
                .findViewById(R.id.imgAccuracy));
        this.views.userActivityImage = ((ImageView) view
                .findViewById(R.id.imgUserActivity));
        this.views.wifiImage = ((ImageView) view.findViewById(R.id.imgWifi));
        this.views.latImage = ((ImageView) view.findViewById(R.id.imgLat));
        this.views.lonImage = ((ImageView) view.findViewById(R.id.imgLon));
        this.views.addressImage = ((ImageView) view
                .findViewById(R.id.imgAddress));

        this.views.lonLabel = ((TextView) view.findViewById(R.id.tvLonLabel));
        this.views.latLabel = ((TextView) view.findViewById(R.id.tvLatLabel));
        this.views.signalText = ((TextView) view.findViewById(R.id.tvSignal));
        this.views.batteryText = ((TextView) view.findViewById(R.id.tvBattery));
        this.views.speedText = ((TextView) view.findViewById(R.id.tvSpeed));
        this.views.accuracyText = ((TextView) view
                .findViewById(R.id.tvAccuracy));
        this.views.userActivityText = ((TextView) view
                .findViewById(R.id.tvUserActivity));
        this.views.wifiText = ((TextView) view.findViewById(R.id.tvWifi));
        this.views.latitudeText = ((TextView) view
                .findViewById(R.id.tvLatitude));
        this.views.longitudeText = ((TextView) view
                .findViewById(R.id.tvLongitude));
        this.views.addressText = ((TextView) view
                .findViewById(R.id.txtProfileAddress));
        this.views.addressLabel = ((TextView) view
                .findViewById(R.id.tvProfileAddresLabel));
        this.views.actionButtons = ((LinearLayout) view
                .findViewById(R.id.pnlActionButtons));

        this.views.sendMessageButton = ((LinearLayout) view
                .findViewById(R.id.btnSendMessage));
        this.views.callButton = ((LinearLayout) view
                .findViewById(R.id.btnCall));

        this.views.messageIcon = ((ImageView) view
                .findViewById(R.id.ivMessageButton));
        this.views.callIcon = ((ImageView) view.findViewById(R.id.ivCallButton));
        
        // These need messageIcon and callIcon bound just above; the two icons are tinted with
        // colors resolved through the activity.
        this.views.messageIcon.setColorFilter(ContextCompat.getColor(this.activity, R.color.messages_button_color_filter));
        this.views.callIcon.setColorFilter(ContextCompat.getColor(this.activity, R.color.call_button_color_filter));

        this.views.addressRow = ((LinearLayout) view
                .findViewById(R.id.llAddress));
        this.views.fifthRow = ((LinearLayout) view
                .findViewById(R.id.llFifthRow));
        this.views.fourthRow = ((LinearLayout) view
                .findViewById(R.id.llFourthRow));
        this.views.lastSeenRow = view.findViewById(R.id.llLastSeenRow);
        this.views.ownerRow = view.findViewById(R.id.llOwnerRow);
        this.views.checkinRow = view.findViewById(R.id.llCheckinRow);
        this.deviceStatus = deviceStatus;

        // Put all the activity labels.
        activityLabels.put("in vehicle", R.string.user_activity_in_vehicle);
        activityLabels.put("on bicycle", R.string.user_activity_on_bicycle);
        activityLabels.put("running", R.string.user_activity_running);
        activityLabels.put("still", R.string.user_activity_still);
        activityLabels.put("tilting", R.string.user_activity_tilting);
        activityLabels.put("unknown", R.string.user_activity_unknown);
        activityLabels.put("walking", R.string.user_activity_walking);
        // "on foot" and "walking" share one label, so both types display the same text.
        activityLabels.put("on foot", R.string.user_activity_walking);

        // Put the battery state labels.
        activityLabels.put("usbCharging", R.string.usb_charging);
        // "acCharging" and "charging" share a label while "usbCharging" has its own. Battery
        // states and activity types live in one map, so a key must not be reused across the two
        // groups.
        activityLabels.put("acCharging", R.string.charging);
        activityLabels.put("charging", R.string.charging);
        activityLabels.put("discharging", R.string.discharging);
    }

    /**
     * Relies on the constructor having bound callButton. A later call replaces the earlier
     * listener.
     */
    public final void setCallClickListener(View.OnClickListener onClickListener) {
        this.views.callButton.setOnClickListener(onClickListener);
    }

    /**
     * Refreshes the {@link LocationDetailsPanel}.
     */
    public final void refresh() {
        Bitmap bitmap;
        // Stays "unknown" unless a detection with enough confidence replaces it below. That keeps
        // the activity text defined when no detection applies.
        String activityString = "unknown";
        float batteryLevel = 0.0F;
        String batteryState = "";

        // Nothing in this block runs when deviceStatus is null, so the views keep what they showed
        // before. Each value is read in its own try block, so one failing getter, such as a
        // missing location, leaves that field at its default while the rest still update.
        if (this.deviceStatus != null) {
            // Battery level and state.
            try {
                batteryLevel = this.deviceStatus.getBatteryLevel();
                batteryState = this.deviceStatus.getBatteryState();

                bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(
                        this.activity.getResources(),
                        R.drawable.user_profile_ic_battery_0));

                this.views.batteryImage.setImageBitmap(bitmap);

                // intValue truncates, so a level of 87.9 shows as "87%". With state "acCharging"
                // the text becomes "87% (" plus the charging label plus ")". An unmapped state
                // shows the not_available label in the brackets.
                String percentString = String.valueOf(((Float) batteryLevel)
                        .intValue()) + "%";
                String batteryText = percentString + " ("
                        + getActivityLabel(batteryState) + ")";

                this.views.batteryText.setText(batteryText);
            } catch (Exception e) {
                // On any failure the text reads "0%", and the level and state are reset so the
                // icon below is chosen from 0 and an empty state.
                this.views.batteryText.setText("0%");
                batteryState = "";
                batteryLevel = 0.0F;
            }
            // Runs after the try whether or not it succeeded, so the icon comes from
            // getBatteryIcon for the final level and state.
            this.views.batteryImage.setImageDrawable(ContextCompat.getDrawable(this.activity,
                    AppUtils.getBatteryIcon(batteryLevel, batteryState)));

            float accuracyValue = 0.0F;

            try {
                // A failing getter, for example on a null location, leaves accuracy at 0.
                accuracyValue = this.deviceStatus.getLocation().getAccuracy();
            } catch (Exception e) {
            }

            Float accuracy = accuracyValue;

            // Unit 2 multiplies by 3.28 feet per metre: 10 m becomes 32.8 and %.0f prints it as
            // "33 ft". Unit 1 prints the metre value with meterUnit.
            if (AppUtils.getSpeedUnit() == 2)
                accuracy = (float) (accuracy * 3.28D);

            this.views.accuracyText.setText(AppUtils.getSpeedUnit() == 1 ? String
                    .format("%.0f %s", accuracy, meterUnit) : String.format(
                    "%.0f %s", accuracy, feetUnit));
            // The icon is chosen from the unconverted metre value, so the unit setting does not
            // affect it.
            this.views.accuracyImage.setImageDrawable(ContextCompat.getDrawable(this.activity,
                    AppUtils.getAccuracyIcon(accuracyValue)));

            float speedValue = 0.0F;

            try {
                // Falls back to 0 on failure. formatSpeed and getSpeedIcon both receive the raw
                // value.
                speedValue = this.deviceStatus.getLocation().getSpeed();
            } catch (Exception e) {
            }

            this.views.speedText.setText(AppUtils.formatSpeed(Float
                    .valueOf(speedValue)));
            this.views.speedImage.setImageDrawable(ContextCompat.getDrawable(this.activity,
                    AppUtils.getSpeedIcon(speedValue)));

            String wifiText;

            try {
                // A null SSID and a failing getter both show the not_connected string.
                if (this.deviceStatus.getWifiSsid() != null)
                    wifiText = this.deviceStatus.getWifiSsid();
                else
                    wifiText = this.activity.getResources().getString(
                            R.string.not_connected);
            } catch (Exception e) {
                wifiText = this.activity.getResources().getString(
                        R.string.not_connected);
            }

            this.views.wifiText.setText(wifiText);

            String latText;
            String lonText;

            try {
                // Casting the double coordinates to float keeps about seven significant digits, so
                // 52.37340813 displays as roughly 52.37341. If either read fails, both fields show
                // not_available.
                latText = Float.toString((float) this.deviceStatus
                        .getLocation().getLatitude());
                lonText = Float.toString((float) this.deviceStatus
                        .getLocation().getLongitude());
            } catch (Exception e) {
                latText = this.activity.getResources().getString(
                        R.string.not_available);
                lonText = this.activity.getResources().getString(
                        R.string.not_available);
            }

            this.views.latitudeText.setText(latText);
            this.views.longitudeText.setText(lonText);

            float signalLevel = 0.0F;

            try {
                signalLevel = this.deviceStatus.getSignalLevel();
                // Negative levels are clamped to 0 before display and icon choice. Display
                // truncates, so -1 shows "0%" and 73.6 shows "73%".
                if (signalLevel < 0.0F)
                    signalLevel = 0.0F;
            } catch (Exception e) {
            }

            String signalText = String.valueOf(((Float) signalLevel).intValue())
                    + "%";
            this.views.signalText.setText(signalText);

            this.views.signalImage.setImageDrawable(ContextCompat.getDrawable(this.activity,
                    AppUtils.getSignalIcon(signalLevel)));

            try {
                // Only a detection with confidence above 50 changes the activity views. At 50 or
                // below the image is left as it was and the text shows the label for "unknown".
                if (this.deviceStatus.getDetectedActConfidence() > 50) {

                    String detectedType = this.deviceStatus.getDetectedActType();
                    Bitmap activityBitmap;
                    if (detectedType != null) {
                        int activityDrawable;
                        // get activity image based on activity type
                        if (detectedType.equalsIgnoreCase("in vehicle")) {
                            activityDrawable = R.drawable.user_profile_ic_car;
                        } else if (detectedType.equalsIgnoreCase("on bicycle")) {
                            activityDrawable = R.drawable.user_profile_ic_bike;
                        } else if (detectedType.equalsIgnoreCase("on foot") ||
                                detectedType.equalsIgnoreCase("running") ||
                                detectedType.equalsIgnoreCase("walking")) {
                            activityDrawable = R.drawable.user_profile_ic_walking;
                        } else {
                            activityDrawable = R.drawable.user_profile_ic_still;
                        }
                        bitmap = Bitmap.createBitmap(BitmapFactory
                                .decodeResource(this.activity.getResources(),
                                        activityDrawable));
                        activityBitmap = bitmap;
                    } else {
                        // A null type clears the image and makes activityString null, so the text
                        // shows the not_available label.
                        activityBitmap = null;
                    }
                    Logger.log("ProfileScreen", "User activity = " + detectedType);

                    this.views.userActivityImage.setImageBitmap(activityBitmap);
                    activityString = detectedType;
                }
            } catch (Exception e) {
            }
            
            // The label lookup is case-sensitive, so a type such as "Walking" gets the walking
            // icon above but the not_available label.
            this.views.userActivityText.setText(getActivityLabel(activityString));
        }



        // The address is handled only while the panel is active. An empty or null stored address
        // starts a separate AddressLookupTask thread on each refresh, and its result arrives
        // through addressHandler. Otherwise the stored address is passed through
        // AppUtils.removeSubstring with "null" and shown directly, with no thread.
        if (this.active) {
            final String address = this.deviceStatus == null ? ""
                    : this.deviceStatus.getAddress();
            if (TextUtils.isEmpty(address)) {
                AddressLookupTask lookupTask = new AddressLookupTask(this,
                        this.activity, this.deviceStatus);
                Thread ct = new Thread(lookupTask);
                ct.setName(getClass().getName() + "-setSteetAddress");
                ct.start();
            } else {
                String address2 = AppUtils.removeSubstring(address, "null");
                views.addressText.setText(address2);
            }
        }
            
    }

    /**
     * Returns the view for the panel.
     *
     * @return the view.
     */
    public final View getView() {
        // Returns the layout inflated in the constructor; this class never attaches it to a
        // parent.
        return this.view;
    }

    /**
     * Returns the views for the panel.
     *
     * @return the views.
     */
    public final DetailsViews getViews() {
        // Returns the holder itself, so callers can read or change the bound child views directly.
        return this.views;
    }

    /**
     * Gets the label for an activity type or battery state.
     *
     * @param activityType
     *            The activity for which to get the label.
     * @return The activity label.
     */
    private String getActivityLabel(String activityType) {
        // Falls back to not_available for any key missing from activityLabels, including null. For
        // example, "on foot" resolves to the walking label and "unplugged" to not_available.
        int stringId = R.string.not_available;
        if (activityLabels.containsKey(activityType)) {
            stringId = activityLabels.get(activityType).intValue();
        }

        return this.activity.getResources().getString(stringId);
    }
}
