package com.brarinix.fenrinia.api.sync;

import android.content.Context;
import android.graphics.Bitmap;

import com.brarinix.fenrinia.api.agenda.Device;

/**
 * The account sync: the family's devices, their status and avatars.
 * The exchange with the server is written with the server stand-in (part B); until then each
 * request fails with UnsupportedOperationException, which the callers log.
 */
public final class DeviceSync extends SyncTask {

	DeviceSync(Context context) {
		super(context);
	}

	public void deleteDevice(Device device) {
		throw new UnsupportedOperationException("DeviceSync.deleteDevice");
	}

	public void changeDeviceStatus(Device device, String status) {
		throw new UnsupportedOperationException("DeviceSync.changeDeviceStatus");
	}

	public void fetchDevices() {
		throw new UnsupportedOperationException("DeviceSync.fetchDevices");
	}

	public void postDevice(Device device) {
		throw new UnsupportedOperationException("DeviceSync.postDevice");
	}

	public void uploadAvatar(Device device, Bitmap avatar) {
		throw new UnsupportedOperationException("DeviceSync.uploadAvatar");
	}

	public void postCurrentDevice(boolean withPushId) {
		throw new UnsupportedOperationException("DeviceSync.postCurrentDevice");
	}
}
