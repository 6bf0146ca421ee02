/*
 * Builds and reads a reading's JSON payload, which the base class holds through getData and
 * setData. Every setter takes the current object or starts a new one, writes its keys, stores it
 * back with setData, and logs instead of throwing on failure. The getters read the same keys and
 * fall back to null, -1, 0 or 1. Location fields live under pos, with the coordinates nested in
 * pos.loc, while battery, signal, network, cell and activity values sit at the top level.
 * setSysInfo reads most values from static DeviceStateCollector calls and only the operator and
 * wifi names from the passed instance.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.Calendar;

import org.json.JSONObject;

import com.brarinix.fenrinia.api.dataAcquirer.DeviceStateCollector;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;

/**
 * A reading - data collected from the mobile device, kept as a json structure.
 */
public final class Reading extends ReadingBase {

	/**
	 * Write data from an acquired location into the json structure.
	 */
	public final void setLocation(Location location) {
	    // Reuses the existing payload so that keys set earlier, such as battery or activity,
	    // survive; a new object is used only when no data exists yet.
	    final JSONObject json = super.getData() == null ? new JSONObject() : super.getData();
		try {
		    final JSONObject pos = new JSONObject();
		    // Coordinates go one level deeper, in pos.loc, which is the layout putLocationValue
		    // and getLocation expect.
		    final JSONObject loc = new JSONObject();
		    loc.put("lon", location.getLongitude());
	        loc.put("lat", location.getLatitude());
	        pos.put("loc", loc);
	        pos.put("hSpeed", location.getSpeed());
	        pos.put("alt", location.getAltitude());
			// Both accuracy keys receive the same value from getAccuracy, and they are left out
			// entirely when the fix reports no accuracy.
			if (location.hasAccuracy()){
				pos.put("hAccur", location.getAccuracy());
				pos.put("vAccur", location.getAccuracy());
			}			
			final String provider = location.getProvider();
			if (provider != null){
				pos.put("provider", provider);
			}
            // This replaces any earlier pos object as a whole, so keys stored under pos by other
            // code, such as translatedAddress, are dropped.
            json.put("pos", pos);
        	setData(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "ERROR adding location: " + e.getMessage());            
        }		
	}
	
	/**
	 * Sets the latitude of the stored location.
	 * @param latitude
	 */
	public final void setLatitude(double latitude) {
	    putLocationValue("lat", latitude);
	}
	
	/**
	 * Sets the longitude of the stored location.
	 * @param longitude
	 */
	public final void setLongitude(double longitude) {
	    putLocationValue("lon", longitude);
	}
	
	/**
	 * Merges one coordinate into pos.loc and creates either level if it is missing, leaving the
	 * other keys in place. For example, on empty data setLatitude(5.0) gives
	 * {"pos":{"loc":{"lat":5.0}}}, and a later setLongitude adds lon beside it.
	 */
	private void putLocationValue(String keyField, double value) {
	    final JSONObject json = super.getData() == null ? new JSONObject() : super.getData();
	    try {
            final JSONObject pos = json.has("pos") ? json.getJSONObject("pos") : new JSONObject();
            final JSONObject loc = pos.has("loc") ? pos.getJSONObject("loc") : new JSONObject();
            loc.put(keyField, value);
            pos.put("loc", loc);
            json.put("pos", pos);
            setData(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "ERROR adding location var: " + e.getMessage());
        }
	}
	
	/**
	 * Sets the horizontal speed, stored next to the location.
	 * @param hSpeed
	 */
	public final void setHSpeed(float hSpeed) {
	    // Keeps the existing pos object, so the stored coordinates and altitude stay intact while
	    // hSpeed is overwritten.
	    final JSONObject json = super.getData() == null ? new JSONObject() : super.getData();
        try {			
            final JSONObject pos = json.has("pos") ? json.getJSONObject("pos"): new JSONObject();
            pos.put("hSpeed", hSpeed);
            json.put("pos", pos);
            setData(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "ERROR setting hSpeed: " + e.getMessage());
        }
	}
	
