/*
 * Records agenda activity as an undone notification event in the event repository, tagged with the
 * agenda's event key. Both public entry points share one builder and differ only in the event type
 * string, createAgenda or notificationAgenda.
 */
package com.fenrinia.gpstracking.agenda;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public final class AgendaSync {

	public static void sendCreateAgenda(Context context, GroupFilter agenda) {
		sendAgendaRequest(context, agenda, "createAgenda");
	}

	public static void sendNotificationAgenda(Context context, GroupFilter agenda) {
		sendAgendaRequest(context, agenda, "notificationAgenda");
	}

	private static void sendAgendaRequest(Context context, GroupFilter agenda, String type) {
		Notification3 notification = new Notification3();
		notification.setStatus("a");
		notification.setCTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
		notification.setTimestamp(ApiUtils.toUnixSeconds(Calendar.getInstance()));
		notification.setSeverity("normal");
		notification.setPlace("device-timeline");

		// Build the message JSON
		JSONObject messageJson = notification.getJson();
		// If adding the key fails, the error is only printed and the event is still stored without
		// an eventKey.
		try {
			messageJson.put("eventKey", agenda.getEventKey());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notification.setJson(messageJson);

		notification.setEventType(type);

		notification.setCTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
		notification.setAsUndone();

		// The event is handed to insertOrRefresh with the flag set to true, after the type and
		// undone state are set.
		EventRepositoryFactory.create(context).insertOrRefresh(notification, true);
	}

}
