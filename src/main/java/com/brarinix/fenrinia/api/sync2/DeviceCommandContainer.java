package com.brarinix.fenrinia.api.sync2;

import android.content.Context;

import java.util.List;

/**
 * Commands other devices send to this one ("command" rows). Nothing on this device queues a
 * command, so it only receives.
 */
public final class DeviceCommandContainer extends NotificationContainer {

    public DeviceCommandContainer(Context context) {
        super(context, "command");
    }

    @Override
    public List<SyncEntity> getEntitiesToSend() {
        return null;
    }
}
