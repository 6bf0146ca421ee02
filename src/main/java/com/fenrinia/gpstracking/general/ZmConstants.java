/*
 * Holds shared string arrays of alert, geofence, speed, SMS and iOS version keys, plus role-name
 * strings in several languages; SPEED_ALERTS refers to the same array as speedEvents.
 */
package com.fenrinia.gpstracking.general;

public final class ZmConstants {
	public static final String[] alertTypes = {"alertIn", "alertOut", "alertInOut"};
	public static final String[] geofenceEvents = {"getAway", "getClose", "getCloseAway"};
	public static final String[] speedEvents = {"overSpeed", "underSpeed"};
	public static final String[] SPEED_ALERTS = speedEvents;
	public static final String[] smsWords = {"smsWords"};
	public static final String[] iosVersions = {"iOS-v01", "iOS-v02"};
	
	public static final String[] parentRoleNames = {"admin", "家長", "Parent", "Genitore", "親", "상위의", "Pai", "Родитель", "ผู้ปกครอง", "上层", "أصل", "Übergeordnet", "Principal"};
}
