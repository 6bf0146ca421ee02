package com.brarinix.fenrinia.api.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Runtime permission checks.
 */
public final class PermissionHelper {

	private PermissionHelper() {
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
