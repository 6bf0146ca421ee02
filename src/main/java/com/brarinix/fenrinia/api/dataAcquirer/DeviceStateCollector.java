/*
 * Keeps a process-wide snapshot of device state in static fields: cell identity, GPS provider
 * status, signal strength, battery, connection type, operator name and the last recognized
 * activity. Building an instance while both location permissions are held reads the current cell
 * and the country and network codes, checks GPS, and registers a telephony listener. That
 * listener's callbacks keep the signal percentage and the instance's operator names up to date.
 * Other components push battery, connection and activity values through the static setters, and
 * the static getters read them back. Instance methods combine that shared state with services
 * reached through the instance's context, such as Wi-Fi details and the battery check for fine
 * location.
 */
package com.brarinix.fenrinia.api.dataAcquirer;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.Calendar;

/**
 * Mobility data acquiring system. Responsible for listening for mobile device state, such as: network strength,
 * battery level, etc
 */
public final class DeviceStateCollector {

    /**
     * ASU value reported when the signal is unknown. Such callbacks are dropped, so the last
     * percentage is kept.
     */
    private static int UNKNOWN_SIGNAL = 99;

    /**
     * Top of the GSM ASU range, used as the 100% point when converting ASU to a percentage.
     */
    private static int MAX_SIGNAL_LEVEL = 31;

    private static String operatorName;

    private static String connectionType;

    private Context context;

    public static boolean locationEnabled = false;

    private static boolean gpsEnabled;

    /**
     * Cell fields start at -1 and keep that value until a constructor finds a cell location. They
     * are static, so every instance sees the last values read.
     */
    private static int cellId = -1;

    private static int mobileCountryCode = -1;

    private static int mobileNetworkCode = -1;

    private static int locationAreaCode = -1;

    /**
     * Stored as a percentage, not the fraction passed to setBatteryLevel.
     */
    private static float batteryLevel;

    private static float signalStrengthPercent;

    private static String activityType;

    private static long activityTimestamp;

    private static int activityConfidence;

    private static String batteryStatus;

    private String operatorShortName;

    /**
     * Set by this instance's listener on service-state changes; null until the first callback.
     */
    private String operatorLongName;

    private final PhoneSignalListener phoneListener = new PhoneSignalListener();

    /**
     * Listener of the most recently constructed instance. It is unregistered when a newer instance
     * registers its own, so only one listener stays with the telephony service.
     */
    private static PhoneStateListener registeredListener;

    /**
     * Cached by getWifiInfo on its first lookup.
     */
    private WifiInfo wifiInfo = null;

    /**
     * Constructor
     * 
     * @param context context
     */
    public DeviceStateCollector(Context context) {
        this.context = context;
        // Without both location permissions the constructor returns before registering anything,
        // and all static state stays as it was.
        if (!PermissionHelper.hasPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || !PermissionHelper.hasPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return;
        }
        // Stops the previous instance's listener first, so building a new instance for each
        // activity update does not pile up listeners.
        if (registeredListener != null) {
            telephony.listen(registeredListener, PhoneStateListener.LISTEN_NONE);
        }
        registeredListener = phoneListener;
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
        // a later listen() call replaces the event mask, so both events are requested together
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_SERVICE_STATE);

