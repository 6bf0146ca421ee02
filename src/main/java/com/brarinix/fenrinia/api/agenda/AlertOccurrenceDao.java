/*
 * Persists AlertOccurrence records in the "alert_occurrences" table through TableStore's query,
 * save and delete helpers. saveOccurrence upserts by foreign id, getRecentOccurrences reads rows
 * newest first, and onVersion prunes old rows. Every read goes through cursorToOccurrence, and the
 * list path closes its cursor.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlertOccurrenceDao extends TableStore {	
    AlertOccurrenceDao(Context context) {
        super(context);
        
        tableName = "alert_occurrences";
    }
    
    /**
     * Saves alert occurrence record into database.
     */
    public final long saveOccurrence( final AlertOccurrence record ){
    	// A row with the same foreign id is looked up first, so the save updates that row instead
    	// of adding a duplicate.
    	final String _foreignId = record.getForeignId();
    	// escape single quotes for the SQL string literal
    	final String escapedForeignId = _foreignId == null ? null : _foreignId.replace("'", "''");
    	
        final Cursor cursor = super.queryRecords(
        			null,
        			"_foreignId = '" + escapedForeignId + "'",
        			null,
        			null,
        			null,
        			null );
        cursor.moveToFirst();
        AlertOccurrence current = cursorToOccurrence( cursor );
        cursor.close();
        
        // cursorToOccurrence returns a blank occurrence with row id 0 for an empty cursor, so only
        // a positive id means a matching row exists.
        if( current.getRowId() > 0L ){
        	record.setRowId(current.getRowId());
        }
        
    	// Unsynced records get the current time in Unix seconds.
    	if( record.getSyncTime() <= 0 ){
    		record.setSyncTime(
        			ApiUtils.toUnixSeconds(Calendar.getInstance()) );
    	}

    	ContentValues map = new ContentValues();
    	map.put("_alertId", record.getAlertId());
    	map.put("_deviceId", record.getDeviceId());
    	// The record must carry JSON data; a null jsonData makes toString throw here.
    	map.put("_jsonData", record.getJsonData().toString());
    	map.put("_syncTime", record.getSyncTime());
    	map.put("_timestamp", record.getTimestamp());
    	map.put("_foreignId", record.getForeignId());
	    
	    return super.saveOrUpdate(map, record.getRowId());
    }
    
    /**
     * Deletes occurrences whose timestamp is older than the given value.
     */
    @Override
    public final void onVersion(final int version){
        // Deletes rows whose timestamp is strictly below the argument, e.g. 1000 removes 999 but
        // keeps 1000.
        super.deleteRecords(" _timestamp < " + version, null);
    }
    
    /**
     * Fetch a list of alert occurrences that are newer than
     * given timestamp.
     * 
     * @param newerThan timestamp
     * @return filtered list, or empty if no records
     */
    public final List<AlertOccurrence> getRecentOccurrences(final int newerThan){
        // Strictly newer: a row stamped exactly newerThan is excluded.
        String where = "_timestamp > " + newerThan;
        String sortOrder = "_timestamp desc ";
        return this.cursorToList(
    			super.queryRecords(
    				null,
    				where,
    				null,
    				null,
    				sortOrder,
    				null )
    				);
    }
    
    private List<AlertOccurrence> cursorToList(final Cursor cursor){
    	List<AlertOccurrence> items = new ArrayList<AlertOccurrence>();
    	
    	// A null cursor yields an empty list; otherwise the cursor is closed on every path.
    	if( cursor == null ) {
    		return items;
    	}
        
        if ( cursor.getCount() == 0 ) {
        	cursor.close();	
            return items;
        }
        
        cursor.moveToFirst();
        while( !cursor.isAfterLast() ) {
            AlertOccurrence item = this.cursorToOccurrence(cursor);
            items.add(item);
            cursor.moveToNext();
        }
        
        cursor.close();
    	return items;
    }
    
    /**
     * Reads whichever row the cursor is on, so callers must position it first. If "_jsonData" is
     * not valid JSON, a warning is logged and the occurrence keeps a null data object.
     */
    private AlertOccurrence cursorToOccurrence(final Cursor cursor){
        AlertOccurrence occurrence = new AlertOccurrence();
        
        if(cursor.getCount() == 0) {
            return occurrence;
        }
        
        occurrence.setRowId( cursor.getLong(cursor.getColumnIndex("_id")) );
        occurrence.setAlertId( cursor.getString(cursor.getColumnIndex("_alertId")) );
        occurrence.setDeviceId( cursor.getString(cursor.getColumnIndex("_deviceId")) );
        occurrence.setTimestamp( cursor.getInt(cursor.getColumnIndex("_timestamp")) );
        occurrence.setSyncTime( cursor.getInt(cursor.getColumnIndex("_syncTime")) );
        occurrence.setForeignId( cursor.getString(cursor.getColumnIndex("_foreignId")) );
        
    	try {
    		final String str = cursor.getString(cursor.getColumnIndex("_jsonData"));
    		occurrence.setJsonData( new JSONObject(str) );
    	} catch (JSONException e) {
    		Logger.warn( getClass().getName(), "Could not convert string to json data: " + e.getMessage() );
    	}
    	
    	return occurrence;
    }
}
