package com.brarinix.fenrinia.api.sync;

import android.content.Context;

import com.brarinix.fenrinia.api.util.Logger;

/**
 * The periodic app sync while the app is in front: the device communications and the
 * notifications, and after a service start also this device's data and the alerts, as at
 * start-up. Each step blocks until its reply is handled.
 */
public final class SyncManager {

    private final SyncEngine engine;

    public SyncManager(Context context) {
        this.engine = new SyncEngine(context);
    }

    /** AppSyncTask calls it before each sync; this client keeps no schema flag to clear. */
    public static void clearSchemaFlag() {
    }

    public void sync(boolean serviceStarted) {
        try {
            if (serviceStarted) {
                engine.startSyncDeviceCfg();
                engine.startSyncZone();
            }
            engine.startAppSyncGet();
            engine.startAppSyncSend();
        } catch (InterruptedException e) {
            Logger.error(getClass().getName(), "sync() interrupted");
            Thread.currentThread().interrupt();
        }
    }
}
