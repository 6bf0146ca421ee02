package com.fenrinia.gpstracking;

import java.util.HashMap;
import java.util.Map;

/**
 * The check-ins in progress: each requested device id maps to whether its new position has come
 * in, and the device whose check-in the screens follow. (startCheckin and the polling itself come
 * with the screens that start a check-in.)
 */
public final class CheckinPoller {

    public static final Map<String, Boolean> pendingDevices = new HashMap<>();

    public static String selectedDeviceId;

    private CheckinPoller() {
    }
}
