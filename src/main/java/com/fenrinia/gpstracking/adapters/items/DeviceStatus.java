/*
 * Holds one device snapshot for display: position, battery, signal, speed, visibility, wifi and
 * detected activity. It can be filled from a Reading, with the device either resolved through that
 * reading or passed in. It can also be filled from a JSON reading whose keys are copied one by
 * one. Fields that no source supplies keep their defaults: battery and signal -1, speed 0,
 * visibility 1, and null for the boxed and string fields.
 */
package com.fenrinia.gpstracking.adapters.items;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.util.Logger;

import org.json.JSONObject;

public final class DeviceStatus {

	private Integer timestamp;
	private Double longitude;
	private Double latitude;

	private Device device;

	private String batteryState;
	/**
	 * These -1 defaults remain whenever no reading or JSON key sets the value.
	 */
	private float battery = -1;
	private float signal = -1;
	private float speed = 0;
	private int visibility = 1;

	private String wifiSsid;

	private String activityType;
	private int activityConfidence;

	/**
	 * A null reading leaves every field at its default, device included. Otherwise the device
	 * comes from reading.getDeviceRecord, and the reading's location is dereferenced, so it must
	 * be non-null.
	 */
	public DeviceStatus(Reading reading, Context context) {

		if (reading == null) return;

		timestamp = reading.getTimestamp();
		device = reading.getDeviceRecord(context);
		longitude = reading.getLocation().getLongitude();
		latitude = reading.getLocation().getLatitude();
		visibility = reading.getVisibility();

		battery = reading.getBatteryLevel();
		batteryState = reading.getBatteryState();
		signal = reading.getSignalLevel();

		activityType = reading.getDetectedActType();
		activityConfidence = reading.getDetectedActConfidence();

		wifiSsid = reading.getWifiSsid();
		speed = reading.getLocation().getSpeed();
	}

	/**
	 * The device is assigned before the null check, so even without a reading the status carries
	 * its device. This variant copies the same reading fields as the Context one but never looks
	 * the device up.
	 */
	public DeviceStatus(Reading reading, Device device) {

		this.device = device;

		if (reading == null) return;

		timestamp = reading.getTimestamp();
		longitude = reading.getLocation().getLongitude();
		latitude = reading.getLocation().getLatitude();
		battery = reading.getBatteryLevel();
		batteryState = reading.getBatteryState();
		visibility = reading.getVisibility();
		signal = reading.getSignalLevel();

		activityType = reading.getDetectedActType();
		activityConfidence = reading.getDetectedActConfidence();
		wifiSsid = reading.getWifiSsid();

		speed = reading.getLocation().getSpeed();
	}

	/**
	 * A null json leaves everything at its defaults, with a null device.
	 */
	public DeviceStatus(JSONObject json, Context context) {
		if (json == null) return;

		loadFromJson(context, json);
	}

	/**
	 * Each key sits in its own try, so one wrong-typed value is logged and skipped without losing
	 * the others. Absent keys leave the current values alone, so calling this again overlays new
	 * data on an existing status. The JSON names hSpeed and wifiSSID feed speed and wifiSsid.
	 */
	public final void loadFromJson(Context context, JSONObject json) {

		if (json == null) return;

		try {
			if (json.has("lat")) latitude = json.getDouble("lat");
		} catch (Exception e) {
			Logger.logError(getClass().getName(), e.getMessage());
		}

		try {
			if (json.has("lon")) longitude = json.getDouble("lon");
		} catch (Exception e) {
			Logger.logError(getClass().getName(), e.getMessage());
		}
		try {
			if (json.has("signal")) signal = (float) json.getDouble("signal");
		} catch (Exception e) {
			Logger.logError(getClass().getName(), e.getMessage());
		}
		try {
			if (json.has("battery")) battery = (float) json.getDouble("battery");
		} catch (Exception e) {
			Logger.logError(getClass().getName(), e.getMessage());
		}
		try {
			if (json.has("timestamp")) timestamp = json.getInt("timestamp");
		} catch (Exception e) {
			Logger.logError(getClass().getName(), e.getMessage());
		}
		try {
			if (json.has("batteryState")) batteryState = json.getString("batteryState");
		} catch (Exception e) {
			Logger.logError(getClass().getName(), e.getMessage());
		}
		try {
			if (json.has("visibility")) visibility = json.getInt("visibility");
		} catch (Exception e) {
			Logger.logError(getClass().getName(), e.getMessage());
		}
		try {
			if (json.has("hSpeed")) speed = (float) json.getDouble("hSpeed");
		} catch (Exception e) {
			Logger.logError(getClass().getName(), e.getMessage());
		}
		try {
			if (json.has("wifiSSID")) wifiSsid = json.getString("wifiSSID");
		} catch (Exception e) {
			Logger.logError(getClass().getName(), e.getMessage());
		}
		try {
			if (json.has("detectedActType")) activityType = json.getString("detectedActType");
		} catch (Exception e) {
			Logger.logError(getClass().getName(), e.getMessage());
		}
		try {
			if (json.has("detectedActConfidence")) activityConfidence = json.getInt("detectedActConfidence");
		} catch (Exception e) {
			Logger.logError(getClass().getName(), e.getMessage());
			Logger.logException(e);
		}		
		try {
			// The id is read as a string and looked up through DeviceManager.
			if (json.has("deviceId")) {
				String deviceId = json.getString("deviceId");
				if (deviceId != null) {
					Device found = DeviceManager.getInstance(context).getDevice(deviceId);
					// keep the current device when the id is unknown
					if (found != null) {
						device = found;
					}
				}
			}
		} catch (Exception e) {
			Logger.logError(getClass().getName(), e.getMessage());
			Logger.logException(e);
		}
	}

	public final void setTimestamp(Integer timestamp) {

		this.timestamp = timestamp;
	}

	public final Integer getTimestamp() {

		return timestamp;
	}

	public final void setDevice(Device device) {

		this.device = device;
	}

	public final Device getDevice() {

		return device;
	}

	public final Double getLongitude() {

		return longitude;
	}

	public final Double getLatitude() {

		return latitude;
	}

	public final String getBatteryState() {

		return batteryState;
	}

	public final float getBattery() {

		return battery;
	}

	public final float getSignal() {

		return signal;
	}

	public final String getActivityType() {

		return activityType;
	}

	public final int getActivityConfidence() {

		return activityConfidence;
	}

	public final String getWifiSsid() {

		return wifiSsid;
	}

	public final float getSpeed() {

		return speed;
	}
}
