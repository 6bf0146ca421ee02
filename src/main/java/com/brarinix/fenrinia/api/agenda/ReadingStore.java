/*
 * Maps Reading objects to rows of the readings table through the query, delete and save helpers of
 * TableStore. saveReading flattens a reading into columns, including the hour and minute of its
 * timestamp and the payload as text, and cursorToReading turns a row back into a Reading. While
 * visibleOnly is true, the lookups add a _visibility = '1' filter. The unsent and queued queries
 * also skip rows whose JSON text contains a fromRealTime key. resetQueuedReadings moves readings
 * from status 'q' back to 'n' by rewriting each one with saveReading.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.brarinix.fenrinia.api.data.providers.ReadingsContract;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;

public final class ReadingStore extends TableStore {
	
	/**
	 * When true, the read queries add _visibility = '1' to their filters.
	 */
	Boolean visibleOnly = true;
	
	ReadingStore(Context ctxt) {
		super(ctxt);
		tableName = "readings";
		notifyUri = new ReadingsContract(ctxt).getContentUri();
	}
	
	public final long saveReading(Reading thisReading){
	    // For a reading that already has a row, other rows with the same device and timestamp are
	    // removed first, so each device and timestamp keeps only this row's id.
	    if (thisReading.getId() != 0) {
	        //If this is a real DB entry, delete the old data for this timestamp
	        //If there is no id, this is a new entry and we don't need to do this.
	        final String delete = "_deviceId = ? AND " + "_timestamp = ? AND "
	                + "_id != ? ";
	        final String[] delargs = {thisReading.getDeviceId(),
	                String.valueOf(thisReading.getTimestamp()), String.valueOf(thisReading.getId())};
	        super.deleteRecords(delete, delargs);
	    }
		// A creation time of 0 means unset. It is filled with the current Unix seconds and written
		// back to the reading, so later saves keep the same value.
		final int cTime = thisReading.getCTime() == 0 ? ApiUtils.toUnixSeconds(Calendar.getInstance()) : thisReading.getCTime();
		if (thisReading.getCTime() == 0) {
		    thisReading.setCTime(cTime);
		}

		// The hour and minute come from the reading timestamp, not from the creation time, and use
		// the default time zone. For example, a timestamp of 3600 in UTC stores _hour 1 and
		// _minute 0.
		final Date cd = new Date(ApiUtils.secondsToMillis(thisReading.getTimestamp()));
		final Calendar ccal = Calendar.getInstance(Locale.getDefault());
		ccal.setTime(cd);

		int hour = ccal.get(Calendar.HOUR_OF_DAY);
		int minute = ccal.get(Calendar.MINUTE);
		final ContentValues values = new ContentValues();
		values.put("_hour", hour);
		values.put("_minute", minute);
		values.put("_deviceId", thisReading.getDeviceId());
		values.put("_timestamp", thisReading.getTimestamp());
		values.put("_status", thisReading.getStatus());
		values.put("_cTime", thisReading.getCTime());
		// The payload must be set before saving, because it is dereferenced here to produce its
		// JSON text.
		values.put("_jsonData", thisReading.getData().toString());
		values.put("_visibility", thisReading.getVisibility());
		return super.saveOrUpdate(values, thisReading.getId());
	}


	@Override
	public final void onVersion(int version) {
	    // Deletes every row created before the given value, treating it as a cutoff in the same
	    // seconds as _cTime.
	    String where = " _cTime < " + version;
	    super.deleteRecords(where, null);
	}


	public final Reading getOldestReading(String deviceId) {
	  //Get the oldest reading in the database for the current device
	    String query = "";
	    if (visibleOnly) {
	        // With both filters the clause reads _visibility = '1' AND _deviceId = 'abc' for
	        // device abc; with neither it stays empty.
	        query += "_visibility = '1" + "'";
	    }
	    if (deviceId != null) {
	        if (query != "") {
	            query += " AND ";
	        }
	        query += "_deviceId = " + DatabaseUtils.sqlEscapeString(deviceId);
	    }
		final String sort = "_timestamp asc ";
		// Ascending timestamp order with a limit of 1 returns the oldest row. When no row matches,
		// cursorToReading sees a count of 0 and returns an empty Reading instead of null.
		Cursor remCursor = queryRecords(null, query, null, null, sort, "1");
		if (remCursor == null) {
			return null;
		}
		remCursor.moveToFirst();
		Reading thisReading = cursorToReading(remCursor);
		remCursor.close();
		return thisReading;
	}

	public final Reading getNewestReading(String deviceId) {
	  //Get the newest reading in the database for the current device
        String query = "";
        if (visibleOnly) {
            query += "_visibility = '1" + "'";
        }
        if (deviceId != null) {
            if (query != "") {
                query += " AND ";
            }
            query += "_deviceId = " + DatabaseUtils.sqlEscapeString(deviceId);
        }
		final String sort = "_timestamp desc ";
		// The same query as getOldestReading, sorted descending, so the single row returned is the
		// newest one.
		Cursor remCursor = queryRecords(null, query, null, null, sort, "1");
		if (remCursor == null) {
			return null;
		}
		remCursor.moveToFirst();
		Reading thisReading = cursorToReading(remCursor);
		remCursor.close();
		return thisReading;
	}

	public final Reading getLatestReading() {
	    // Passing null drops the device filter, so the newest reading across all devices is
	    // returned.
	    return getNewestReading(null);
	}

	public final Reading getReadingById(long id) {
	    Cursor remCursor;
	    remCursor = queryById(id);
	    if (remCursor == null) {
	        // A missing cursor yields a blank Reading with id 0, not null.
	        return new Reading();
	    }
	    Reading thisReading = cursorToReading(remCursor);
	    remCursor.close();
	    return thisReading;
	}


	public final List<Reading> getUnsentReadings(String limit){
		// The device id comes from the settings store; String.valueOf turns a null id into the
		// text "null" before it is escaped.
		final String deviceId = SettingsStoreFactory.create(context).getValue("deviceId");
		String query = "_deviceId = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceId)) + " AND "+
					"_status = 'n'";
		// Skip readings that come from real-time tracking
		query += " AND _jsonData not like '%\"fromRealTime\"%' ";

		if (visibleOnly) {
		    query += " AND _visibility = '1'";
		}
		Cursor remCursor = null;
		try {
			List<Reading> thisList = new ArrayList<Reading>();
			// limit is passed straight through as the SQL row limit, so a null limit returns every
			// match.
			remCursor = queryRecords(null, query, null, null, null, limit);

			if(remCursor == null) {
				return thisList;
			}
			if (remCursor.getCount() == 0) {
				remCursor.close();
				return thisList;
			}
			remCursor.moveToFirst();

			while (!remCursor.isAfterLast()) {
				thisList.add(cursorToReading(remCursor));
				remCursor.moveToNext();
			}
			remCursor.close();
			return thisList;
		} catch (java.lang.IllegalStateException ise) {
			Logger.error(getClass().getName(), "getUnsentReadings IllegalStateException: " + ise.getMessage());
			if (remCursor != null && !remCursor.isClosed()) {
				remCursor.close();
			}
			return new ArrayList<Reading>();
		}
	}

	/**
	 * Reset all queued readings to new status
	 */
	public final void resetQueuedReadings() {
		String deviceId = SettingsStoreFactory.create(context).getValue("deviceId");
		String query = "_deviceId = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceId)) + " AND "+
				"_status = 'q'";
		// Skip readings that come from real-time tracking
		query += " AND _jsonData not like '%\"fromRealTime\"%' ";
		if (visibleOnly) {
		    query += " AND _visibility = '1'";
		}
		Cursor cursor = queryRecords(null, query, null, null, null, null);

		if(cursor == null) {
			return;
		}
		if (cursor.getCount() == 0) {
			cursor.close();
			return;
		}
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Reading rdng = cursorToReading(cursor);
			rdng.setStatus("n");
			// Each save keeps the row's id, so the row is updated in place, and other rows with
			// the same device and timestamp are deleted.
			saveReading(rdng);
			cursor.moveToNext();
		}
		cursor.close();
	}

	public final List<Reading> getReadingsBetween(int firstTime, int lastTime){
		SettingsStoreFactory.create(context);
		// SQL between includes both ends, so 100 and 200 match timestamps 100 through 200
		// inclusive.
		String query = "_timestamp between " + firstTime +
					" AND " + lastTime;
		if (visibleOnly) {
		    query += " AND _visibility = '1'";
		}
		return queryReadings(query);
	}


	// Gets a single reading by deviceid + timestamp
	public final Reading getReadingByDeviceAndTimestamp(String deviceid, int timestamp){
		String query = "_deviceId = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceid)) + "  AND "+
				"_timestamp = " + timestamp;
		if (visibleOnly) {
		    query += " AND _visibility = '1'";
		}
		Cursor thisCursor = queryWhere(query);
		thisCursor.moveToFirst();
		// When no row matches, the count is 0 and an empty Reading comes back.
		Reading r = cursorToReading(thisCursor);
		thisCursor.close();
		return r;
	}

	private List<Reading> queryReadings(String query) {

		List<Reading> thisList = new ArrayList<Reading>();

		Cursor locCursor = queryWhere(query);

		if(locCursor == null) {
			return thisList;
		}

		if (locCursor.getCount() == 0) {
			locCursor.close();
			return thisList;
		}
		locCursor.moveToFirst();

		while (!locCursor.isAfterLast()) {
			thisList.add(cursorToReading(locCursor));
			locCursor.moveToNext();
		}
		locCursor.close();
		return thisList;
	}

	/**
	 * Returns a Reading that corresponds to cursor object
	 */
	private Reading cursorToReading(Cursor locCursor){
		// A null or empty cursor yields a blank Reading with id 0. Otherwise the cursor must
		// already be positioned on a row.
		Reading thisReading = new Reading();
		if(locCursor == null) {
			return thisReading;
		}
		if (locCursor.getCount() == 0) {
			return thisReading;
		}

		thisReading.setId(locCursor.getLong(locCursor.getColumnIndex("_id")));
		thisReading.setCTime(locCursor.getInt(locCursor.getColumnIndex("_cTime")));
		thisReading.setDeviceId(locCursor.getString(locCursor.getColumnIndex("_deviceId")));
		thisReading.setStatus(locCursor.getString(locCursor.getColumnIndex("_status")));
		thisReading.setTimestamp(locCursor.getInt(locCursor.getColumnIndex("_timestamp")));
		// setVisibility writes into a new JSON object because the payload is still null at this
		// point. The setData call below replaces that object, so after a successful parse the
		// visibility comes from the stored JSON; only when parsing fails does this column value
		// remain in the payload.
		thisReading.setVisibility(locCursor.getInt(locCursor.getColumnIndex("_visibility")));
		try {
			String jdata = locCursor.getString(locCursor.getColumnIndex("_jsonData"));
			thisReading.setData(new JSONObject(jdata));
		} catch(JSONException jse){
			// If the stored text is not valid JSON, the Reading is still returned, carrying its
			// column values and a payload that holds only the visibility.
			Logger.warning(getClass().getName(), "Could not convert string to json data: "+jse.getMessage());
		}
		return thisReading;
	}
}
