package com.brarinix.fenrinia.api.data.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.brarinix.fenrinia.api.agenda.TableStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The content provider behind this package's contracts: content://(zm_api_authority)/(path)
 * answers from the table of the store that notifies that URI.
 */
public class DataProvider extends ContentProvider {

	/** Contract path to table. Messages and device communications are rows of notifications. */
	private static final Map<String, String> TABLES = new HashMap<String, String>();

	static {
		TABLES.put("notifications", "notifications");
		TABLES.put("messages", "notifications");
		TABLES.put("deviceCommunications", "notifications");
		TABLES.put("devices", "devices");
		TABLES.put("alerts", "alerts");
		TABLES.put("notes", "notes");
		TABLES.put("readings", "readings");
		TABLES.put("familyMessages", "familyMessages");
	}

	/** The table that a contract URI names, notifying that URI. */
	private static final class Table extends TableStore {

		Table(Context context, Uri uri) {
			super(context);
			List<String> segments = uri.getPathSegments();
			tableName = segments.size() == 1 || segments.size() == 2 ? TABLES.get(segments.get(0)) : null;
			notifyUri = uri;
			if (tableName == null) throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String getName() {
			return tableName;
		}
	}

	/** The selection narrowed to the row whose id ends an item URI. */
	private static String select(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) return selection;
		String row = "rowid = " + ContentUris.parseId(uri);
		return selection == null || selection.length() == 0 ? row : row + " AND (" + selection + ")";
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = new Table(getContext(), uri).queryRecords(projection, select(uri, selection), selectionArgs, null, sortOrder, null);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + uri.getAuthority() + "." + new Table(getContext(), uri).getName();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Table table = new Table(getContext(), uri);
		long id = table.insert(values);
		table.notifyChanged();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Table table = new Table(getContext(), uri);
		int count = table.getDatabase().update(table.getName(), values, select(uri, selection), selectionArgs);
		table.notifyChanged();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Table table = new Table(getContext(), uri);
		int count = table.deleteRecords(select(uri, selection), selectionArgs);
		table.notifyChanged();
		return count;
	}
}
