/*
 * Returns one fixed sender id string, synchronized on the class.
 */
package com.fenrinia.gpstracking.general;

public final class SenderIdProvider {

	public synchronized static String getSenderId() {
		return "YOUR_GCM_SENDER_ID";
	}
}
