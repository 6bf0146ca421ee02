package com.brarinix.fenrinia.api.calls;

import org.json.JSONObject;

/**
 * A call of a family device, as its "callsArrived" notification tells it: the device in
 * senderDeviceId, and in the payload the way (incoming, outcoming, else missed), the other
 * party's number and name, and the duration in seconds.
 */
public final class CallRecord {

	private final long id;
	private final int timestamp;
	private final String deviceId;
	private final JSONObject payload;

	CallRecord(long id, int timestamp, JSONObject notification) {
		this.id = id;
		this.timestamp = timestamp;
		deviceId = notification.optString("senderDeviceId", null);
		JSONObject parsed;
		try {
			parsed = new JSONObject(notification.optString("payload", "{}"));
		} catch (Exception e) {
			parsed = new JSONObject();
		}
		payload = parsed;
	}

	public long getId() {
		return id;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getEventWay3() {
		return payload.optString("eventWay", null);
	}

	public String getType() {
		return getEventWay3();
	}

	public String getPhoneNumber3() {
		return payload.optString("foreignNumber", null);
	}

	public String getName3() {
		return payload.optString("name", null);
	}

	public Integer getDuration2() {
		return payload.has("duration") ? payload.optInt("duration") : null;
	}
}
