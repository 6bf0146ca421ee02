package com.brarinix.fenrinia.api.background;

import android.content.Context;

import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.util.Logger;

/**
 * The syncs that run beside the device communications on each tick: the family's alerts.
 */
public final class BackgroundServiceFactory {

    private final Context context;

    private BackgroundServiceFactory(Context context) {
        this.context = context;
    }

    public static BackgroundServiceFactory create(Context context) {
        return new BackgroundServiceFactory(context);
    }

    public void startServices() {
        try {
            SyncFactory.getDeviceSync(context).runSync();
        } catch (Exception e) {
            Logger.error(getClass().getName(), "startServices(): " + e.getMessage());
        }
    }
}
