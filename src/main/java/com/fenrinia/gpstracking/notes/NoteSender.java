/*
 * Puts a note on the device timeline. sendNote builds a Notification3 with status n, normal
 * severity, the device-timeline place and the createNote event type. It sets the foreign id and a
 * noteKey JSON field to the record's note key, stamps the notification with the current Unix time,
 * names this device as sender and adds the other devices. It then stores the notification with
 * insertOrRefresh and resets sync. CardsAdapter maps the createNote type to a NoteCard.
 */
package com.fenrinia.gpstracking.notes;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.NoteRecord;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.cards2.CardLayout;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public final class NoteSender extends CardLayout {

	public static void sendNote(Context context, NoteRecord record) {    
		Notification3 notification = new Notification3();
        notification.setStatus("n");
        notification.setCTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
        notification.setTimestamp(ApiUtils.toUnixSeconds(Calendar.getInstance()));

        notification.setSeverity("normal");
        notification.setPlace("device-timeline");

        notification.setForeignId(record.getNoteKey());
        JSONObject json = notification.getJson();
		try {
			json.put("noteKey", record.getNoteKey());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        notification.setSenderDeviceId(SettingsStoreFactory.create(context).getValue("deviceId"));
		notification.addOtherDevices(context);
		notification.setJson(json);
        notification.setEventType("createNote");
        // cTime is set a second time just before saving, so it can be a second later than the
        // timestamp.
        notification.setCTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
        notification.setAsUndone();
        EventRepository notifications = EventRepositoryFactory.create(context);
        notifications.insertOrRefresh(notification, true);
        notifications.resetSync();
   }
        
}
