/*
 * A plain holder of one chat message. Its fields match FamilyMessageStore's columns one for one.
 */
package com.brarinix.fenrinia.api.agenda;

public class MessageRecord 
{
	/**
	 * 0 means not saved yet; the store treats an id of 0 or less as a new message.
	 */
	private long id = 0;
	private String stanzaId;
	/**
	 * In Unix seconds; the store replaces a value of 0 or less with the current time on save.
	 */
	private int timestamp = 0;
	/**
	 * The store queries the values received, new, sent and gcm.
	 */
	private String status;
	private String deviceIdFrom;
	private String deviceIdTo;
	private String message;
	/**
	 * 0 means unseen, which is what the pending-message queries select.
	 */
	private int seen = 0;
	private String groupChat;
	
	public final long getId() {
		return id;
	}
	public final void setId(long id) {
		this.id = id;
	}
	
	public final String getStanzaId() {
		return stanzaId;
	}
	public final void setStanzaId(String stanzaId) {
		this.stanzaId = stanzaId;
	}
	
	public final int getTimestamp() {
		return timestamp;
	}
	public final void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	
	public final String getStatus() {
		return status;
	}
	public final void setStatus(String status) {
		this.status = status;
	}
	
	public final String getDeviceIdFrom() {
		return deviceIdFrom;
	}
	public final void setDeviceIdFrom(String deviceIdFrom) {
		this.deviceIdFrom = deviceIdFrom;
	}
	
	public final String getDeviceIdTo() {
		return deviceIdTo;
	}
	public final void setDeviceIdTo(String deviceIdTo) {
		this.deviceIdTo = deviceIdTo;
	}
	
	public final String getMessage() {
		return message;
	}
	public final void setMessage(String message) {
		this.message = message;
	}
	
	public final int getSeen() {
		return seen;
	}
	public final void setSeen(int seen) {
		this.seen = seen;
	}
	
	public final String getGroupChat() {
		return groupChat;
	}
	
	public final void setGroupChat(String groupChat) {
		this.groupChat = groupChat;
	}
	
}
