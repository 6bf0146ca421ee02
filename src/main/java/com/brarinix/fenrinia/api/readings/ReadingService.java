package com.brarinix.fenrinia.api.readings;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.ReadingStore;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.ReadingsSync;
import com.brarinix.fenrinia.api.util.ApiUtils;

import java.util.Calendar;
import java.util.List;

/**
 * The location readings as the screens and the location engine read them.
 */
public final class ReadingService {

	private final Context context;
	private final ReadingStore store;

	ReadingService(Context context) {
		this.context = context;
		store = StoreFactory.getReadingStore(context);
	}

	/** This device, or null before the device has an account (no "deviceId" setting). */
	public Device getAccount() {
		if (SettingsStoreFactory.create(context).getValue("deviceId") == null) return null;
		return DeviceManager.getInstance(context).getDevice();
	}

	/** The newest reading of the device; an empty Reading with id 0 when it has none. */
	public Reading getLastReading(String deviceId) {
		return store.getNewestReading(deviceId);
	}

	public Reading getLatestReading(String deviceId) {
		return getLastReading(deviceId);
	}

	public Reading getReadingByKey(String deviceId) {
		return getLastReading(deviceId);
	}

	public Reading getReading(String deviceId) {
		return getLastReading(deviceId);
	}

	public Reading getReading(long id) {
		return store.getReadingById(id);
	}

	public Reading getReadingByTimestamp(String deviceId, int timestamp) {
		return store.getReadingByDeviceAndTimestamp(deviceId, timestamp);
	}

	/** The device's newest reading between two times in seconds, both included; null when it has none. */
	public Reading getLastReadingBetween(String deviceId, int firstTime, int lastTime) {
		Reading newest = null;
		for (Reading reading : store.getReadingsBetween(firstTime, lastTime)) {
			if (deviceId.equals(reading.getDeviceId()) && (newest == null || reading.getTimestamp() >= newest.getTimestamp())) {
				newest = reading;
			}
		}
		return newest;
	}

	/** The readings of a day of the default time zone; month runs from 1 to 12. */
	public List<Reading> getReadingsForDate(int year, int month, int day) {
		int[] span = daySpan(year, month, day);
		return store.getReadingsBetween(span[0], span[1]);
	}

	/**
	 * Brings the family's readings of a day (month 1 to 12) down from the server, blocking; then
	 * message 87 and 5 tell the screen (only 5 for the update a screen asks for as it opens,
	 * resumed; 6 on a failure): see ReadingsSync.fetch. forced asks nothing more of this client.
	 */
	public void requestSync(int year, int month, int day, boolean forced, boolean resumed) {
		int[] span = daySpan(year, month, day);
		new ReadingsSync(context).fetch(span[0], span[1], resumed);
	}

	public void syncReadings(int year, int month, int day, boolean forced) {
		requestSync(year, month, day, forced, false);
	}

	/** The first and last second of the day. */
	private static int[] daySpan(int year, int month, int day) {
		Calendar start = Calendar.getInstance();
		start.clear();
		start.set(year, month - 1, day);
		int first = ApiUtils.toUnixSeconds(start);
		start.add(Calendar.DAY_OF_MONTH, 1);
		return new int[] { first, ApiUtils.toUnixSeconds(start) - 1 };
	}
}
