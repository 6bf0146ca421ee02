package com.brarinix.fenrinia.api.preferences;

import android.content.Context;

/**
 * Hands out the settings store of the application's database.
 */
public final class SettingsStoreFactory {

	private SettingsStoreFactory() {
	}

	public static SettingsStore create(Context context) {
		return new SettingsStore(context);
	}

	// The name other callers use for create.
	public static SettingsStore getInstance(Context context) {
		return create(context);
	}
}
