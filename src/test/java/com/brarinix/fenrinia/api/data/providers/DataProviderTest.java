package com.brarinix.fenrinia.api.data.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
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
}