	/**
	 * Overwrites the top-level device-state keys on each call. Values that are unavailable (cell
	 * id or area code of -1, country or network code of 0 or less, or wifi fields when the
	 * connection is not wifi) are skipped, which leaves any earlier value in place.
	 */
	public final void setSysInfo(DeviceStateCollector sysInfo){
        final JSONObject data = super.getData() == null ? new JSONObject() : super.getData();
        try {
            // Get sysInfo values and populate data obj
            data.put("battery", DeviceStateCollector.getBatteryLevel());
            data.put("batteryState", DeviceStateCollector.getBatteryStatus());
            data.put("signal", DeviceStateCollector.getSignalStrengthPercent());
            data.put("operator", sysInfo.getOperatorLongName());
            data.put("connState", DeviceStateCollector.getOperatorName());
            final String connType = DeviceStateCollector.getConnectionType();
            data.put("connType", connType);
            
            final String actType = DeviceStateCollector.getActivityType();
            if (!TextUtils.isEmpty(actType)) {
                // The activity is compared against the reading's own timestamp; when that
                // timestamp is 0 or negative, the current time in Unix seconds is used instead.
                int now = ApiUtils.toUnixSeconds(Calendar.getInstance());
                int time = super.getTimestamp() > 0 ? super.getTimestamp() : now;
                // The activity time arrives in milliseconds and is turned into seconds. With a
                // reading time of 1000, an activity at 1,100,000 ms (1100 s) is 100 s away and is
                // kept, while one at 1,200,000 ms is 200 s away and is dropped.
                final long actTime = ApiUtils.millisToSeconds(DeviceStateCollector.getActivityTimestamp());
                // Only accept activities detected within two minutes of the reading time
                if (Math.abs(time - actTime) <= 120) {
                    data.put("detectedActType", actType);
                    data.put("detectedActConfidence", DeviceStateCollector.getActivityConfidence());
                }
            }

            // Fetch and set wifi info
            if (connType != null && connType.equalsIgnoreCase("wifi")) {
                data.put("wifiSSID", sysInfo.getWifiSsid());
                data.put("wifiMacAddress", sysInfo.getWifiBssid());
            }

            // Fetch and set cell tower info
            int cellId = DeviceStateCollector.getCellId();
            // A value of -1 marks an unknown cell, and such readings carry no cid key.
            if (cellId != -1) {
                data.put("cid", cellId);
            }

            int lac = DeviceStateCollector.getLocationAreaCode();
            if (lac != -1) {
                data.put("lac", lac);
            }

            int mcc = DeviceStateCollector.getMobileCountryCode();
            // Country and network codes are stored only when positive, so 0 and negative values
            // leave the key absent.
            if (mcc > 0) {
                data.put("mcc", mcc);
            }

            int mnc = DeviceStateCollector.getMobileNetworkCode();
            if (mnc > 0) {
                data.put("mnc", mnc);
            }

            // The flag is stored as the integer 1 or 0, not as a JSON boolean.
            if (DeviceStateCollector.isGpsEnabled()) {
                data.put("gpsEnabled", 1);
            } else {
                data.put("gpsEnabled", 0);
            }
            setData(data);

        } catch (Exception e) {
            Logger.error(getClass().getName(), "Could not set SysInfo: " + e.getMessage());
        }
	}
	
	public final void setBatteryState(String batteryState) {
	    final JSONObject data = super.getData() == null ? new JSONObject() : super.getData();
        try {
            data.put("batteryState", batteryState);
            setData(data);
         } catch (Exception e) {
            Logger.error(getClass().getName(), "Could not set batteryState: " + e.getMessage());
        }		
	}
	
    /**
     * Returns null when there is no payload, when the key is absent, or when reading it fails.
     */
    public final String getBatteryState() {
        final JSONObject data = super.getData();
        if (data == null) {
            return null;
        }
        try {
            return data.has("batteryState")? data.getString("batteryState"): null;
         } catch (Exception e) {
            Logger.error(getClass().getName(), "Could not get battery state: " + e.getMessage());
        }
        return null;
    }
	
	public final void setBatteryLevel(float batteryLevel) {
        final JSONObject data = super.getData() == null ? new JSONObject() : super.getData();
        try {
            data.put("battery", batteryLevel);
            setData(data);
         } catch (Exception e) {
            Logger.error(getClass().getName(), "Could not set batteryLevel: " + e.getMessage());
        }       
    }
	
	public final void setSignalLevel(float signalLevel) {
        final JSONObject data = super.getData() == null ? new JSONObject() : super.getData();
        try {
            data.put("signal", signalLevel);
            setData(data);
         } catch (Exception e) {
            Logger.error(getClass().getName(), "Could not set signalLevel: " + e.getMessage());
        }       
    }
	
	/**
	 * Returns null without a device id; otherwise the record is looked up by that id through the
	 * DeviceManager instance for the given context.
	 */
	public final Device getDeviceRecord(Context ctxt) {
	    if (this.getDeviceId() == null) {
	        return null;
	    }
	    return DeviceManager.getInstance(ctxt).getDevice(this.getDeviceId());
	}
	
	/**
     * Marks this reading as coming from a checkin
     */
    public final void markFromCheckin() {
        // The flag is stored as the integer 1.
        final JSONObject data = super.getData() == null ? new JSONObject() : super.getData();
        try {
            data.put("fromCheckin", 1);
            setData(data);
         } catch (Exception e) {
            Logger.error(getClass().getName(), "Could not set fromCheckin: " + e.getMessage());
        }       
    }
	
	public final void setVisibility(int visible) {
        final JSONObject data = super.getData() == null ? new JSONObject() : super.getData();
        try {
            data.put("visibility", visible);
            setData(data);
         } catch (Exception e) {
            Logger.error(getClass().getName(), "Could not set readingVisibility: " + e.getMessage());
        }       
    }
	
	/**
	 * Defaults to 1 when the key is absent. With no payload at all, the NullPointerException from
	 * has is caught and 1 is returned as well.
	 */
	public final int getVisibility() {
        final int UNDEF = 1;
        final JSONObject data = super.getData();
        try {
            return data.has("visibility")? data.getInt("visibility"): UNDEF;
        } catch (Exception e) {
            Logger.error(getClass().getName(), "Could not get visibility: " + e.getMessage());
        }   
        return UNDEF;
    }
	
