package com.brarinix.fenrinia.api.sync2;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.AgendaDao;
import com.brarinix.fenrinia.api.agenda.GroupFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agenda events: rows with status "new" or "edited" are queued (five a run), "sync" went to the
 * server or came from it. Downloaded events are saved through AgendaDao's sync path, which
 * announces an event it did not hold with message 86.
 */
public final class AgendaContainer extends TypedContainer {

    public AgendaContainer(Context context) {
        super(context, "agenda");
    }

    private AgendaDao dao() {
        AgendaDao dao = new AgendaDao(context);
        dao.open();
        return dao;
    }

    @Override
    public List<SyncEntity> getEntitiesToSend() {
        List<SyncEntity> entities = new ArrayList<>();
        for (GroupFilter event : dao().getUnsynced(5)) {
            try {
                entities.add(newEntity(event.getId(), event.getTimeInit(), toJson(event)));
            } catch (JSONException e) {
                // An event that can't be written is left out of this run.
            }
        }
        return entities;
    }

    @Override
    protected void mark(SyncEntity entity, boolean sent) {
        if (!sent) {
            return;
        }
        AgendaDao dao = dao();
        GroupFilter event = dao.findById(entity.getId());
        if (event.getId() > 0) {
            event.setStatus("sync");
            dao.update(event);
        }
    }

    @Override
    protected void store(SyncEntity entity) throws JSONException {
        dao().saveWithOptions(fromJson(entity.getData()), true, false);
    }

    private static JSONObject toJson(GroupFilter event) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("eventKey", event.getEventKey());
        json.put("appointmentName", event.getAppointmentName());
        json.put("type", event.getType());
        json.put("timeInit", event.getTimeInit());
        json.put("timeEnd", event.getTimeEnd());
        json.put("allDay", event.isAllDay());
        json.put("active", event.isActive());
        json.put("repeatType", event.getRepeatType());
        json.put("startDate", event.getStartDate());
        json.put("endDate", event.getEndDate());
        json.put("notificationTime", event.getNotificationTime());
        json.put("notificationType", event.getNotificationType());
        json.put("location", event.getLocation());
        json.put("place", event.getPlace());
        json.put("idCreator", event.getIdCreator());
        json.put("participantsIds", new JSONArray(event.getParticipantIds() == null
                ? new ArrayList<String>() : event.getParticipantIds()));
        return json;
    }

    private static GroupFilter fromJson(JSONObject json) {
        GroupFilter event = new GroupFilter();
        event.setEventKey(json.optString("eventKey", null));
        event.setAppointmentName(json.optString("appointmentName", null));
        event.setType(json.optString("type", "agenda"));
        event.setTimeInit(optInteger(json, "timeInit"));
        event.setTimeEnd(optInteger(json, "timeEnd"));
        event.setAllDay(json.optBoolean("allDay"));
        event.setActive(json.optBoolean("active", true));
        event.setRepeatType(optInteger(json, "repeatType"));
        event.setStartDate(optInteger(json, "startDate"));
        event.setEndDate(optInteger(json, "endDate"));
        event.setNotificationTime(json.optInt("notificationTime"));
        event.setNotificationType(optInteger(json, "notificationType"));
        event.setLocation(json.optJSONObject("location"));
        event.setPlace(json.optJSONObject("place"));
        event.setIdCreator(json.optLong("idCreator"));
        List<String> participants = new ArrayList<>();
        JSONArray ids = json.optJSONArray("participantsIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            participants.add(ids.optString(i));
        }
        event.setParticipantIds(participants);
        return event;
    }

    private static Integer optInteger(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optInt(key);
    }
}
