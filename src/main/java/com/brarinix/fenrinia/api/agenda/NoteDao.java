package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.brarinix.fenrinia.api.data.providers.NotesContract;
import com.brarinix.fenrinia.api.util.Logger;

/**
 * Store for the "notes" table, keyed in practice by the note key.
 */
public final class NoteDao extends TableStore {

	NoteDao(Context context) {
		super(context);
		this.tableName = "notes";
		this.notifyUri = new NotesContract(context).getContentUri();
	}

	/**
	 * A note whose key is already stored updates that row. A note without a key is a new one
	 * written here: it gets a key (made as agenda event keys are) and its creation time. The note
	 * keeps its row id.
	 */
	public long saveNote(NoteRecord note) {
		if (note.getNoteKey() == null) {
			note.setNoteKey(new AgendaDao(context).newEventKey());
			note.setCreatedAt(System.currentTimeMillis());
		}
		NoteRecord stored = getNoteByKey(note.getNoteKey());
		if (stored.getId() > 0) {
			note.setId(stored.getId());
		}
		ContentValues values = new ContentValues();
		values.put("_noteKey", note.getNoteKey());
		values.put("_status", note.getStatus());
		values.put("_idCreator", String.valueOf(note.getIdCreator()));
		values.put("_active", note.isActive() ? 1 : 0);
		values.put("_cTime", note.getCreatedAt());
		values.put("_properties", note.getProperties().toString());
		note.setId(saveOrUpdate(values, note.getId()));
		return note.getId();
	}

	/** Returns an empty note with id 0 when no row has the key. */
	public NoteRecord getNoteByKey(String noteKey) {
		Cursor cursor = queryRecords(null, "_noteKey=?", new String[] { String.valueOf(noteKey) }, null, null, "1");
		NoteRecord note = cursor.moveToFirst() ? cursorToNote(cursor) : new NoteRecord();
		cursor.close();
		return note;
	}

	/** Notes created or edited here and not yet sent. */
	public List<NoteRecord> getUnsyncedNotes() {
		List<NoteRecord> notes = new ArrayList<NoteRecord>();
		Cursor cursor = queryRecords(null, "_status=? OR _status=?", new String[] { "new", "edited" }, null, "_cTime asc", null);
		while (cursor.moveToNext()) {
			notes.add(cursorToNote(cursor));
		}
		cursor.close();
		return notes;
	}

	/** Reads the cursor's current row. */
	public NoteRecord cursorToNote(Cursor cursor) {
		NoteRecord note = new NoteRecord();
		note.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		note.setNoteKey(cursor.getString(cursor.getColumnIndex("_noteKey")));
		note.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
		note.setIdCreator(cursor.getLong(cursor.getColumnIndex("_idCreator")));
		note.setActive(cursor.getInt(cursor.getColumnIndex("_active")) == 1);
		note.setCreatedAt(cursor.getLong(cursor.getColumnIndex("_cTime")));
		try {
			note.setProperties(new JSONObject(cursor.getString(cursor.getColumnIndex("_properties"))));
		} catch (JSONException e) {
			Logger.warn(getClass().getName(), "Could not convert string to json data: " + e.getMessage());
		}
		return note;
	}
}
