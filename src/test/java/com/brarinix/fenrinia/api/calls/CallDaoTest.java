package com.brarinix.fenrinia.api.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.brarinix.fenrinia.api.data.providers.NotificationsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calls history lists one member's calls, newest first, read from the synced call events. */
@RunWith(RobolectricTestRunner.class)
public class CallDaoTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void listsOnlyTheMembersCallsNewestFirst() {
		event("callsArrived", "12", 100, "{\"eventWay\":\"incoming\",\"foreignNumber\":\"555-0100\",\"name\":\"Ann\",\"duration\":65}");
		event("callsArrived", "12", 300, "{\"eventWay\":\"missed\",\"foreignNumber\":\"555-0199\",\"duration\":0}");
		event("callsArrived", "7", 200, "{\"eventWay\":\"incoming\",\"duration\":5}");
		event("smsArrived", "12", 400, "{\"eventWay\":\"incoming\"}");

		CallDao calls = CallDaoFactory.createCallDao(context);
		Cursor cursor = calls.queryCalls("12");
		assertEquals(2, cursor.getCount());
		assertTrue(cursor.moveToFirst());
		CallRecord newest = calls.fromCursor(cursor);
		assertEquals("missed", newest.getEventWay3());
		assertEquals(Integer.valueOf(300), newest.getTimestamp());
		assertTrue(cursor.moveToNext());
		CallRecord older = calls.fromCursor(cursor);
		assertEquals("12", older.getDeviceId());
		assertEquals("555-0100", older.getPhoneNumber3());
		assertEquals("Ann", older.getName3());
		assertEquals(Integer.valueOf(65), older.getDuration2());
		cursor.close();
	}

	private void event(String type, String senderDeviceId, int timestamp, String payload) {
		ContentValues values = new ContentValues();
		values.put("_status", "n");
		values.put("_timestamp", timestamp);
		values.put("_eventType", type);
		values.put("_jsonData", "{\"senderDeviceId\":\"" + senderDeviceId + "\",\"payload\":" + org.json.JSONObject.quote(payload) + "}");
		context.getContentResolver().insert(new NotificationsContract(context).getContentUri(), values);
	}
}
