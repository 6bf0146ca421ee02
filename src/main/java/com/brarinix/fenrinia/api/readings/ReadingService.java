package com.brarinix.fenrinia.api.readings;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.ReadingStore;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;

/**
 * Readings and the account they belong to, over ReadingStore and the settings.
 */
public class ReadingService {

	private final Context context;

	ReadingService(Context context) {
		this.context = context;
	}

	/** The account id, or null before the device belongs to an account. */
	public String getAccount() {
		return SettingsStoreFactory.create(context).getValue("accountId");
	}

	public Reading getLastReading(String deviceId) {
		ReadingStore store = StoreFactory.getReadingStore(context);
		store.openDatabase();
		return store.getNewestReading(deviceId);
	}
}
