package com.brarinix.fenrinia.api.calls;

/**
 * One call of a family member's call log: a "callsArrived" event of the notifications table.
 */
public final class CallRecord {
	private String deviceId;
	private String eventWay;
	private String phoneNumber;
	private String name;
	private Integer timestamp;
	private Integer duration;

	CallRecord(String deviceId, String eventWay, String phoneNumber, String name, Integer timestamp, Integer duration) {
		this.deviceId = deviceId;
		this.eventWay = eventWay;
		this.phoneNumber = phoneNumber;
		this.name = name;
		this.timestamp = timestamp;
		this.duration = duration;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/** "incoming", "outcoming" or "missed". */
	public String getEventWay3() {
		return eventWay;
	}

	public String getPhoneNumber3() {
		return phoneNumber;
	}

	public String getName3() {
		return name;
	}

	/** Unix seconds. */
	public Integer getTimestamp() {
		return timestamp;
	}

	/** Seconds; 0 for a missed call. */
	public Integer getDuration2() {
		return duration;
	}
}
