/*
 * Wraps the record's JSON object in typed accessors, one per key, so a notification can be built
 * and read back without handling JSON directly. Each getter returns a fixed default when the
 * object or key is missing or the read throws: null for most keys, "" for the event type, 0 for
 * the status time, "normal" for severity and "device-messenger" for place. Each setter creates the
 * object on first use and logs a failure instead of throwing it. The destination list under
 * "devices" is kept free of case-insensitive repeats by removing an id before appending it. The
 * device helpers fill that list from the known devices, skipping this device.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;

public final class Notification3 extends BaseNotification {
    /**
     * getSenderDeviceId
     *
     * @return String
     */
    public String getSenderDeviceId() {
        String senderDeviceId = null;
        JSONObject json = super.getJson();

        if (json == null) {
            return null;
        }

        // This is the read pattern every getter below follows: a missing object returns at once, a
        // missing key leaves the default, and a read that throws is logged and also yields the
        // default.
        try {
            if (json.has("senderDeviceId")) {
                senderDeviceId = json.getString("senderDeviceId");
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "getSenderDeviceId() ERROR: " + e.getMessage());
        }

        return senderDeviceId;
    }

    /**
     * getMessage
     *
     * @return String
     */
    public String getMessage() {
        String message = null;
        JSONObject json = super.getJson();

        if (json == null) {
            return null;
        }

        try {
            if (json.has("msg")) {
                message = json.getString("msg");
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "getMessage() ERROR: " + e.getMessage());
        }

        return message;
    }

    /**
     * @param message message
     */
    public void setMessage(String message) {
        // This is the write pattern every setter below follows. When getJson already returns an
        // object, the put changes it in place, and setJson is what attaches a newly created one.
        // If the put throws, a new object is dropped and an existing one keeps its old values.
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            // org.json drops a key whose value is null, so setMessage(null) removes "msg" rather
            // than storing a JSON null; the other setters behave the same.
            json.put("msg", message);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setMessage() ERROR: " + e.getMessage());
        }
    }

    /**
     * Stores the id as a JSON number under "alertId", at the top level beside "msg" and "title".
     */
    public void setAlertId(Long alertId) {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("alertId", alertId);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setAlertId() ERROR: " + e.getMessage());
        }

    }

    /**
     * The "done" flag is stored as the number 1 or 0, not as a boolean; setAsUndone writes 0 to
     * the same key, so whichever call comes last wins.
     */
    public void setAsDone() {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("done", 1);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setAsDone() ERROR: " + e.getMessage());
        }

    }

    public void setAsUndone() {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("done", 0);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setAsUndone() ERROR: " + e.getMessage());
        }
    }

    /**
     * The coordinates are boxed, so a null one is left out of the payload. A NaN or infinite
     * coordinate makes the put throw; the error is logged and "payload" keeps its earlier value.
     */
    public void setReading(Double lat, Double lon) {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            // Every setReading variant and setSharingLocationPauseInterval builds a fresh payload
            // and replaces "payload" whole, so they overwrite each other: setReading(lat, lon)
            // after setReading(readingId, lat, lon, address) leaves only lat and lon.
            JSONObject payload = new JSONObject();
            payload.put("lat", lat);
            payload.put("lon", lon);

            json.put("payload", payload);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setReading() ERROR: " + e.getMessage());
        }
    }

    /**
     * Adds the reading id as a long: readingId 7 at 1.5, 2.5 gives a payload holding lat 1.5, lon
     * 2.5 and readingId 7.
     */
    public void setReading(long readingId, Double lat, Double lon) {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("lat", lat);
            payload.put("lon", lon);
            payload.put("readingId", readingId);

            json.put("payload", payload);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setReading() ERROR: " + e.getMessage());
        }
    }

    /**
     * Same payload plus "address"; with a null address the result matches the three-argument form.
     */
    public void setReading(long readingId, Double lat, Double lon, String address) {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("lat", lat);
            payload.put("lon", lon);
            payload.put("readingId", readingId);
            payload.put("address", address);

            json.put("payload", payload);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setReading() ERROR: " + e.getMessage());
        }
    }

    /**
     * The interval sits inside the payload object, not at the top level, so a reader must look
     * under "payload".
     */
    public void setSharingLocationPauseInterval(int interval) {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("sharingLocationPause", interval);

            json.put("payload", payload);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setSharingLocausePauseInterval() ERROR: " + e.getMessage());
        }
    }

    /**
     * Null unless the JSON holds a "title" key.
     */
    public String getTitle() {
        String title = null;
        JSONObject json = super.getJson();

        if (json == null) {
            return null;
        }

        try {
            if (json.has("title")) {
                title = json.getString("title");
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "getTitle() ERROR: " + e.getMessage());
        }

        return title;
    }

    public void setTitle(String title) {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("title", title);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setTitle() ERROR: " + e.getMessage());
        }
    }

    /**
     * Returns null when the key is absent; saveNotification uses a non-empty result as a substring
     * to search for in stored JSON.
     */
    public String getPayloadForeignId() {
        String foreignId = null;
        JSONObject json = super.getJson();

        if (json == null) {
            return null;
        }

        try {
            // "foreignIds" is read here as a string, while getForeignIds reads the same key as an
            // object. After setPayloadForeignId stores a string, getForeignIds returns an empty
            // list.
            if (json.has("foreignIds")) {
                foreignId = json.getString("foreignIds");
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "getPayloadForeignId() ERROR: " + e.getMessage());
        }

        return foreignId;
    }

    public void setPayloadForeignId(String foreignId) {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("foreignIds", foreignId);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setPayloadForeignId() ERROR: " + e.getMessage());
        }
    }

    public void setSenderDeviceId(String senderDevice) {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("senderDeviceId", senderDevice);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setSenderDeviceId() ERROR: " + e.getMessage());
        }
    }

    /**
     * Defaults to "" rather than null, so callers can test it with TextUtils.isEmpty and fall back
     * to the place, as saveNotification does.
     */
    public String getEventType() {
        String eventType = "";
        JSONObject json = super.getJson();

        if (json == null) {
            return "";
        }

        try {
            if (json.has("eventType")) {
                eventType = json.getString("eventType");
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "getEventType() ERROR: " + e.getMessage());
        }

        return eventType;
    }

    public String getDeviceIdReplied() {
        String deviceId = null;
        JSONObject json = super.getJson();

        if (json == null) {
            return null;
        }

        try {
            if (json.has("deviceIdReplied")) {
                deviceId = json.getString("deviceIdReplied");
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "getDeviceIdReplied() ERROR: " + e.getMessage());
        }

        return deviceId;
    }

    public void setDeviceIdReplied(String deviceId) {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("deviceIdReplied", deviceId);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setDeviceIdReplied() ERROR: " + e.getMessage());
        }
    }
    
    public void setEventType(String eventType) {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("eventType", eventType);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setEventType() ERROR: " + e.getMessage());
        }
    }

    public String getStatusPermission() {
        String value = null;
        JSONObject json = super.getJson();

        if (json == null) {
            return null;
        }

        try {
            if (json.has("statusPermission")) {
                value = json.getString("statusPermission");
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "getStatusPermission() ERROR: " + e.getMessage());
        }

        return value;
    }

    public void setStatusPermission(String status) {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("statusPermission", status);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setStatusPermission() ERROR: " + e.getMessage());
        }
    }

    /**
     * Returns 0 when there is no object or no key, or when getInt throws on a value that is not a
     * number; the boxed Integer returned here is never null.
     */
    public Integer getStatusTime() {
        Integer value = 0;
        JSONObject json = super.getJson();

        if (json == null) {
            return value;
        }

        try {
            if (json.has("statusTime")) {
                value = json.getInt("statusTime");
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "getStatusTime() ERROR: " + e.getMessage());
        }

        return value;
    }

    /**
     * A null statusTime removes the key, after which getStatusTime reads 0.
     */
    public void setStatusTime(Integer statusTime) {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("statusTime", statusTime);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setStatusTime() ERROR: " + e.getMessage());
        }
    }

    /**
     * Adds each known device except this one, comparing ids case-insensitively with the "deviceId"
     * setting. Each add goes through addDestDevice, so an id already listed moves to the end
     * instead of repeating, and null device ids are skipped.
     */
    public void addOtherDevices(Context appContext) {
        DeviceManager deviceManager = DeviceManager.getInstance(appContext);
        List<Device> devices = deviceManager.getDevices();
        String currentDeviceId = SettingsStoreFactory.create(appContext).getValue("deviceId");

        for (Device device : devices) {
            if (!currentDeviceId.equalsIgnoreCase(device.getDeviceId())) {
                addDestDevice(device.getDeviceId());
            }
        }
    }

    /**
     * Walks the devices the same way as addOtherDevices, but also requires isAdminOrParent() for a
     * device to be added, so it adds a subset of what addOtherDevices would add.
     */
    public void addOnlineDevices(Context appContext) {
        DeviceManager deviceManager = DeviceManager.getInstance(appContext);
        List<Device> devices = deviceManager.getDevices();
        String currentDeviceId = SettingsStoreFactory.create(appContext).getValue("deviceId");

        for (Device device : devices) {
            if (!currentDeviceId.equalsIgnoreCase(device.getDeviceId()) && device.isAdminOrParent()) {
                addDestDevice(device.getDeviceId());
            }
        }
    }

    /**
     * addDestDevice
     *
     * @param deviceId String
     */
    public void addDestDevice(String deviceId) {
        if (deviceId == null) {
            return;
        }

        // Removing first keeps the list free of repeats. With devices ["A","b"], adding "B" first
        // drops "b" to leave ["A"], then appends to give ["A","B"]. The id therefore keeps the
        // letter case of its latest add and moves to the end.
        removeDestDevice(deviceId);

        // Re-reads the object after removeDestDevice, which may have replaced the "devices" array
        // with a new one.
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            // Starts empty when there is no "devices" key yet. getJSONArray throws if the key
            // holds something other than an array, and the id is then not added.
            JSONArray array = new JSONArray();

            if (json.has("devices")) {
                array = json.getJSONArray("devices");
            }

            array.put(deviceId);

            json.put("devices", array);

            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "addDestDevice() ERROR: " + e.getMessage());
        }
    }

    /**
     * removeDestDevice
     *
     * @param deviceId String
     */
    private void removeDestDevice(String deviceId) {
        if (deviceId == null) {
            return;
        }

        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            JSONArray array = new JSONArray();

            if (json.has("devices")) {
                array = json.getJSONArray("devices");
            }

            // With no list or an empty list there is nothing to remove, and returning here also
            // avoids creating and storing an object when none existed.
            if (array.length() == 0) {
                return;
            }

            // Builds a filtered copy instead of removing in place. Each entry equal to the id,
            // ignoring case, is left out, so ["A","a","B"] minus "A" becomes ["B"].
            JSONArray newArray = new JSONArray();
            int total = array.length();

            for (int i = 0; i < total; i++) {
                String devId = array.getString(i);
                if (!devId.equalsIgnoreCase(deviceId)) {
                    newArray.put(devId);
                }
            }

            json.put("devices", newArray);

            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "removeDestDevice(" + deviceId + ") ERROR: " + e.getMessage());
        }
    }

    public String getUrl() {
        JSONObject json = super.getJson();
        String url = null;

        if (json == null) {
            return null;
        }

        try {
            if (json.has("url")) {
                url = json.getString("url");
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "getURL() ERROR: " + e.getMessage());
        }

        return url;
    }

    /**
     * Defaults to "normal" when absent; saveNotification turns a value of "panic", in any letter
     * case, into the event kind "panic".
     */
    public String getSeverity() {
        JSONObject json = super.getJson();
        String severity = "normal";

        if (json == null) {
            return severity;
        }

        try {
            if (json.has("severity")) {
                severity = json.getString("severity");
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "getSeverity() ERROR: " + e.getMessage());
        }

        return severity;
    }

    public void setSeverity(String severity) {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("severity", severity);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setSeverity() ERROR: " + e.getMessage());
        }


    }

    /**
     * Defaults to "device-messenger"; saveNotification uses this as the event kind when the event
     * type is empty.
     */
    public String getPlace() {
        JSONObject json = super.getJson();
        String place = "device-messenger";

        if (json == null) {
            return place;
        }

        try {
            if (json.has("place")) {
                place = json.getString("place");
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "getPlace() ERROR: " + e.getMessage());
        }

        return place;
    }

    public void setPlace(String place) {
        JSONObject json = super.getJson();

        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("place", place);
            super.setJson(json);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setPlace() ERROR: " + e.getMessage());
        }
    }

    /**
     * Treats "foreignIds" as an object and returns its key names, not its values: {"x":1,"y":2}
     * gives x and y in the iterator's order. A missing key or a non-object value gives an empty
     * list.
     */
    public List<String> getForeignIds() {
        List<String> foreignIds = new ArrayList<String>();
        JSONObject json = super.getJson();

        if (json == null) {
            return foreignIds;
        }

        try {
            if (json.has("foreignIds")) {
                JSONObject foreign = json.getJSONObject("foreignIds");

                Iterator<String> it = foreign.keys();

                while (it.hasNext()) {
                    foreignIds.add(it.next());
                }
            }
        } catch (JSONException e) {
            Logger.error(getClass().getName(), "");
        }

        return foreignIds;
    }

    // The names other callers use for the members above.
    public void setLocation(Double lat, Double lon) {
        setReading(lat, lon);
    }

    /**
     * Priority and severity are one stored value, so setPriority("panic") makes saveNotification
     * file the event as panic.
     */
    public void setPriority(String priority) {
        setSeverity(priority);
    }

    public String getPermission() {
        return getStatusPermission();
    }

    /** The system notification shown for this event is keyed by its creation time. */
    public int getNotificationId() {
        return getCTime();
    }

    /**
     * Returns the same object that getJson does, not a copy, so edits to it change this
     * notification.
     */
    public JSONObject getData() {
        return getJson();
    }

    // The sync status ("n": to send, "a": active, "i": inactive) under its callers' other names.
    public void setUrl(String status) {
        setStatus(status);
    }

    public void setSyncStatus(String status) {
        setStatus(status);
    }

    /** Where the event shows, e.g. "device-timeline". */
    public void setChannel(String place) {
        setPlace(place);
    }
}
