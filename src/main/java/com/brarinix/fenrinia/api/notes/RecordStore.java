/*
 * Declares storage operations for NoteRecord values; getNote is another name for findByKey and
 * adds no behavior.
 */
package com.brarinix.fenrinia.api.notes;

import android.database.Cursor;

import com.brarinix.fenrinia.api.agenda.NoteRecord;

import java.util.List;

public interface RecordStore {
	NoteRecord findByKey(String trackingId);
	long insert(NoteRecord rec);
	NoteRecord fromCursor(Cursor cursor);
	long insertAndRefresh(NoteRecord rec);
	List<NoteRecord> getAll();

	default NoteRecord getNote(String noteKey) {
		return findByKey(noteKey);
	}
}
