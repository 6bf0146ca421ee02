package com.brarinix.fenrinia.api.sync;

import android.content.Context;

/**
 * Refreshes the family (account and devices, and each device's newest reading) while the app is
 * in front. It blocks until the replies are stored; message 1 then tells the screens that the sync
 * finished.
 */
public final class ActiveAppSynchronizer {

    private final Context context;

    public ActiveAppSynchronizer(Context context) {
        this.context = context;
    }

    public void triggerSync() {
        DeviceSync devices = new DeviceSync(context);
        devices.disable();
        new ReadingsSync(context).fetchNewest();
        devices.fetchDevices();
    }
}
