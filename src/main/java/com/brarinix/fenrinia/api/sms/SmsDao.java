package com.brarinix.fenrinia.api.sms;

import android.content.Context;
import android.database.Cursor;

import com.brarinix.fenrinia.api.calls.CallDaoFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SMS store: a member's messages are the "smsArrived" events of the notifications table,
 * laid out as the calls are (sender, and eventWay, foreignNumber and name in the payload), with
 * the text in "msg".
 */
public final class SmsDao {

	private final Context context;

	SmsDao(Context context) {
		this.context = context;
	}

	/**
	 * The message on the cursor's current row.
	 */
	public SmsEvent fromCursor(Cursor cursor) {
		String body;
		try {
			body = new JSONObject(cursor.getString(cursor.getColumnIndex("_jsonData"))).optString("msg", null);
		} catch (JSONException e) {
			body = null;
		}
		return new SmsEvent(CallDaoFactory.create(context).fromCursor(cursor), body);
	}
}
