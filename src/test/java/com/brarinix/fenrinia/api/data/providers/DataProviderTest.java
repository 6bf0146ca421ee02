package com.brarinix.fenrinia.api.data.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's provider answers the loaders' queries from the stores' tables. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void timelineLoadsNotificationsSavedThroughTheRepositoryAndIsToldOfChanges() {
		Uri uri = new NotificationsContract(context).getContentUri();
		final boolean[] changed = { false };
		context.getContentResolver().registerContentObserver(uri, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		});
		EventRepository events = EventRepositoryFactory.create(context);
		events.insert(notification("n", "device-timeline", 100));
		events.insert(notification("n", "device-timeline", 300));
		events.insert(notification("d", "device-timeline", 200));
		events.insertOrRefresh(notification("a", "family-permission", 200), true);
		events.insert(notification("n", "device-settings", 400));
		assertTrue(changed[0]);

		// MapTimelineFragment's loader 2 with no filters chosen
		String where = "_status in ('a','e','n','s','active','new','sync') AND ( _jsonData like '%%device-timeline%%' OR _jsonData like '%%family-permission%%' "
				+ "OR _jsonData like '%%realTimeRequested%%' OR (_jsonData like '%%device-messenger%%' AND  _jsonData like '%%panic%%' ))";
		Cursor cursor = context.getContentResolver().query(uri, NotificationsContract.columns, where, null, "_timestamp desc, _id desc");
		assertEquals(3, cursor.getCount());
		int[] timestamps = new int[3];
		while (cursor.moveToNext()) {
			timestamps[cursor.getPosition()] = cursor.getInt(cursor.getColumnIndex("_timestamp"));
		}
		assertEquals("[300, 200, 100]", java.util.Arrays.toString(timestamps));
		assertEquals(uri, cursor.getNotificationUri());
		cursor.close();
	}

	@Test
	public void mapLoadsDevicesInIdOrderAndReadingsOfOneDevice() throws Exception {
		DeviceManager.getStore(context).saveJson("9", new JSONObject("{\"deviceName\":\"Bob\"}"));
		DeviceManager.getStore(context).saveJson("7", new JSONObject("{\"deviceName\":\"Ann\"}"));
		Cursor devices = context.getContentResolver().query(new DevicesContract(context).getContentUri(),
				DevicesContract.columns, null, null, "_deviceId asc");
		assertEquals(2, devices.getCount());
		devices.moveToFirst();
		assertEquals("7", devices.getString(devices.getColumnIndex("_deviceId")));
		assertTrue(devices.getString(devices.getColumnIndex("_jsonData")).contains("Ann"));
		devices.close();

		for (int timestamp : new int[] { 100, 200 }) {
			Reading reading = new Reading();
			reading.setData(new JSONObject());
			reading.setDeviceId(timestamp == 100 ? "7" : "9");
			reading.setTimestamp(timestamp);
			StoreFactory.getReadingStore(context).saveReading(reading);
		}
		Cursor readings = context.getContentResolver().query(new ReadingsContract(context).getContentUri(), null,
				"_deviceId = ?", new String[] { "9" }, "_timestamp desc");
		assertEquals(1, readings.getCount());
		readings.moveToFirst();
		assertEquals(200, readings.getInt(readings.getColumnIndex("_timestamp")));
		readings.close();
	}

	private static Notification3 notification(String status, String place, int timestamp) {
		Notification3 notification = new Notification3();
		notification.setPlace2(place);
		notification.setStatus(status);
		notification.setTimestamp(timestamp);
		return notification;
	}
}
