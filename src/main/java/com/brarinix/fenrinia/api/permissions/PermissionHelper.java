package com.brarinix.fenrinia.api.permissions;

import android.Manifest;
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

	/** The answer comes back to the activity's onRequestPermissionsResult with request code 5001. */
	public static void requestPermissions(Activity activity, String[] permissions) {
		ActivityCompat.requestPermissions(activity, permissions, 5001);
	}

	public static void requestContactsPermissions(Activity activity) {
		requestPermissions(activity, new String[] { Manifest.permission.READ_CONTACTS });
	}

	public static void requestContactsPermission(Activity activity) {
		requestContactsPermissions(activity);
	}

	public static void requestReadContactsPermission(Activity activity) {
		requestContactsPermissions(activity);
	}
}
