package com.brarinix.fenrinia.api.sms;

import android.text.TextUtils;

import com.brarinix.fenrinia.api.calls.CallRecord;

/**
 * One SMS of a member's phone, as reported in an "smsArrived" event.
 */
public final class SmsEvent {

	private final CallRecord event;
	private final String body;

	SmsEvent(CallRecord event, String body) {
		this.event = event;
		this.body = body;
	}

	public String getDeviceId() {
		return event.getDeviceId();
	}

	/** "incoming" or "outcoming"; null when not given. */
	public String getType() {
		return event.getEventWay();
	}

	public String getPhoneNumber() {
		return event.getPhoneNumber();
	}

	/** Null when the number has no contact name. */
	public String getContactName() {
		return TextUtils.isEmpty(event.getName()) ? null : event.getName();
	}

	public String getBody() {
		return body;
	}

	/** Unix seconds. */
	public int getDate() {
		return event.getTimestamp();
	}
}
