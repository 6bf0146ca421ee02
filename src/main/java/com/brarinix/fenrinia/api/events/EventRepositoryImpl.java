/*
 * Implements EventRepository on a NotificationDao that getDao fetches from StoreFactory anew on
 * each call, and opens it before most reads and writes; sync changes go through the app sync from
 * SyncFactory. The Context given at construction is the only state. insertOrRefresh builds on
 * insert and clearAll, so a successful save can be followed by a store refresh.
 */
package com.brarinix.fenrinia.api.events;

import android.content.Context;
import android.database.Cursor;

import com.brarinix.fenrinia.api.agenda.NotificationDao;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.agenda.TableStore;
import com.brarinix.fenrinia.api.sync.NotificationSync;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class EventRepositoryImpl implements EventRepository {
	private Context context = null;

	EventRepositoryImpl(final Context ctxt) {
		context = ctxt;
	}

	public final Notification3 findByKey(final String eventId) {
		return getDao().findLatestMatchingJson(eventId);
	}

	public final Notification3 findById(final long key) {
		final NotificationDao dao = getDao();

		if (dao == null)
			return null;

		dao.open();
		final Notification3 not = dao.getNotificationById(key);

		return not;
	}

	public final Notification3 findByName(final String name) {
		final NotificationDao dao = getDao();

		if (dao == null)
			return null;

		dao.open();
		return dao.findLatestByJsonData(name);
	}

	public final List<Notification3> getAll() {
		final NotificationDao dao = getDao();

		if (dao == null)
			return null;

		dao.open();
		final List<Notification3> all = dao.getAllNotifications();

		// An empty result is returned as null, not as an empty list, so null here means either no
		// DAO or no records.
		if (all.size() == 0)
			return null;

		return all;
	}

	public final Notification3 fromCursor(final Cursor cursor) {
		final NotificationDao dao = getDao();
		final Notification3 rec = dao.fromCursor(cursor);
		 
		return rec;
	}
	
	public final long insert(final Notification3 rec) {
		final NotificationDao dao = getDao();
		long newId = 0L;

		if (dao == null)
			return newId;

		dao.open();
		newId = dao.saveNotification(rec);

		return newId;
	}

	/**
	 * Any factory exception is logged and swallowed, so callers get null instead; nothing is
	 * cached, so each call asks the factory again.
	 */
	private NotificationDao getDao() {
		NotificationDao dao = null;

		try {
			dao = StoreFactory.getMessageStore(context);
		} catch (Exception ex) {
			Logger.error(this.getClass().getName(), "Could not get DAO from factory");
		}

		return dao;
	}

	public final void resetSync() {
		setSyncEnabled(false);
	}

	/**
	 * prepare runs before setUrgent; any failure is logged with its stack trace and not rethrown,
	 * so callers cannot tell whether the flag was applied.
	 */
	public final void setSyncEnabled(final boolean enabled) {
		NotificationSync sync;
		
		try {
			sync = SyncFactory.getAppSync(context);
			sync.prepare();
			sync.setUrgent(enabled);
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Error: " + e.getMessage());
			e.printStackTrace();
		}
		 
	}

	public void clearAll() {
		final NotificationDao dao = getDao();

		if (dao == null)
			return;

		dao.open();
		dao.refresh();
	}

	/**
	 * Only createAgenda rows are removed, and the id is matched as an unquoted JSON number, e.g. 7
	 * matches "agendaId":7} but not "agendaId":"7".
	 */
	public void deleteForAgenda(GroupFilter gf) {
		// quotes are doubled so the id cannot end the SQL string literal
		final String agendaId = String.valueOf(gf.getAgendaId()).replace("'", "''");
		final String query = " _eventType = 'createAgenda' and (_jsonData like '%\"agendaId\":" +
			agendaId + ",%' or _jsonData like '%\"agendaId\":" + agendaId + "}%')"; 

		// The id must be followed by ',' or '}', so agendaId 12 does not match 123.
		getDao().deleteRecords(query, null);
	}

	/**
	 * clearAll runs only when refresh is true and insert gave a positive id, so a save that
	 * returned 0 never refreshes.
	 */
	public long insertOrRefresh(Notification3 rec, boolean refresh) {
		final NotificationDao dao = getDao();

		if (dao == null)
			return 0L;

		final long newId = insert(rec);

		if ((newId > 0) && (refresh))
			clearAll();

		return newId;
	}

	/**
	 * An empty sender id deletes nothing and a null one throws on length(); otherwise rows whose
	 * JSON holds that quoted senderDeviceId are removed.
	 */
	public void deleteBySender(String senderId) {
		final TableStore tableStore = getDao();

		if (senderId.length() > 0) {
			// quotes are doubled so the id cannot end the SQL string literal
			String rawQuery = " _jsonData like '%\"senderDeviceId\":\"" + senderId.replace("'", "''")
				+ "\"%'"; 

			tableStore.deleteRecords(rawQuery, null);
		}
	}

	/**
	 * A null senderDevId or permission skips that test; otherwise the sender must match ignoring
	 * case and the status permission must equal one array entry.
	 */
	public List<Notification3> filterBy(String[] permission, String senderDevId) {
		final List<Notification3> all = getDao().getDeviceJoinPermissionNotifications();
		final List<Notification3> filtered = new ArrayList<Notification3>();
		
		for (Notification3 not : all) {
			if (((senderDevId == null) || (senderDevId != null && not.getSenderDeviceId().equalsIgnoreCase(senderDevId))) &&
			    ((permission == null) || ( permission != null && Arrays.asList(permission).contains(not.getStatusPermission())))
			    ) {
				filtered.add(not);
			}
		}
		
		return filtered;
	}
	
	public final List<Notification3> getAllPending() {
		final NotificationDao dao = getDao(); 
		return dao.getRealTimeActiveNotifications();
	}
}
