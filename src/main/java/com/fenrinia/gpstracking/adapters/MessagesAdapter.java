package com.fenrinia.gpstracking.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.factory.MessageBallon;

import java.util.Date;

/**
 * The family chat's messages (rows of familyMessages): what came in from another device in the
 * right-hand balloon, what this device sent in the left-hand one, each with the sender's picture,
 * name and time.
 */
public final class MessagesAdapter extends CursorAdapter {

	public MessagesAdapter(Context context) {
		super(context, null, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.sms_messages, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String senderId = cursor.getString(cursor.getColumnIndex("_deviceIdFrom"));
		// This device's own messages: sent, or new while they wait for the chat.
		boolean sent = !"received".equals(cursor.getString(cursor.getColumnIndex("_status")));
		MessageBallon shown = (MessageBallon) view.findViewById(sent ? R.id.trLeftMessage : R.id.trRightMessage);
		view.findViewById(sent ? R.id.trRightMessage : R.id.trLeftMessage).setVisibility(View.GONE);
		shown.setVisibility(View.VISIBLE);

		Device sender = senderId == null ? null : DeviceManager.getInstance(context).getDevice(senderId);
		shown.bindDevice(sender);

		Date date = new Date(ApiUtils.secondsToMillis(cursor.getInt(cursor.getColumnIndex("_timestamp"))));
		String details = DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
		if (sender != null && sender.getName() != null) {
			details = sender.getName() + " - " + details;
		}
		((TextView) shown.findViewById(R.id.messageText)).setText(cursor.getString(cursor.getColumnIndex("_message")));
		((TextView) shown.findViewById(R.id.messageDetails)).setText(details);
	}
}
