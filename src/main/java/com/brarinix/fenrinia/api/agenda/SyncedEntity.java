/*
 * Holds the fields shared by synced records: row id (0 until saved), deviceId, status, sync time
 * and a JSON data object that subclasses such as Device use for their attributes.
 */
package com.brarinix.fenrinia.api.agenda;

import org.json.JSONObject;

public class SyncedEntity extends RecordBase {
	private long id = 0;
	private String deviceId = null;
	private String status = null;
	/**
	 * Null until setData is called. getData returns this same object, so changes made to it go
	 * straight into the entity.
	 */
	private JSONObject data;
	private int syncTime;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public JSONObject getData() {
		return data;
	}
	public void setData(JSONObject data) {
		this.data = data;
	}
	public int getSyncTime() {
		return syncTime;
	}
	public void setSyncTime(int syncTime) {
		this.syncTime = syncTime;
	}
}
