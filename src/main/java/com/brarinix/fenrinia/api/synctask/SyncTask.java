package com.brarinix.fenrinia.api.synctask;

import android.content.Context;
import android.util.Log;

import com.brarinix.fenrinia.api.sync.EventSync;
import com.brarinix.fenrinia.api.sync.SyncFactory;

/**
 * Runs one network sync, disabling the sync object before it runs.
 */
public final class SyncTask implements SyncAction {
    private Context context;

    public SyncTask(Context applicationContext) {
        this.context = applicationContext;
    }

    @Override
    public final void execute() {
        try {
            EventSync eventSync = SyncFactory.getNetworkSync(this.context);
            eventSync.disable();
            eventSync.runSync();
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error: " + e.getMessage());
        }
    }
}
