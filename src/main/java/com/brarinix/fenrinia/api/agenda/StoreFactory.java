package com.brarinix.fenrinia.api.agenda;

import android.content.Context;

/**
 * Builds the table stores. Some names tell of another version; the returned types tell what
 * each one stores.
 */
public final class StoreFactory {

	private StoreFactory() {
	}

	public static DeviceStore getDeviceStore(Context context) {
		return new DeviceStore(context);
	}

	public static FamilyMessageStore getLocationStore(Context context) {
		return new FamilyMessageStore(context);
	}

	public static AlertDao getSettingsStore(Context context) {
		return new AlertDao(context);
	}

	public static NoteDao getContactStore(Context context) {
		return new NoteDao(context);
	}

	public static NotificationDao getMessageStore(Context context) {
		return new NotificationDao(context);
	}

	public static NotificationStore getProfileStore(Context context) throws com.brarinix.fenrinia.api.exceptions.ZmFactoryAccessDeniedException {
		return new NotificationStore(context);
	}

	public static SettingStore getSettingStore(Context context) {
		return new SettingStore(context);
	}

	public static ReadingStore getReadingStore(Context context) {
		return new ReadingStore(context);
	}
}
