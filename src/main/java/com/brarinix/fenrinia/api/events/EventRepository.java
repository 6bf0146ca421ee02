/*
 * Declares the operations on stored Notification3 records: lookups by id, name or key, inserts,
 * filtered reads, deletes and a sync switch. The default methods only add other names for the same
 * calls and forward to them.
 */
package com.brarinix.fenrinia.api.events;

import android.database.Cursor;

import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.agenda.Notification3;

import java.util.List;

public interface EventRepository {
	void clearAll();
	Notification3 findById(long id);
	void deleteForAgenda(GroupFilter gf);
	void setSyncEnabled(boolean enabled);
	Notification3 findByName(String name);
	void resetSync();
	void deleteBySender(String senderDevId);
	Notification3 findByKey(String eventId);
	Notification3 fromCursor(Cursor cursor);
	List<Notification3> getAll();
	long insert(Notification3 rec);
	long insertOrRefresh(Notification3 rec, boolean refresh);
	List<Notification3> filterBy(String[] permission, String senderDevId);
	List<Notification3> getAllPending();

	// The names other callers use for findById.
	default Notification3 getEvent(long id) {
		return findById(id);
	}

	default Notification3 getNotification(long id) {
		return findById(id);
	}

	// The names other callers use for insert and insertOrRefresh.
	default long save(Notification3 rec, boolean refresh) {
		return insertOrRefresh(rec, refresh);
	}

	default long saveNotification(Notification3 rec, boolean refresh) {
		return insertOrRefresh(rec, refresh);
	}

	/**
	 * update forwards to insert, not insertOrRefresh, so no refresh flag takes part in it.
	 */
	default long update(Notification3 rec) {
		return insert(rec);
	}
}
