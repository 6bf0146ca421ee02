/*
 * A MessageRecord that renames its from-device as sender and its message as text.
 */
package com.brarinix.fenrinia.api.agenda;

public final class FamilyMessage extends MessageRecord
{

	public final String getSenderId() {
		return getDeviceIdFrom();
	}

	public final String getText() {
		return getMessage();
	}
}
