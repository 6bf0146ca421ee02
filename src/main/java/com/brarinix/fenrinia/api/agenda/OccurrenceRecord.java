/*
 * Carries one alert occurrence's columns and its JSON data; AlertOccurrenceDao copies these fields
 * to and from table columns.
 */
package com.brarinix.fenrinia.api.agenda;

import org.json.JSONObject;

/**
 * Base class for an occurrence of an alert. This is a POJO class, meaning
 * that it only carries data.
 * 
 */
public class OccurrenceRecord extends RecordBase {
	/**
	 * 0 means no stored row: cursorToOccurrence leaves it 0 for an empty cursor, and
	 * saveOccurrence only adopts a found row's id when it is positive.
	 */
	private long rowId = 0L;    
    
    private String alertId = null;
    private String deviceId = null;
    private String foreignId = null;
    
    private JSONObject jsonData;
    private int timestamp;
	/**
	 * saveOccurrence replaces a value of 0 or less with the current Unix time in seconds before
	 * saving.
	 */
	private int syncTime;
	
	public long getRowId() {
		return rowId;
	}
	
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	
	public String getAlertId() {
		return alertId;
	}
	
	public void setAlertId(String alertId) {
		this.alertId = alertId;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public String getForeignId() {
		return foreignId;
	}
	
	public void setForeignId(String foreignId) {
		this.foreignId = foreignId;
	}
	
	public JSONObject getJsonData() {
		return jsonData;
	}
	
	public void setJsonData(JSONObject jsonData) {
		this.jsonData = jsonData;
	}
	
	public int getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	
	public int getSyncTime() {
		return syncTime;
	}
	
	public void setSyncTime(int syncTime) {
		this.syncTime = syncTime;
	}
}
