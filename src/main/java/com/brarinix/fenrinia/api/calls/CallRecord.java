package com.brarinix.fenrinia.api.calls;

/**
 * One call of a member's call log, as reported in a "callsArrived" event.
 */
public final class CallRecord {

	private final long id;
	private final String deviceId;
	private final String eventWay;
	private final String phoneNumber;
	private final String name;
	private final int timestamp;
	private final Integer duration;

	public CallRecord(long id, String deviceId, String eventWay, String phoneNumber, String name, int timestamp, Integer duration) {
		this.id = id;
		this.deviceId = deviceId;
		this.eventWay = eventWay;
		this.phoneNumber = phoneNumber;
		this.name = name;
		this.timestamp = timestamp;
		this.duration = duration;
	}

	public long getId() {
		return id;
	}

	/** The debug screen's name for the call's way. */
	public String getType() {
		return eventWay;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/** "incoming", "outcoming" or another value for a missed call; null when not given. */
	public String getEventWay() {
		return eventWay;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getName() {
		return name;
	}

	/** Unix seconds. */
	public int getTimestamp() {
		return timestamp;
	}

	/** Seconds; 0 for a missed call. */
	public Integer getDuration() {
		return duration;
	}
}
