/*
 * Holds the columns of one reading row (id, status, device id, timestamp, creation time) together
 * with the JSON payload that Reading edits. The fields are plain and have no checks; an id of 0
 * marks a reading not yet saved.
 */
package com.brarinix.fenrinia.api.agenda;

import org.json.JSONObject;

public class ReadingBase extends RecordBase {

	private long id = 0;
	private String status = null;
	private String deviceId = null;
	private int timestamp = 0;
	private int cTime = 0;
	private int visibility = 1;
	/**
	 * Null until setData is first called; each Reading setter assigns a new object here when it
	 * finds null.
	 */
	private JSONObject data;


	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public int getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	public int getCTime() {
		return cTime;
	}
	public void setCTime(int cTime) {
		this.cTime = cTime;
	}
	public JSONObject getData() {
		return data;
	}
	public void setData(JSONObject data) {
		this.data = data;
	}
}
