package com.brarinix.fenrinia.api.agenda;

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
}
