/*
 * Implements RecordStore over a NoteDao fetched from StoreFactory on each call. A failed lookup is
 * logged and becomes null, which insert answers with 0 and the readers with null. insertAndRefresh
 * chains insert with a refresh on a freshly fetched DAO.
 */
package com.brarinix.fenrinia.api.notes;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.brarinix.fenrinia.api.agenda.NoteDao;
import com.brarinix.fenrinia.api.agenda.NoteRecord;
import com.brarinix.fenrinia.api.agenda.StoreFactory;

import java.util.List;

final class RecordStoreImpl implements RecordStore {
	private Context context = null;

	RecordStoreImpl(final Context ctxt) {
		context = ctxt;
	}

	private NoteDao getDao() {
		NoteDao dao = null;

		try {
			dao = StoreFactory.getContactStore(context);
		} catch (Exception ex) {
			Log.e(this.getClass().getName(), "Could not get DAO from factory");
		}

		return dao;
	}

	public final long insert(final NoteRecord rec) {
		final NoteDao dao = getDao();
		final long note = 0L;
		long newId = 0L;

		if (dao == null)
			return note;

		dao.open();
		newId = dao.saveNote(rec);

		return newId;
	}

	public final NoteRecord findByKey(final String key) {
		final NoteDao dao = getDao();

		if (dao == null)
			return null;

		dao.open();
		final NoteRecord rec = dao.getNoteByKey(key);

		return rec;
	}

	public final NoteRecord fromCursor(final Cursor cursor) {
		final NoteDao dao = getDao();
		final NoteRecord rec = dao.cursorToNote(cursor);

		return rec;
	}

	/**
	 * The refresh runs only after insert returned a positive id, on a second DAO from the factory
	 * that is opened first; a result of 0 skips it and is returned as is.
	 */
	public final long insertAndRefresh(final NoteRecord rec) {
		final NoteDao dao = getDao();

		if (dao == null)
			return 0L;

		final long result = this.insert(rec);

		if (result > 0L) {
			final NoteDao refreshDao = getDao();

			if (refreshDao != null) {
				refreshDao.open();
				refreshDao.refresh();
			}
		}

		return result;
	}

	/**
	 * Returns whatever getUnsyncedNotes yields, an empty list included, and null only when no DAO
	 * was obtained.
	 */
	public final List<NoteRecord> getAll() {
		final NoteDao dao = getDao();

		if (dao == null)
			return null;

		dao.open();
		final List<NoteRecord> all = dao.getUnsyncedNotes();

		return all;
	}

}
