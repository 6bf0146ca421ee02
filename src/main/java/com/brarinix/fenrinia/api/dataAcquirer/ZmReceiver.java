package com.brarinix.fenrinia.api.dataAcquirer;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.AppResources;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.events.EventDraft;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.Calendar;

/**
 * Handles battery, boot, connectivity, location-provider and stop-GPS-notification broadcasts in
 * one onReceive. Branches are matched on the action, so at most one runs per broadcast.
 */
public class ZmReceiver extends BroadcastReceiver {

    private static SettingsStore preferences;

    EventRepository messageDispatcher;

    public static String smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED";

    public static String connectivityChangeAction = "android.net.conn.CONNECTIVITY_CHANGE";

    public static String wifiStateChangeAction = "android.net.wifi.STATE_CHANGE";

    public static String stopGpsNotificationAction;

    public static String stopGpsNotificationIntent;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The settings store is recreated on every broadcast, so each branch reads and writes
        // through the context of the current call.
        preferences = SettingsStoreFactory.create(context);

        // Both stop-GPS action names are rebuilt from a resource string on every call. They must
        // be assigned before the final else-if, which dereferences them.
        String packageName = context.getString(AppResources.Ids.resourceId);
        stopGpsNotificationAction = packageName + ".STOP_GPS_NOTIFICATION";
        stopGpsNotificationIntent = packageName + ".STOP_GPS_NOTIFICATION_NO";

        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            new DeviceStateCollector(context);
            // Missing extras default to 0 for level and scale and to -1 for status and plug. The
            // -1 values match none of the charging constants.
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int battStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean charging = battStatus == BatteryManager.BATTERY_STATUS_CHARGING
                    || battStatus == 5;
            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            // This is a fraction, not a percent: level 45 with scale 100 gives 0.45.
            float batteryPct = level / (float) scale;

