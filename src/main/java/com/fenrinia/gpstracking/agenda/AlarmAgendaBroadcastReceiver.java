/*
 * Handles an agenda alarm broadcast whose extras carry an int array of agenda ids under "list".
 * For each id it loads the agenda, builds the reminder text from its notification type, fills an
 * EventDraft that opens an activity by event key, and records a notificationAgenda event through
 * AgendaSync. The same id array is then passed to AgendaEditorBase.scheduleAlarms.
 */
package com.fenrinia.gpstracking.agenda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.events.EventDraft;
import com.brarinix.fenrinia.api.messages.MessageRepository;
import com.brarinix.fenrinia.api.messages.MessageRepositoryFactory;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.NewAppointmentActivity;
import com.fenrinia.gpstracking.ui.ViewEventActivity;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

public class AlarmAgendaBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventReporter.sendEvent(ZmApplication.appContext, "agenda", "notification", "tap", "view");
        Bundle mBundle = intent.getExtras();
        // Assumes the extras and the "list" array are present; each entry is an agenda message id,
        // widened to Long for the lookup.
        int[] intArrayAlarm = mBundle.getIntArray("list");
        MessageRepository messageRepository = MessageRepositoryFactory.create(ZmApplication.appContext);
        for (int i = 0; i < intArrayAlarm.length; i++) {
            GroupFilter agenda = messageRepository.getMessageById(Long.valueOf(intArrayAlarm[i]));
            String[] notificationTypes = ZmApplication.appContext.getResources().getStringArray(R.array.agenda_notification_types);
            String content;
            // Type 1 means the event starts now; any other type indexes agenda_notification_types,
            // so type 2 puts the array's third entry in place of |time|.
            if (agenda.getNotificationType().intValue() == 1) {
                content = ZmApplication.appContext.getString(R.string.agenda_notification_starts_now);
            } else {
                content = ZmApplication.appContext.getString(R.string.agenda_notification_message).replace("|time|", notificationTypes[agenda.getNotificationType().intValue()]);
            }
            EventDraft bean = MessageRelay.nextSource();
            bean.setLocation(ZmApplication.appContext.getString(R.string.agenda_notification_title) + " " + agenda.getTitle());
            bean.setTitle(content);
            bean.setType("device-appnotification");
            bean.setAgendaId("agendaNotification");


            // Agendas the repository allows open NewAppointmentActivity and all others open
            // ViewEventActivity; both get the event key to find the agenda.
            if (MessageRepositoryFactory.create(ZmApplication.appContext).isAllowed(agenda)) {
                Intent intent2 = new Intent(ZmApplication.appContext, NewAppointmentActivity.class);
                intent2.putExtra("eventKey", agenda.getEventKey());
                bean.setIntent(intent2);
            } else {
                Intent intent2 = new Intent(ZmApplication.appContext, ViewEventActivity.class);
                intent2.putExtra("eventKey", agenda.getEventKey());
                bean.setIntent(intent2);
            }

            bean.clear();
            AgendaSync.sendNotificationAgenda(ZmApplication.appContext, agenda);
        }
        AgendaEditorBase.scheduleAlarms(intArrayAlarm);

    }

}
