package com.brarinix.fenrinia.api.lifecycle;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.AccountProperties;
import com.brarinix.fenrinia.api.r.ResponseHandler;
import com.brarinix.fenrinia.api.sync.SyncTask;
import com.brarinix.fenrinia.api.util.Logger;

import org.json.JSONObject;

/**
 * Reports a purchase to the server: applyUpdate takes the activation's properties and stop()
 * posts them, blocking, as an "activation" event report (the server keeps it in the family's log).
 */
public final class LifecycleHandler extends SyncTask {

    private AccountProperties update;

    LifecycleHandler(Context context) {
        super(context);
    }

    public void applyUpdate(AccountProperties update) {
        this.update = update;
    }

    public void stop() {
        disable();
        runSync();
    }

    @Override
    public void runSync() {
        if (update == null) {
            return;
        }
        try {
            JSONObject report = new JSONObject(update.getJsonData() == null ? "{}" : update.getJsonData().toString());
            report.put("eventType", "activation");
            post("events", new ResponseHandler() {
                @Override
                public void onSuccess() {
                    update = null;
                }
            }, "POST", "data", report.toString());
        } catch (Exception e) {
            Logger.error(getClass().getName(), "runSync(): " + e.getMessage());
        }
    }
}
