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
}
