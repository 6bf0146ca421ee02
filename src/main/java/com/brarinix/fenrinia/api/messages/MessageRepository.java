package com.brarinix.fenrinia.api.messages;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.AgendaDao;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.locator.DeviceManager;

import java.util.List;
import java.util.Map;

/**
 * The agenda events as the screens read and write them, over AgendaDao.
 */
public final class MessageRepository {

    private final Context context;
    private final AgendaDao dao;

    MessageRepository(Context context) {
        this.context = context;
        dao = new AgendaDao(context);
        dao.open();
    }

    public long save(GroupFilter event) {
        return dao.save(event);
    }

    public long addMessage(GroupFilter event) {
        return dao.save(event);
    }

    /** Deleting an event keeps it, inactive, so the sync tells the family. */
    public void hideMessage(GroupFilter event) {
        event.setActive(false);
        dao.save(event);
    }

    public GroupFilter getMessageById(Long id) {
        return dao.findById(id);
    }

    public GroupFilter getMessageByKey(String eventKey) {
        return dao.findByEventKey(eventKey);
    }

    /** The events of a day; month is Calendar's (0 = January). */
    public List<GroupFilter> getMessagesPage(int year, int month, int day) {
        return dao.getEventsOnDate(year, month, day);
    }

    /** The coming events with an alarm, but for the ids already notified. */
    public List<GroupFilter> getMessagesByTypes(int[] notified) {
        return dao.getNextNotifications(notified);
    }

    public List<GroupFilter> getAllMessages() {
        return dao.getNextNotifications(null);
    }

    /** The nearest events, keyed by their next start in Unix seconds. */
    public Map<Integer, GroupFilter> getMessageMap() {
        return dao.getNearestEvents();
    }

    /** The event's next start in Unix seconds, or -1 when it has none to come. */
    public int getMessageType(GroupFilter event) {
        return AgendaDao.nextOccurrence(event);
    }

    public String getCurrentOwnerId() {
        Device device = DeviceManager.getInstance(context).getDevice();
        return device != null ? device.getDeviceId() : null;
    }

    /** Its creator, an admin or a parent may edit an event. */
    public boolean isAllowed(GroupFilter event) {
        Device device = DeviceManager.getInstance(context).getDevice();
        return device != null && (device.isAdminOrParent() || device.getDeviceId().equals(event.getOwnerId()));
    }
}