	/**
	 * Rebuilds a Location from pos and pos.loc and returns null if either object is missing, or,
	 * through the catch, if there is no payload. Keys that are absent or JSON null are skipped, so
	 * those fields keep the Location defaults. vAccur is not read back.
	 */
	public final Location getLocation() {
	    try {
            final JSONObject data = super.getData();
            if (!data.has("pos")) {
                return null;
            }
            final JSONObject pos = data.getJSONObject("pos");
            if (!pos.has("loc")) {
                return null;
            }

            final JSONObject loc = pos.getJSONObject("loc");
            // This provider name is only a default; a stored provider replaces it below.
            final Location returnLoc = new Location("ZmLocationProvider");
            if (loc.has("lat") && !loc.isNull("lat")) { returnLoc.setLatitude(loc.getDouble("lat")); }
            if (loc.has("lon") && !loc.isNull("lon")) { returnLoc.setLongitude(loc.getDouble("lon")); }
            // Speed and accuracy are read with getString and then parsed, which accepts values
            // stored either as numbers or as numeric strings.
            if (pos.has("hSpeed") && !pos.isNull("hSpeed")) { returnLoc.setSpeed(Float.parseFloat(pos.getString("hSpeed"))); }
            if (pos.has("alt") && !pos.isNull("alt")) { returnLoc.setAltitude(pos.getDouble("alt")); }
            if (pos.has("hAccur") && !pos.isNull("hAccur")) { returnLoc.setAccuracy(Float.parseFloat(pos.getString("hAccur"))); }
            if (pos.has("provider") && !pos.isNull("provider")) { returnLoc.setProvider(pos.getString("provider")); }
            // The timestamp is in seconds and Location wants milliseconds; for example, 1000
            // becomes 1,000,000. The long literal keeps the product from overflowing int.
            returnLoc.setTime(super.getTimestamp() * 1000L);
            return returnLoc;
	    } catch (Exception e) {
	        Logger.error(getClass().getName(), "Could not get location: " + e.getMessage());
	    }
	    return null;
	}
	
	/**
	 * Reads pos.translatedAddress, which none of the setters shown here write. If the key is
	 * missing, getString throws, and the catch logs the error and returns null.
	 */
	public final String getAddress() {
	    //address is at json.pos.translatedAddress
	    final JSONObject data = super.getData();
        if (data == null) {
            return null;
        }
        try {
            if (!data.has("pos")) {
                return null;
            }
            final JSONObject pos = data.getJSONObject("pos");
            return pos.getString("translatedAddress");               
        } catch (Exception e) {
            Logger.error(getClass().getName(), "ERROR getting address: " + e.getMessage());            
        }
        return null;
	}
	
    /**
     * Returns -1 when there is no payload or no battery key. The stored number is read as a double
     * and narrowed to float.
     */
    public final float getBatteryLevel() {
	    final float UNKNOWN = -1f;
	    final JSONObject data = super.getData();
        if (data == null) {
            return UNKNOWN;
        }
        try {
            return data.has("battery")? (float)data.getDouble("battery") : UNKNOWN;
        } catch (Exception e) {
            Logger.error(getClass().getName(), "Could not get battery: " + e.getMessage());
        }
        return UNKNOWN;
    }
    
    /**
     * Follows the same rule as getBatteryLevel: -1 when the payload or the signal key is missing.
     */
    public final float getSignalLevel() {
	    final float UNKNOWN = -1f;
	    final JSONObject data = super.getData();
        if (data == null) {
            return UNKNOWN;
        }
        try {
            return data.has("signal")? (float)data.getDouble("signal") : UNKNOWN;
        } catch (Exception e) {
            Logger.error(getClass().getName(), "Could not get signal: " + e.getMessage());
        }
        return UNKNOWN;
	}
	
	public final String getWifiSsid() {
        final JSONObject data = super.getData();
        if (data == null) {
            return null;
        }
        try {
            return data.has("wifiSSID")? data.getString("wifiSSID"): null;
         } catch (Exception e) {
            Logger.error(getClass().getName(), "Could not get detected wifiSSI: " + e.getMessage());
        }
        return null;
    }
	
	public final String getDetectedActType() {
        final JSONObject data = super.getData();
        if (data == null) {
            return null;
        }
        try {
            return data.has("detectedActType")? data.getString("detectedActType"): null;
         } catch (Exception e) {
            Logger.error(getClass().getName(), "Could not get detected activity type: " + e.getMessage());
        }
        return null;
    }
	
	/**
	 * Returns 0 when the payload or the key is missing, the same value as a zero confidence.
	 */
	public final int getDetectedActConfidence() {
        final JSONObject data = super.getData();
        if (data == null) {
            return 0;
        }
        try {
            return data.has("detectedActConfidence")? data.getInt("detectedActConfidence"): 0;
         } catch (Exception e) {
            Logger.error(getClass().getName(), "Could not get detected activity confidence: " + e.getMessage());
        }
        return 0;
    }
}
