package com.brarinix.fenrinia.api.sync;

import android.content.Context;

import com.brarinix.fenrinia.api.util.Logger;

import org.json.JSONObject;

/**
 * The app's event reports (EventReporter): each one goes to the server as it is made, so a run
 * has nothing left to send.
 */
public final class EventSync extends SyncTask {

    EventSync(Context context) {
        super(context);
    }

    @Override
    public void runSync() {
        Logger.debug(getClass().getName(), "No event reports are queued");
    }

    public void sendEvent(String json) {
        post("events", new DataHandler(0, 0) {
            @Override
            void onData(JSONObject data) {
            }
        }, "POST", "data", json);
    }
}
