package com.brarinix.fenrinia.api.locator;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.List;

/**
 * The family's devices: the device Store, with the names its callers use for the current device.
 */
public final class DeviceManager extends StoreImpl {

	private DeviceManager(Context context) {
		super(context);
	}

	public static DeviceManager getInstance(Context context) {
		return new DeviceManager(context);
	}

	public static DeviceManager create(Context context) {
		return getInstance(context);
	}

	public static DeviceManager get(Context context) {
		return getInstance(context);
	}

	public static Store getStore(Context context) {
		return new StoreImpl(context);
	}

	public List<Device> getDevices() {
		return getAll();
	}

	public List<Device> getAllDevices() {
		return getAll();
	}

	/** The profile of this device's user. */
	public Device getProfile() {
		return getDevice();
	}

	/** Fetches the family's notifications from the server. */
	public void syncNotifications() {
		try {
			SyncFactory.getAppSync(context).runSync();
		} catch (Exception e) {
			Logger.error(getClass().getName(), "syncNotifications(): " + e.getMessage());
		}
	}
}