        if (telephony != null) {
            CellLocation loc = telephony.getCellLocation();
            if (loc != null) {
                if (loc instanceof GsmCellLocation) {
                    GsmCellLocation gsm = (GsmCellLocation) loc;
                    // Only the low 16 bits are kept; an unknown cid or lac stays -1.
                    cellId = gsm.getCid() == -1 ? -1 : (gsm.getCid() & 0xFFFF);
                    // Example: a lac of 70000 becomes 70000 & 0xFFFF = 4464.
                    locationAreaCode = gsm.getLac() == -1 ? -1 : (gsm.getLac() & 0xFFFF);

                }
                // The country and network codes come from the resource configuration and are read
                // for any cell location type, not only GSM.
                mobileCountryCode = this.context.getResources().getConfiguration().mcc;
                mobileNetworkCode = this.context.getResources().getConfiguration().mnc;
            }
        }

        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // Any exception here, including one from a missing location service, is swallowed and
        // leaves gpsEnabled at its previous value.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
    }

    public static boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public static int getCellId() {
        return cellId;
    }

    public static int getMobileCountryCode() {
        return mobileCountryCode;
    }

    public static int getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    public static int getLocationAreaCode() {
        return locationAreaCode;
    }

    public static String getBatteryStatus() {
        return batteryStatus;
    }

    public static void setBatteryStatus(String status) {
        DeviceStateCollector.batteryStatus = status;
    }

    public static void setOperatorName(String operatorName) {
        DeviceStateCollector.operatorName = operatorName;
    }

    public static void setConnectionType(String connectionType) {
        DeviceStateCollector.connectionType = connectionType;
    }

    public static String getOperatorName() {
        return operatorName;
    }

    /**
     * The timestamp is the wall-clock time in milliseconds at which this setter runs.
     */
    public static void setActivity(String activityType, int activityConfidence) {
        long activityTimestamp = Calendar.getInstance().getTimeInMillis();
        DeviceStateCollector.activityType = activityType;

        DeviceStateCollector.activityConfidence = activityConfidence;
        DeviceStateCollector.activityTimestamp = activityTimestamp;
    }

    public static long getActivityTimestamp() {
        return activityTimestamp;
    }

    public static String getActivityType() {
        return activityType;
    }

    public static int getActivityConfidence() {
        return activityConfidence;
    }

    public static String getConnectionType() {
        return connectionType;
    }

    public static void setBatteryLevel(float batteryLevelInFloat) {
        // Expects a fraction: 0.42 is stored as 42.0, which hasBatteryForFineLocation compares
        // with its percentage threshold.
        batteryLevel = batteryLevelInFloat * 100F;
    }

    public static float getBatteryLevel() {
        return batteryLevel;
    }

    public static float getSignalStrengthPercent() {
        return signalStrengthPercent;
    }

    public final String getOperatorLongName() {
        return operatorLongName;
    }

    /**
     * Listener class for phone signals
     */
    private final class PhoneSignalListener extends PhoneStateListener {

        @Override
        public final void onSignalStrengthChanged(int asu) {
            if (asu == UNKNOWN_SIGNAL) {
                return;
            }
            // Example: asu 15 gives 15 / 31 * 100 ≈ 48.4%. The float cast keeps integer division
            // from truncating the result to 0.
            signalStrengthPercent = asu / (float) MAX_SIGNAL_LEVEL * 100;
        }

        @Override
        public final void onServiceStateChanged(ServiceState serviceState) {
            // Both names are refreshed together; getOperatorLongName returns the latest long name.
            operatorShortName = serviceState.getOperatorAlphaShort();
            operatorLongName = serviceState.getOperatorAlphaLong();
        }

    }

    /**
     * Returns the cached WifiInfo if there is one. Otherwise it needs ACCESS_WIFI_STATE and
     * returns null without it; with it, the service's answer is cached so later calls reuse that
     * object.
     */
    private WifiInfo getWifiInfo() {
        if (wifiInfo != null) {
            return wifiInfo;
        }
        if (!PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            return null;
        }
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiInfo = mWifiManager.getConnectionInfo();
        return wifiInfo;
    }

    /**
     * returns the wifi network name
     * 
     * @return string representing the wifi network name
     */
    public final String getWifiSsid() {
        // Only a connection type of "wifi", in any letter case, reads Wi-Fi details. Any other
        // type, a null type or missing permission yields an empty string.
        if (DeviceStateCollector.connectionType != null && DeviceStateCollector.connectionType.equalsIgnoreCase("wifi")) {
            WifiInfo ssidInfo = getWifiInfo();
            if (ssidInfo == null) {
                return "";
            }
            return ssidInfo.getSSID();
        }
        return "";

    }

    /**
     * Returns the wifi network bssid
     * 
     * @return string representing the wifi network bssid
     */
    public final String getWifiBssid() {
        // Same gate as getWifiSsid: a non-wifi or unset connection type, or no Wi-Fi info, gives
        // an empty string.
        if (DeviceStateCollector.connectionType != null && DeviceStateCollector.connectionType.equalsIgnoreCase("wifi")) {
            WifiInfo bssidInfo = getWifiInfo();
            if (bssidInfo == null) {
                return "";
            }
            return bssidInfo.getBSSID();
        }
        return "";
    }

    /**
     * Returns if the battery is on a "safe" level, or it's not discharging
     */
    public final boolean hasBatteryForFineLocation() {
        // Decides from the static battery values. If no status has been reported yet, fine
        // location is allowed. A level above the threshold also allows it, and at or below the
        // threshold only a "discharging" status refuses it.
        SettingsStore store;
        store = SettingsStoreFactory.create(context);
        float batteryLevel = DeviceStateCollector.batteryLevel;
        String batteryStatus = DeviceStateCollector.batteryStatus;

        if (batteryStatus == null) {
            return true;
        }

        float minLevel = 15F;
        // The threshold defaults to 15%, and a numeric setting stored under this key overrides it.
        String levelStr = store.getValue("minBatteryLevelForFineLocation");
        if (levelStr != null) {
            minLevel = Float.parseFloat(levelStr);
            Logger.debug(getClass().getName(), "Pegou threshold de battery dos settings: " + minLevel);
        }

        Logger.debug(getClass().getName(), "batteryLevel: " + batteryLevel + " > " + minLevel + "(" + batteryStatus + ")");

        // Example: with a threshold of 15, level 10 returns false when discharging and true when
        // charging. Level 15 is not above 15, so it falls through to the status check.
        if (batteryLevel > minLevel) {
            return true;
        } else if (batteryStatus.equalsIgnoreCase("discharging")) {
            return false;
        }

        return true;
    }
}