            // Plug type takes precedence over the status flag. A USB or AC plug reports
            // usbCharging or acCharging whatever the status says; "charging" comes only from the
            // status when neither plug type matched.
            String status = ((usbCharge) ? "usbCharging" : ((acCharge) ? "acCharging"
                    : (charging) ? "charging" : "discharging"));
            DeviceStateCollector.setBatteryStatus(status);
            Logger.debug(getClass().getName(), "Battery level received = " + batteryPct);
            DeviceStateCollector.setBatteryLevel(batteryPct);

        } else if (this.smsReceivedAction.equals(intent.getAction())) {
            // SMS broadcasts are ignored

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.getApplicationContext();
            Calendar c = Calendar.getInstance();
            // Stored as a decimal string of Unix seconds, since settings values are strings.
            preferences.setValue("lastBootTime", "" + ApiUtils.toUnixSeconds(c));

        } else if (connectivityChangeAction.equals(intent.getAction())
                || wifiStateChangeAction.equals(intent.getAction())) {
            new DeviceStateCollector(context);
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Logger.debug(getClass().getName(), "Connection change received");
            // Reset to "na" first, so a missing connectivity service or no active network leaves
            // "na" rather than the previous values.
            DeviceStateCollector.setConnectionType("na");
            DeviceStateCollector.setOperatorName("na");

            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null) {
                    Logger.debug(getClass().getName(), "Connection: getTypeName(): "
                            + networkInfo.getTypeName());
                    Logger.debug(getClass().getName(), "Connection: getSubtypeName(): "
                            + networkInfo.getSubtypeName());
                    Logger.debug(getClass().getName(), "Connection: getExtraInfo(): "
                            + networkInfo.getExtraInfo());
                    Logger.debug(getClass().getName(), "Connection: getReason(): "
                            + networkInfo.getReason());

                    if (networkInfo.isConnected()) {
                        // The operator-name field holds a connected flag ("on"/"off"), not a
                        // carrier name.
                        DeviceStateCollector.setOperatorName("on");
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            DeviceStateCollector.setConnectionType("wifi");
                        } else {
                            // Mobile links record the subtype name reported by NetworkInfo instead
                            // of a fixed label.
                            DeviceStateCollector.setConnectionType(networkInfo.getSubtypeName());
                        }
                    } else {
                        DeviceStateCollector.setOperatorName("off");
                        DeviceStateCollector.setConnectionType("na");
                    }
                }
            }
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

            // Exceptions not caught by the nested handlers end at the ERROR C log, so this branch
            // never throws out of onReceive.
            try {
                boolean canBroadCastGps = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);

                // GPS enabled: only the cancel event is sent and nothing is stored.
                if (canBroadCastGps) {

                    // Broadcast to remove notification
                    EventDraft message = MessageRelay.nextSource();
                    message.setType("device-cancel-gps-notification");
                    message.clear();

                } else {
                    String packageName2 = context.getPackageName();
                    Resources res = context.getPackageManager().getResourcesForApplication(
                            packageName2);

                    // Set before any step that can throw. The finally block then knows the child
                    // path was entered, even if it failed partway through.
                    boolean wasNotificationDispatched = false;
                    try {
                        Device appMainDevice = DeviceManager.getInstance(context).getDevice();
                        if (appMainDevice != null && !appMainDevice.isAdminOrParent()) {
                            // Device is a child: notify the parents that GPS was turned off
                            wasNotificationDispatched = true;

                            Notification3 notification = new Notification3();
                            notification.setStatus("n");
                            notification.setSeverity("normal");
                            notification.setMessage(res.getText(
                                    res.getIdentifier(packageName2 + ":string/"
                                            + "gps_off_parent_notification", null, null))
                                    .toString());

                            String parentDeviceId = preferences.getValue("deviceId");
                            Device parentDevice = DeviceManager.getInstance(
                                    context).getDevice(parentDeviceId);

                            String deviceName = null;
                            if (parentDevice != null && !TextUtils.isEmpty(parentDevice.getName())) {
                                deviceName = parentDevice.getName();
                            } else {
                                // Falls back to the app name when the device is unknown or its
                                // name is empty. The finally block applies the same rule.
                                deviceName = res.getText(
                                        res.getIdentifier(packageName2 + ":string/" + "app_name",
                                                null, null)).toString();
                            }
                            notification.setTitle(deviceName);

                            notification.setPlace("device-appnotification");

                            notification
                                    .setTimestamp(ApiUtils.toUnixSeconds(Calendar.getInstance()));

                            notification.setCTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));

                            notification.setEventType("gpsStatusNotification");

                            notification.addOnlineDevices(context);

                            // Saving Notification
                            messageDispatcher = EventRepositoryFactory.create(context);
                            // The notification is saved locally first; the thread below only
                            // switches syncing on afterwards.
                            messageDispatcher.insert(notification);
                            Thread dispatchRemoteThread = new Thread(new Runnable() {
                                public void run() {
                                    // Gives this worker thread a Looper before syncing is enabled
                                    // on it. loop() is never called, so run returns right after.
                                    Looper.prepare();
                                    messageDispatcher.setSyncEnabled(true);
                                }
                            });
                            dispatchRemoteThread.start();
                        }
                    } catch (Exception e) {
                        Logger.error(getClass().getName(),
                                "handleGpsStatusChange() ERROR A: " + e.getMessage());
                    } finally {
                        // Send to own device only local settings notification
                        try {
                            // Runs in finally, so the self notification is attempted even when the
                            // child path threw.
                            String gpsChangesNotification = preferences
                                    .getValue("gpsChangesNotification");
                            // An unset preference counts as "yes" (compared case-sensitively). A
                            // child device always gets the self notification; other devices get it
                            // only while the preference is unset or "yes".
                            if (wasNotificationDispatched
                                    || (gpsChangesNotification == null ? "yes"
                                            : gpsChangesNotification).equals("yes")) {
                                EventDraft rawMessage = MessageRelay.nextSource();

                                packageName2 = context.getPackageName();
                                res = context.getPackageManager().getResourcesForApplication(
                                        packageName2);
                                int notificationTitle = res.getIdentifier(packageName2 + ":string/"
                                        + "app_name", null, null);

                                String parentDeviceId = preferences.getValue("deviceId");
                                Device parentDevice = DeviceManager.getInstance(
                                        context).getDevice(parentDeviceId);

                                String deviceName = null;
                                if (parentDevice != null && !TextUtils.isEmpty(parentDevice.getName())) {
                                    deviceName = parentDevice.getName();
                                } else {
                                    deviceName = res.getText(notificationTitle).toString();
                                }

                                rawMessage.setLocation(deviceName);

                                int eventString;
                                // Child devices get the child self text; all others get the parent
                                // self text.
                                if (wasNotificationDispatched) {
                                    eventString = res.getIdentifier(packageName2 + ":string/"
                                            + "gps_off_child_self_notification", null, null);
                                } else {
                                    eventString = res.getIdentifier(packageName2 + ":string/"
                                            + "gps_off_parent_self_notification", null, null);
                                }

                                rawMessage.setTitle(res.getText(eventString).toString());
                                rawMessage.setType("device-appnotification");
                                rawMessage.setAgendaId("gpsStatusNotification");
                                // The attached intent opens the system location settings screen.
                                rawMessage
                                        .setIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                rawMessage.clear();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            // Only NameNotFoundException is caught here. Any other exception
                            // reaches the outer ERROR C handler.
                            Logger.error(getClass().getName(),
                                    "handleGpsStatusChange() ERROR B: " + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(getClass().getName(),
                        "handleGpsStatusChange() ERROR C: " + e.getMessage());
            }
        } else if (stopGpsNotificationAction.equalsIgnoreCase(intent.getAction())
                || stopGpsNotificationIntent.equalsIgnoreCase(intent.getAction())) {
            NotificationManager nManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, not only the GPS one.
            nManager.cancelAll();
            if (stopGpsNotificationIntent.equalsIgnoreCase(intent.getAction())) {
                // The "no" button suppresses later self notifications on non-child devices,
                // because the GPS branch reads this key.
                preferences.setValue("gpsChangesNotification", "no");
            } else {
                preferences.setValue("gpsChangesNotification", "yes");
            }
        }
    }
}
