package com.brarinix.fenrinia.api.locator;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.Device;

import java.util.List;

/**
 * The family's devices: hands out the device Store and answers for the current device.
 */
public final class DeviceManager {

	private final Store store;

	private DeviceManager(Context context) {
		store = getStore(context);
	}

	public static DeviceManager getInstance(Context context) {
		return new DeviceManager(context);
	}

	public static Store getStore(Context context) {
		return new StoreImpl(context);
	}

	/** The device stored under the "deviceId" setting. */
	public Device getDevice() {
		return store.getDevice();
	}

	public Device getDevice(String deviceId) {
		return store.getByKey(deviceId);
	}

	public List<Device> getDevices() {
		return store.getAll();
	}

	/** The profile of this device's user. */
	public Device getProfile() {
		return getDevice();
	}
}
