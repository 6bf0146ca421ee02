package com.brarinix.fenrinia.api.agenda;

import org.json.JSONObject;

/**
 * Base holding an alert's columns and its JSON payload. The payload is kept by
 * reference, so AlertConfig edits it in place and then stores it back.
 */
public class AlertRecord extends RecordBase {	
    private long rowId = 0L;

    private String label = null;
    private String tag = null;
	private String note = null;    
    
	private int startPos;
	private int endPos;
	private JSONObject payload;
	
	public long getRowId() {
		return rowId;
	}
	
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getTag() {
		return tag;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public String getNote() {
		return note;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public JSONObject getPayload() {
		return payload;
	}
	
	public void setPayload(JSONObject payload) {
		this.payload = payload;
	}
	
	public int getStartPos() {
		return startPos;
	}
	
	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}
	
	public int getEndPos() {
		return endPos;
	}
	
	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}	

	// The alert config's names for the same fields: alertId, status, type, syncTime, isTriggered
	// and jsonData.
	public String getAlertId() {
		return label;
	}

	public void setAlertId(String alertId) {
		label = alertId;
	}

	public String getStatus() {
		return tag;
	}

	public void setStatus(String status) {
		tag = status;
	}

	public String getType() {
		return note;
	}

	public void setType(String type) {
		note = type;
	}

	public int getSyncTime() {
		return startPos;
	}

	public int getIsTriggered() {
		return endPos;
	}

	public JSONObject getJsonData() {
		return payload;
	}
}
