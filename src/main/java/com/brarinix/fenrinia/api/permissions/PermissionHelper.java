package com.brarinix.fenrinia.api.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

/**
 * Runtime permission checks.
 */
public final class PermissionHelper {

	private PermissionHelper() {
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks the user for the permissions; the answer goes to the activity's onRequestPermissionsResult.
	 */
	public static void requestPermissions(Activity activity, String[] permissions) {
		ActivityCompat.requestPermissions(activity, permissions, 0);
	}
}
