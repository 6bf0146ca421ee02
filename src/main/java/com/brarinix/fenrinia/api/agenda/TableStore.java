package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.brarinix.fenrinia.api.model.DatabaseHelper;

/**
 * Base of the table stores: one table of the app's database, and the content URI whose observers
 * are told of changes.
 */
public class TableStore {

	private static DatabaseHelper helper;
	private static Context helperContext;

	protected Context context;
	protected String tableName;
	protected Uri notifyUri;
	private SQLiteDatabase database;

	public TableStore(Context context) {
		this.context = context;
	}

	/** One helper for the application, so every store shares one connection. */
	private static synchronized DatabaseHelper getHelper(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (helper == null || helperContext != app) {
			helper = new DatabaseHelper(app);
			helperContext = app;
		}
		return helper;
	}

	public SQLiteDatabase getDatabase() {
		if (database == null || !database.isOpen()) {
			database = getHelper(context).getWritableDatabase();
		}
		return database;
	}

	public void open() {
		getDatabase();
	}

	public void openDatabase() {
		open();
	}

	public void prepare() {
		open();
	}

	public void closeDatabase() {
		database = null;
	}

	public Cursor queryRecords(String[] columns, String where, String[] args, String groupBy, String orderBy, String limit) {
		return getDatabase().query(tableName, columns, where, args, groupBy, null, orderBy, limit);
	}

	public Cursor queryWhere(String where) {
		return queryRecords(null, where, null, null, null, null);
	}

	public Cursor query(String where, String orderBy) {
		return queryRecords(null, where, null, null, orderBy, null);
	}

	public Cursor queryAll() {
		return queryRecords(null, null, null, null, null, null);
	}

	/** The cursor comes back on its first row. */
	public Cursor queryById(long id) {
		Cursor cursor = queryRecords(null, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	public long insert(ContentValues values) {
		return getDatabase().insert(tableName, null, values);
	}

	/** Writes the row under the given id, replacing any row that has it. */
	public long saveRecord(ContentValues values, long id, boolean notify) {
		values.put("_id", id);
		long result = getDatabase().replace(tableName, null, values);
		if (notify) notifyChanged();
		return result;
	}

	/** Inserts when id is 0, else updates that row; returns the row id. The lists on the store's URI reload. */
	public long saveOrUpdate(ContentValues values, long id) {
		if (id == 0) {
			id = insert(values);
		} else {
			getDatabase().update(tableName, values, "_id=?", new String[] { String.valueOf(id) });
		}
		notifyChanged();
		return id;
	}

	public int deleteRecords(String where, String[] args) {
		return getDatabase().delete(tableName, where, args);
	}

	/** Deletes the rows whose _timestamp is before the given Unix time. */
	public void deleteBefore(int timestamp) {
		deleteRecords("_timestamp < ?", new String[] { String.valueOf(timestamp) });
	}

	/** Purges the rows older than the given cutoff. */
	public void onVersion(int version) {
		deleteBefore(version);
	}

	public void notifyChanged() {
		if (notifyUri != null) context.getContentResolver().notifyChange(notifyUri, null);
	}

	public void refresh() {
		notifyChanged();
	}

	public void flush() {
		notifyChanged();
	}
}
