package com.brarinix.fenrinia.api.sync;

import android.content.Context;

import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;

/**
 * The start-up syncs ZmApplication runs once on their own threads; each blocks until its reply
 * is handled. Device: the account and devices (a device that nobody signed up registers nothing); DeviceCfg and AppSyncBuffer/Cfg: this device's
 * data; Zone: the alerts; Event and AppSyncSend: the notifications (AppSyncSend
 * also this device's readings); AppSyncGet: the device
 * communications; AppSyncToken signs in and keeps the session token as "appSyncToken".
 */
public final class SyncEngine {

    private final Context context;

    public SyncEngine(Context context) {
        this.context = context;
    }

    private static <T extends SyncTask> T blocking(T sync) {
        sync.disable();
        return sync;
    }

    public void startSyncDevice() throws InterruptedException {
        blocking(new DeviceSync(context)).fetchDevices();
    }

    public void startSyncDeviceCfg() throws InterruptedException {
        blocking(new DeviceSync(context)).postCurrentDevice(true);
    }

    public void startSyncZone() throws InterruptedException {
        blocking(new AlertsSync(context)).runSync();
    }

    public void startSyncEvent() throws InterruptedException {
        blocking(new NotificationSync(context)).runSync();
    }

    public void startAppSyncToken() throws InterruptedException {
        blocking(new DeviceSync(context)).fetchDevices();
        String token = SettingsStoreFactory.create(context).getValue("httpToken");
        if (token != null) {
            SettingsStoreFactory.create(context).setValue("appSyncToken", token);
        }
    }

    public void startAppSyncBuffer() throws InterruptedException {
        startSyncDeviceCfg();
    }

    public void startAppSyncCfg() throws InterruptedException {
        startSyncDeviceCfg();
    }

    public void startAppSyncGet() throws InterruptedException {
        blocking(new DeviceCommSync(context)).runSync();
    }

    public void startAppSyncSend() throws InterruptedException {
        startSyncEvent();
        new ReadingsSync(context).runSync();
    }
}
