/*
 * Implements Store on top of two collaborators: a DeviceStore from StoreFactory for local reads
 * and writes, and the account DeviceSync from SyncFactory for calls that go to the server. The
 * read methods open the device database and query it by key, by status or in full, and getDevice
 * looks up the key held in the settings under "deviceId". save writes the device locally through
 * saveJsonAt, stamped with the current time, and then asks the account sync to post it later. Each
 * sync call sits in a try block that logs what it catches.
 */
package com.brarinix.fenrinia.api.locator;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.DeviceStore;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.DeviceSync;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Store implementation.
 * 
 * @hide
 *
 */
class StoreImpl implements Store {

	/**
	 * The only state; every store and sync lookup is made from this context on each call, and
	 * nothing is cached here.
	 */
	final Context context;

	StoreImpl(Context context) {
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#getAll()
	 */
	@Override
	public List<Device> getAll() {
		DeviceStore DAO = getDeviceStore();
		// Opened on every call before querying, as getByKey and getUnread also do.
		DAO.openDatabase();
		return DAO.getDevices();
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#getJson()
	 */
	@Override
	public JSONObject getJson() {
		// Keys of the result are device keys and values are their stored JSON; a device that
		// cannot be added is logged and left out, and a repeated key keeps the later device.
		return toJson(getAll());
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#getByKey(java.lang.String)
	 */
	@Override
	public Device getByKey(String key) {
		DeviceStore deviceStore = getDeviceStore();
		deviceStore.openDatabase();
		return deviceStore.findDevice(key);
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#getDevice()
	 */
	@Override
	public Device getDevice() {
		// The settings value under "deviceId" names this installation's device; getByKey then
		// returns whatever findDevice gives for that key.
		return getByKey(SettingsStoreFactory.create(context).getValue("deviceId"));
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#delete(com.brarinix.fenrinia.api.agenda.Device)
	 */
	@Override
	public void delete(Device device) {
		try {
			SyncFactory.getAccountSync(context).deleteDevice(device);
		} catch (ZmFactoryAccessDeniedException e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#saveWithText(com.brarinix.fenrinia.api.agenda.Device, java.lang.String)
	 */
	@Override
	public void saveWithText(Device device, String text) {
		try {
			SyncFactory.getAccountSync(context).changeDeviceStatus(device, text);
		} catch (ZmFactoryAccessDeniedException e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#save(com.brarinix.fenrinia.api.agenda.Device)
	 */
	@Override
	public void save(Device device) {
		if (device != null) {
			// Written locally first, so the row exists before the account sync is asked to post
			// it; the saved device is rebuilt from the key and the value's JSON.
			saveJson(device.getKey(), device.getValue(), false);
			// The account sync posts it before it fetches the family again.
			try {
				SyncFactory.getAccountSync(context).postLater(device.getKey());
			} catch (ZmFactoryAccessDeniedException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#saveJson(java.lang.String, org.json.JSONObject)
	 */
	@Override
	public void saveJson(String key, JSONObject json) {
		saveJson(key, json, false);
	}


	/**
	 * Save a device to the list with the current time.
	 *
	 * @param key  the device key
	 * @param json  the device to save
	 * @param lazy not passed on; the device is saved without notifying
	 */
	private void saveJson(String key, JSONObject json, boolean lazy) {
		// Calendar.getInstance() gives the current moment, which ApiUtils.toUnixSeconds turns into
		// the int sync time.
		saveJsonAt(key, json, ApiUtils
				.toUnixSeconds(Calendar.getInstance()), false);
	}

	/**
	 * Save a device to the list.
	 *
	 * @param key  the device key
	 * @param json the device to save
	 * @param time the time to save
	 * @param lazy notify the store of the change after saving
	 */
	private void saveJsonAt(String key, JSONObject json, int time, boolean lazy) {
		DeviceStore deviceStore = getDeviceStore();

		Device device = new Device();
		device.setKey(key);
		device.setData(json);

		// A status found in the JSON is copied; a JSON without "status" gets "a". If reading it
		// throws JSONException, the error is logged and the status is left as a new Device has it.
		if (json.has("status")) {
			try {
				if (json.getString("status") != null)
					device.setStatus(json.getString("status"));
				else
					device.setStatus("a");
			} catch (JSONException e) {
				Log.e(getClass().getName(), "Error to load device status.");
			}
		} else {
			device.setStatus("a");
		}

		device.setSyncTime(time);

		// The database is opened right before the write; with lazy set, notifyChanged runs after
		// it.
		deviceStore.openDatabase();
		deviceStore.saveDevice(device);

		if (lazy) {
			deviceStore.notifyChanged();
		}
	}

	private DeviceStore getDeviceStore() {
		try {
			DeviceStore DAO = StoreFactory.getDeviceStore(this.context);
			return DAO;
		} catch (Exception e) {
			Log.e(getClass().getName(), "Could not get DAO from factory");
			return null;
		}
	}

	private JSONObject toJson(List<Device> list) {
		JSONObject json = new JSONObject();
		int size = list.size();

		for (int i = 0; i < size; i++) {
			Device device = list.get(i);

			try {
				json.put(device.getKey(), device.getValue());
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error adding element to JSON Array! (" +
						device.getKey() + ") " + e.getMessage());
			}
		}

		return json;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#clearAll()
	 */
	@Override
	public void clearAll() {
		try {
			DeviceSync accountSync = SyncFactory.getAccountSync(context);
			// clearAll, clearCache, update and saveWithImage each disable the account sync before
			// their one action; here that action is a full runSync.
			accountSync.disable();
			accountSync.runSync();
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error: " + e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#clearCache()
	 */
	@Override
	public void clearCache() {
		try {
			DeviceSync accountSync = SyncFactory.getAccountSync(context);
			accountSync.disable();
			accountSync.fetchDevices();
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error: " + e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#update(com.brarinix.fenrinia.api.agenda.Device)
	 */
	@Override
	public void update(Device device) {
		try {
			DeviceSync accountSync = SyncFactory.getAccountSync(context);
			accountSync.disable();
			accountSync.postDevice(device);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error: " + e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#saveWithImage(com.brarinix.fenrinia.api.agenda.Device, android.graphics.Bitmap)
	 */
	@Override
	public void saveWithImage(Device device, Bitmap bitmap) {
		try {
			DeviceSync accountSync = SyncFactory.getAccountSync(context);
			accountSync.disable();
			accountSync.uploadAvatar(device, bitmap);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error: " + e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#postC2dmId()
	 */
	@Override
	public void postC2dmId() {
		try {
			Log.d(getClass().getName(), "postC2DMId() sending c2dm... ");
			SyncFactory.getAccountSync(context).postCurrentDevice(true);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error: " + e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#flush()
	 */
	@Override
	public void flush() {
		DeviceStore deviceStore = getDeviceStore();
		if (deviceStore == null) return;
		deviceStore.notifyChanged();
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.locator.Store#getUnread()
	 */
	@Override
	public List<Device> getUnread() {
		DeviceStore deviceStore = getDeviceStore();
		deviceStore.openDatabase();
		// Unread devices are those stored with status "w".
		return deviceStore.getDevicesByStatus("w");
	}
}
