package com.brarinix.fenrinia.api.locator;

import android.graphics.Bitmap;

import com.brarinix.fenrinia.api.agenda.Device;

import java.util.List;

import org.json.JSONObject;

/**
 * Holds the list of devices.
 *
 */
public interface Store {

	/**
	 * Gets the device stored under this installation's device id
	 * 
	 * @return the current device
	 */
	Device getDevice();

	/**
	 * Save a device to the list
	 * 
	 * @param device the device to save
	 */
	void save(Device device);

	/**
	 * Sends the text as the device's new status.
	 */
	void saveWithText(Device device, String text);
	
	void saveJson(String key, JSONObject json);

	Device getByKey(String key);

	/**
	 * Get all the devices
	 */
	List<Device> getAll();

	void delete(Device device);

	/**
	 * Notifies the device store of changes without saving anything.
	 */
	void flush();

	/**
	 * Returns the devices whose status marks them unread.
	 */
	List<Device> getUnread();

	JSONObject getJson();
	
	void clearAll();
	
	/**
	 * Fetches the account devices again
	 */
	void clearCache();

	void update(Device device);
	
	void saveWithImage(Device device, Bitmap bitmap);
	
	/**
	 * Posts the current device through the account sync.
	 */
	void postC2dmId();
	

	// The names other callers use for getDevice, getByKey and saveWithText.
	default Device getCurrentDevice() {
		return getDevice();
	}

	default Device getOwnDevice() {
		return getDevice();
	}

	default Device getSelfDevice() {
		return getDevice();
	}

	default Device getLoggedInDevice() {
		return getDevice();
	}

	default Device getAccountDevice() {
		return getDevice();
	}

	default Device getDevice(String key) {
		return getByKey(key);
	}

	/** Sends the answer ("a": accepted) to the device's invitation as its new status. */
	default void answerInvitation(Device device, String decision) {
		saveWithText(device, decision);
	}

	default void declineInvitation(Device device) {
		saveWithText(device, "d");
	}
}
