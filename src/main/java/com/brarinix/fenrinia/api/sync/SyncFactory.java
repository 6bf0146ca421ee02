package com.brarinix.fenrinia.api.sync;

import android.content.Context;

import com.brarinix.fenrinia.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.fenrinia.api.util.PackageGuard;

/**
 * Builds the syncs with the server for the calling app's package.
 */
public final class SyncFactory {

    private SyncFactory() {
    }

    public static DeviceSync getAccountSync(Context context) throws ZmFactoryAccessDeniedException {
        PackageGuard.requireNonEmpty(context.getPackageName());
        return new DeviceSync(context);
    }

    public static NotificationSync getAppSync(Context context) throws ZmFactoryAccessDeniedException {
        PackageGuard.requireNonEmpty(context.getPackageName());
        return new NotificationSync(context);
    }

    public static AlertsSync getDeviceSync(Context context) throws ZmFactoryAccessDeniedException {
        PackageGuard.requireNonEmpty(context.getPackageName());
        return new AlertsSync(context);
    }

    public static EventSync getNetworkSync(Context context) throws ZmFactoryAccessDeniedException {
        PackageGuard.requireNonEmpty(context.getPackageName());
        return new EventSync(context);
    }

    /** The same event reports as getNetworkSync, for EventReporter. */
    public static EventSync createMediaSync(Context context) {
        return new EventSync(context);
    }

    /** The periodic status sync: the device communications. */
    public static DeviceCommSync getStatusSync(Context context) throws ZmFactoryAccessDeniedException {
        PackageGuard.requireNonEmpty(context.getPackageName());
        return new DeviceCommSync(context);
    }
}
