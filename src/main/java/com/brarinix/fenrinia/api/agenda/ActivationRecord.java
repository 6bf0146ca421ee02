package com.brarinix.fenrinia.api.agenda;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the account records whose values live in one JSON object.
 */
public class ActivationRecord extends RecordBase {
	private static final long serialVersionUID = 1L;

	private JSONObject jsonData = null;

	public JSONObject getJsonData() {
		return jsonData;
	}

	public void setJsonData(JSONObject jsonData) {
		this.jsonData = jsonData;
	}

	// The activation's times and references travel in its JSON data.
	public void setCreatedTime(int time) {
		putValue("cTime", time);
	}

	public void setUpdatedTime(int time) {
		putValue("mTime", time);
	}

	public void setTimestamp(int time) {
		putValue("timestamp", time);
	}

	public void setForeignId(String foreignId) {
		putValue("foreignId", foreignId);
	}

	public void setOrderReference(String reference) {
		putValue("orderReference", reference);
	}

	private void putValue(String key, Object value) {
		try {
			if (jsonData == null) jsonData = new JSONObject();
			jsonData.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
