/*
 * Keeps named string properties as entries of the record's JSON data, read and written through
 * getJsonData and setJsonData. accountTypeId is an int view over one such entry: it is stored as
 * text and parsed back on read.
 */
package com.brarinix.fenrinia.api.agenda;

import com.brarinix.fenrinia.api.util.Logger;

import org.json.JSONObject;

public final class AccountProperties extends ActivationRecord {
	
	/**
	 * Throws NumberFormatException when accountTypeId is absent, because getProperty then returns
	 * null.
	 */
	public final int getAccountTypeId() {
		final String accountTypeId = getProperty("accountTypeId");
		// A stored "42" parses to 42; any text that is not a whole number also throws
		// NumberFormatException.
		return Integer.parseInt(accountTypeId);
	}
	
	public final void setAccountTypeId(int accountTypeId) {
		// Stored as text, for example 7 becomes "7", so getProperty's getString reads it back
		// unchanged.
		setProperty(("accountTypeId"), String.valueOf(accountTypeId));	
	}

	public final void setProperty(String name, String value) {
		JSONObject properties = getJsonData();
		// With no data yet, a fresh object is built and then attached by the setJsonData call
		// below.
		if(properties == null) {
			properties = new JSONObject();
		}
		
		try {
			properties.put(name, value);
		} catch (Exception e) {
			Logger.error(getClass().getName(), "setProperty() ERROR: " + e.getMessage());
		}
		
		setJsonData(properties);
	}
	
	public final String getProperty(String name) {
		JSONObject properties = getJsonData();
		
		if(properties == null) {
			return null;
		}
		
		String value = null;
		
		try {
			// The has check makes an absent name return null instead of throwing.
			if(properties.has(name))
				value = properties.getString(name);
		} catch (Exception e) {
			Logger.error(getClass().getName(), "getProperty() ERROR: " + e.getMessage());
		}
		
		return value;
	}
}
