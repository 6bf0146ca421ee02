package com.brarinix.fenrinia.api.sync;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.ReadingStore;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.locator.DeviceManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The location readings and the server: runSync sends this device's unsent readings ("n", queued
 * as "q" on the way, "s" once the server has them); fetch brings the family's readings of a time
 * span down, fetchNewest the newest of each device. Each step blocks until its reply is handled.
 */
public final class ReadingsSync extends SyncTask {

    private final ReadingStore store;
    private boolean failed;

    public ReadingsSync(Context context) {
        super(context);
        disable();
        store = StoreFactory.getReadingStore(context);
    }

    @Override
    public void runSync() {
        runInTurn();
    }

    @Override
    protected void sync() {
        JSONArray items = new JSONArray();
        for (Reading reading : store.getUnsentReadings("100")) {
            reading.setStatus("q");
            store.saveReading(reading);
            items.put(item(reading));
        }
        if (items.length() == 0) {
            return;
        }
        post("readings", new DataHandler(0, 0) {
            @Override
            void onData(JSONObject data) {
                for (int i = 0; i < items.length(); i++) {
                    Reading reading = store.getReadingById(items.optJSONObject(i).optLong("rowId"));
                    reading.setStatus("s");
                    store.saveReading(reading);
                }
            }

            @Override
            public void onFailure() {
                store.resetQueuedReadings();
            }
        }, "POST", "data", items.toString());
    }

    /** Stores the device's fetched reading as sent ("s"), unless this phone has it already. */
    private void saveFetched(String deviceId, JSONObject item) throws Exception {
        int timestamp = item.getInt("timestamp");
        if (store.getReadingByDeviceAndTimestamp(deviceId, timestamp).getId() == 0) {
            Reading reading = new Reading();
            reading.setDeviceId(deviceId);
            reading.setTimestamp(timestamp);
            reading.setStatus("s");
            reading.setData(item.getJSONObject("data"));
            reading.setVisibility(1);
            store.saveReading(reading);
        }
    }

    /** Stores the newest reading of each family device, as the server keeps it. */
    public void fetchNewest() {
        post("readings", new DataHandler(0, 0) {
            @Override
            void onData(JSONObject data) throws Exception {
                JSONArray items = data.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    saveFetched(items.getJSONObject(i).getString("deviceId"), items.getJSONObject(i));
                }
            }
        }, "GET");
    }

    private static JSONObject item(Reading reading) {
        JSONObject item = new JSONObject();
        try {
            item.put("rowId", reading.getId());
            item.put("timestamp", reading.getTimestamp());
            item.put("data", reading.getData());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return item;
    }

    /**
     * Stores each family device's readings between the times (Unix seconds) that this phone lacks,
     * as sent ("s"). A request that failed broadcasts 6. Otherwise a day asked for on its own (a
     * day picked in the history) broadcasts 87, "the day is in", and then 5, "new readings"; the
     * current day's update that a history screen asks for when it opens (resumed) broadcasts 5
     * only. The screens wait for these: MapSliderFragment's day sync and MapSliderOptimized take 87
     * (and clear their 5), MapSliderFragment's opening update takes 5.
     */
    public void fetch(int from, int to, boolean resumed) {
        failed = false;
        for (final Device device : DeviceManager.getStore(context).getAll()) {
            post("readings", new DataHandler(0, 0) {
                @Override
                void onData(JSONObject data) throws Exception {
                    JSONArray items = data.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        saveFetched(device.getDeviceId(), items.getJSONObject(i));
                    }
                }

                @Override
                public void onFailure() {
                    failed = true;
                }
            }, "GET", "targetDeviceId", device.getDeviceId(), "from", String.valueOf(from), "to", String.valueOf(to));
        }
        if (failed) {
            MessageRelay.broadcast(6);
            return;
        }
        if (!resumed) {
            MessageRelay.broadcast(87);
        }
        MessageRelay.broadcast(5);
    }
}
