package com.brarinix.fenrinia.api.preferences;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.SettingStore;
import com.brarinix.fenrinia.api.agenda.StoreFactory;

/**
 * The app's key/value settings, kept in the "settings" table. A missing key reads as null.
 */
public final class SettingsStore {

	private final SettingStore store;

	SettingsStore(Context context) {
		store = StoreFactory.getSettingStore(context);
	}

	public String getValue(String key) {
		store.openDatabase();
		return store.getSetting(key).getValue();
	}

	/** A null key or value writes nothing. */
	public void setValue(String key, String value) {
		store.openDatabase();
		store.putSetting(key, value);
	}

	// The names other callers use for getValue and setValue.
	public String get(String key) {
		return getValue(key);
	}

	public String getCfgProperty(String key) {
		return getValue(key);
	}

	public void setCfgProperty(String key, String value) {
		setValue(key, value);
	}
}
