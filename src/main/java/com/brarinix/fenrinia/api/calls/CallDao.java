package com.brarinix.fenrinia.api.calls;

import android.content.Context;
import android.database.Cursor;

import com.brarinix.fenrinia.api.data.providers.NotificationsContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calls store: a member's calls are the "callsArrived" events of the notifications table
 * (sender in "senderDeviceId", the call in the "payload" JSON string: eventWay, foreignNumber,
 * name, duration).
 */
public final class CallDao {

	private final Context context;

	CallDao(Context context) {
		this.context = context;
	}

	/**
	 * The calls that this device sent, newest first.
	 */
	public Cursor queryCalls(String deviceId) {
		NotificationsContract contract = new NotificationsContract(context);
		return context.getContentResolver().query(contract.getContentUri(), NotificationsContract.columns,
				"_eventType = ? AND _jsonData LIKE ?",
				new String[] { "callsArrived", "%\"senderDeviceId\":\"" + deviceId + "\"%" },
				"_timestamp desc, _id desc");
	}

	/**
	 * Every member's calls, newest first.
	 */
	public List<CallRecord> getAll() {
		NotificationsContract contract = new NotificationsContract(context);
		Cursor cursor = context.getContentResolver().query(contract.getContentUri(), NotificationsContract.columns,
				"_eventType = ?", new String[] { "callsArrived" }, "_timestamp desc, _id desc");
		List<CallRecord> calls = new ArrayList<CallRecord>();
		while (cursor != null && cursor.moveToNext()) {
			calls.add(fromCursor(cursor));
		}
		if (cursor != null) {
			cursor.close();
		}
		return calls;
	}

	/**
	 * The call on the cursor's current row.
	 */
	public CallRecord fromCursor(Cursor cursor) {
		JSONObject root;
		JSONObject payload;
		try {
			root = new JSONObject(cursor.getString(cursor.getColumnIndex("_jsonData")));
			payload = root.has("payload") ? new JSONObject(root.getString("payload")) : new JSONObject();
		} catch (JSONException e) {
			root = new JSONObject();
			payload = new JSONObject();
		}
		return new CallRecord(cursor.getLong(cursor.getColumnIndex("_id")), root.optString("senderDeviceId", null),
				payload.optString("eventWay", null),
				payload.optString("foreignNumber", ""),
				payload.optString("name", ""),
				cursor.getInt(cursor.getColumnIndex("_timestamp")),
				payload.optInt("duration", 0));
	}
}
