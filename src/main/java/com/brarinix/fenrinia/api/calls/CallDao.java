package com.brarinix.fenrinia.api.calls;

import android.content.Context;
import android.database.Cursor;

import com.brarinix.fenrinia.api.agenda.TableStore;
import com.brarinix.fenrinia.api.data.providers.NotificationsContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The family's calls: the "callsArrived" rows of the notifications table, newest first.
 */
public final class CallDao extends TableStore {

	private static final String CALLS = "_jsonData LIKE '%callsArrived%'";

	CallDao(Context context) {
		super(context);
		tableName = "notifications";
		notifyUri = new NotificationsContract(context).getContentUri();
	}

	/** The calls of one device. */
	public Cursor queryCalls(String deviceId) {
		return queryRecords(null, CALLS + " AND _jsonData LIKE ?", new String[] { "%\"senderDeviceId\":\"" + deviceId + "\"%" },
				null, "_timestamp desc", null);
	}

	public CallRecord fromCursor(Cursor cursor) {
		JSONObject notification;
		try {
			notification = new JSONObject(cursor.getString(cursor.getColumnIndex("_jsonData")));
		} catch (Exception e) {
			notification = new JSONObject();
		}
		return new CallRecord(cursor.getLong(cursor.getColumnIndex("_id")),
				cursor.getInt(cursor.getColumnIndex("_timestamp")), notification);
	}

	public List<CallRecord> getAll() {
		List<CallRecord> calls = new ArrayList<CallRecord>();
		Cursor cursor = queryRecords(null, CALLS, null, null, "_timestamp desc", null);
		while (cursor.moveToNext()) {
			calls.add(fromCursor(cursor));
		}
		cursor.close();
		return calls;
	}
}
