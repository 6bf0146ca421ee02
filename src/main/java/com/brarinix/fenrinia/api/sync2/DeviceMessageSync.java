package com.brarinix.fenrinia.api.sync2;

import android.content.Context;

import java.util.List;

/** Messages between the family's devices ("msg" rows). */
public final class DeviceMessageSync extends NotificationContainer {

    public DeviceMessageSync(Context context) {
        super(context, "msg");
    }

    @Override
    public List<SyncEntity> getEntitiesToSend() {
        try {
            return store().getNewMessageNotifications();
        } catch (Exception e) {
            return null;
        }
    }
}
