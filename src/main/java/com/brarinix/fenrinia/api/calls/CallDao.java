package com.brarinix.fenrinia.api.calls;

import android.content.Context;
import android.database.Cursor;

import com.brarinix.fenrinia.api.data.providers.NotificationsContract;

import org.json.JSONObject;

/**
 * The calls store: reads the "callsArrived" events that the notifications table holds for each
 * member.
 */
public final class CallDao {
	private final Context context;

	CallDao(Context context) {
		this.context = context;
	}

	/** The calls of one member, newest first. */
	public Cursor queryCalls(String deviceId) {
		return context.getContentResolver().query(new NotificationsContract(context).getContentUri(),
				NotificationsContract.columns, "_eventType = ? AND _jsonData LIKE ?",
				new String[] { "callsArrived", "%senderDeviceId\":\"" + deviceId + "\"%" },
				"_timestamp desc, _id desc");
	}

	/** The call at the cursor's row; fields missing from its JSON are empty. */
	public CallRecord fromCursor(Cursor cursor) {
		JSONObject root = new JSONObject();
		JSONObject payload = new JSONObject();
		try {
			root = new JSONObject(cursor.getString(cursor.getColumnIndex("_jsonData")));
			payload = new JSONObject(root.optString("payload", "{}"));
		} catch (Exception e) {
			// unreadable JSON gives an empty record
		}
		return new CallRecord(root.optString("senderDeviceId", null), payload.optString("eventWay", null),
				payload.optString("foreignNumber", null), payload.optString("name", null),
				cursor.getInt(cursor.getColumnIndex("_timestamp")), payload.optInt("duration", 0));
	}
}
