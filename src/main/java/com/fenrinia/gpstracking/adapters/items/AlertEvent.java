/*
 * Wraps one alert record received as JSON and exposes its fields through typed getters. The
 * constructor unpacks a chain of nested JSON once: root to payload and content, payload to
 * occurency and alertLoaded, occurency to its own payload, and that to deviceSMS, smsWords,
 * startReading and endReading. Each getter then reads from whichever level holds its key. Getters
 * do not throw on missing data, because the opt helpers turn an absent level or key into an empty
 * string or zero. The alert configuration and its speed are looked up through AlertRepository
 * using the alertId found in the occurency object.
 */
package com.fenrinia.gpstracking.adapters.items;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AlertEvent {

	private String eventTypeOverride = null;
	private boolean ended = false;
	private boolean started = false;

	private JSONArray pointsJson;
	private JSONArray smsWordsJson;

	private JSONObject root;
	private JSONObject alertLoaded;
	private JSONObject occurrence;
	private JSONObject occurrencePayload;
	private JSONObject startReadingJson;
	private JSONObject endReadingJson;
	private JSONObject payload;
	private JSONObject deviceSms;
	private JSONObject content;

	private Context context;

	private int priority;
	private Double latitudeOverride;
	private Double longitudeOverride;

	private List<String> smsWords = new ArrayList<String>();
	private List<LatLng> points = new ArrayList<LatLng>();

	/**
	 * Each nested level is fetched with getString and then parsed again, so it may arrive as
	 * embedded JSON text. A level whose parent is absent stays null, and every getter tolerates
	 * that. Malformed text throws JSONException out of the constructor, so no partly built object
	 * is returned. A present startReading or endReading also sets started or ended.
	 */
	public AlertEvent(Context context, JSONObject alertJson) throws JSONException {

		this.context = context;
		this.root = alertJson;
		if (this.root != null && this.root.has("payload"))
			payload = new JSONObject(this.root.getString("payload"));

		if (this.root != null && this.root.has("content"))
			content = new JSONObject(this.root.getString("content"));

		if (this.payload != null && this.payload.has("occurency"))
			occurrence = new JSONObject(this.payload.getString("occurency"));

		if (this.payload != null && this.payload.has("alertLoaded"))
			alertLoaded = new JSONObject(this.payload.getString("alertLoaded"));

		if (occurrence != null && occurrence.has("payload"))
			occurrencePayload = new JSONObject(occurrence.getString("payload"));

		if (occurrencePayload != null && occurrencePayload.has("deviceSMS"))
			deviceSms = new JSONObject(occurrencePayload.getString("deviceSMS"));

		if (occurrencePayload != null && occurrencePayload.has("smsWords"))
			smsWordsJson = new JSONArray(occurrencePayload.getString("smsWords"));

		if (alertLoaded != null && alertLoaded.has("points"))
			pointsJson = new JSONArray(alertLoaded.getString("points"));

		if (occurrencePayload != null && occurrencePayload.has("startReading")) {
			started = true;
			startReadingJson = new JSONObject(occurrencePayload.getString("startReading"));
		}

		if (occurrencePayload != null && occurrencePayload.has("endReading")) {
			ended = true;
			endReadingJson = new JSONObject(occurrencePayload.getString("endReading"));
		}
	}

	public final int getPriority() {
		return priority;
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Builds a fresh status from startReading on each call. With no start reading the status keeps
	 * all of its defaults.
	 */
	public final DeviceStatus getDeviceStatus() {
		return new DeviceStatus(startReadingJson, context);
	}

	/**
	 * The four opt helpers share one rule: a null object or a missing key returns the default, an
	 * empty string or zero. A value of the wrong type also falls back to that default through the
	 * library's opt call; for example, "cTime":"abc" makes getCreationTime return 0.
	 */
	private static String optString(JSONObject json, String key) {
		String value = "";
		if (json == null) return value;
		if (!json.has(key)) return value;
		try {
			value = json.optString(key, "");
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return value;
	}

	private static Integer optInt(JSONObject json, String key) {
		Integer value = 0;
		if (json == null) return value;
		if (!json.has(key)) return value;
		try {
			value = json.optInt(key, 0);
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return value;
	}

	private static Long optLong(JSONObject json, String key) {
		Long value = 0L;
		if (json == null) return value;
		if (!json.has(key)) return value;
		try {
			value = json.optLong(key, 0);
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return value;
	}

	private static Double optDouble(JSONObject json, String key) {
		Double value = 0.0;
		if (json == null) return value;
		if (!json.has(key)) return value;
		try {
			value = json.optDouble(key, 0d);
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return value;
	}

	public final Integer getSenderDeviceId() {
		return optInt(root, "senderDeviceId");
	}

	public final String getTitle() {
		return optString(root, "title");
	}

	public final String getStatusPermission() {
		return optString(root, "statusPermission");
	}

	public final Integer getDeliveryTime() {
		return optInt(root, "deliveryTime");
	}

	/**
	 * A non-empty override wins; otherwise the root eventType is used.
	 */
	public final String getEventType() {

		if (!TextUtils.isEmpty(eventTypeOverride)) return eventTypeOverride;

		return optString(root, "eventType");
	}

	/**
	 * A non-empty root msg wins. An empty or absent one falls back to msg inside content, and if
	 * both are absent the result is an empty string.
	 */
	public final String getMessage() {

		String message = optString(root, "msg");
		if (!TextUtils.isEmpty(message)) return message;

		return optString(content, "msg");
	}

	public final Integer getCreationTime() {
		return optInt(root, "cTime");
	}

	public final Integer getStatusTime() {
		return optInt(root, "statusTime");
	}

	public final Integer getEventTime() {
		return optInt(root, "eventTime");
	}

	public final String getEventWay() {
		return optString(payload, "eventWay");
	}

	/**
	 * A non-null override takes precedence over the payload lat, so an override of 0.0 is still
	 * used. A missing lat also reads as 0.0.
	 */
	public final Double getLatitude() {

		if (this.latitudeOverride != null) return latitudeOverride;

		return optDouble(payload, "lat");
	}

	public final Double getLongitude() {

		if (this.longitudeOverride != null) return longitudeOverride;

		return optDouble(payload, "lon");
	}

	public final String getAddress() {
		return optString(payload, "address");
	}

	public final long getReadingId() {
		return optLong(payload, "readingId");
	}

	public final String getForeignNumber() {
		return optString(this.payload, "foreignNumber");
	}

	public final String getName() {
		return optString(this.payload, "name");
	}

	/**
	 * The time comes from startReading rather than the root, so an alert without a start reading
	 * reports 0.
	 */
	public final Integer getTimestamp() {
		return optInt(this.startReadingJson, "timestamp");
	}

	public final Double getEndLatitude() {
		return optDouble(endReadingJson, "lat");
	}

	public final Double getStartLatitude() {
		return optDouble(this.startReadingJson, "lat");
	}

	public final Double getEndLongitude() {
		return optDouble(this.endReadingJson, "lon");
	}

	public final Double getStartLongitude() {
		return optDouble(this.startReadingJson, "lon");
	}

	private String getAlertId() {
		return optString(occurrence, "alertId");
	}

	/**
	 * Resolves the alert through the repository by the occurency alertId. An alert without that
	 * key passes an empty id.
	 */
	public final AlertConfig getAlert() {
		AlertConfig alert = new AlertConfig();
		alert = AlertRepository.getInstance(context).getAlertById(getAlertId());
		return alert;
	}

	public final Integer getDuration() {
		return optInt(payload, "duration");
	}

	public final String getPayloadMessage() {
		return optString(payload, "message");
	}

	public final String getSmsMessage() {
		return optString(deviceSms, "message");
	}

	public final String getSmsEventWay() {
		return optString(deviceSms, "eventWay");
	}

	/**
	 * Reads hSpeed from startReading and narrows it to float; a missing reading gives 0.
	 */
	public final float getStartSpeed() {
		return (float) optDouble(startReadingJson, "hSpeed").doubleValue();
	}

	/**
	 * Starts from the stored alert's speed and replaces it with payload.parameters[alertId].speed.
	 * If parameters or the per-alert object is missing, getJSONObject throws and the stored speed
	 * is kept. If the per-alert object exists but has no speed, the result becomes 0.
	 */
	public final float getAlertSpeed() {

		String alertId = getAlertId();
		float alertSpeed = getAlert().getSpeed();
		try {
			if (this.payload != null)
				alertSpeed = (float) optDouble(this.payload.getJSONObject("parameters").getJSONObject(alertId), "speed").doubleValue();
		} catch (JSONException e) {
			Logger.logError(getClass().getName(), "Error to load alertSpeed");
		}

		return alertSpeed;
	}

	/**
	 * Rebuilds and returns the same list instance on every call, so a list a caller already holds
	 * is refilled by the next call. Entries that cannot be read as strings are dropped. Without
	 * smsWords the list stays empty.
	 */
	public final List<String> getSmsWords() {

		if (smsWordsJson == null) return smsWords;

		smsWords.clear();
		int length = smsWordsJson.length();
		for (int i = 0; i < length; i++) {
			try {
				smsWords.add(smsWordsJson.getString(i));
			} catch (JSONException ignore) {
				ignore.printStackTrace();
			}
		}
		return smsWords;
	}

	/**
	 * Each entry must be an object with numeric lat and lon; an entry missing either is skipped
	 * without logging. As with getSmsWords, the returned list is shared and rebuilt on every call.
	 */
	public final List<LatLng> getPoints() {

		if (pointsJson == null) return points;

		points.clear();
		int length = pointsJson.length();
		for (int i = 0; i < length; i++) {
			try {
				JSONObject point = pointsJson.getJSONObject(i);
				points.add(new LatLng(point.getDouble("lat"), point.getDouble("lon")));
			} catch (JSONException ignore) {
			}
		}
		return points;
	}

	public final boolean isEnded() {
		return ended;
	}

}
