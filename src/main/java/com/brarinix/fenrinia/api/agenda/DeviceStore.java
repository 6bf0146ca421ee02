/*
 * Stores Device records as rows of the "devices" table through the TableStore helpers. Columns are
 * _id, _deviceId, _status, _syncTime and _jsonData, the last holding the device data as JSON text.
 * A save first looks up the row with the same deviceId and reuses its _id, so each deviceId maps
 * to one row and a second save updates that row. Reads rebuild a Device from each row, and lookups
 * by id or status escape their value before building the where clause.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.brarinix.fenrinia.api.data.providers.DevicesContract;
import com.brarinix.fenrinia.api.util.Logger;

public final class DeviceStore extends TableStore {
	
	DeviceStore(Context context) {
		super(context);
		this.tableName = "devices";
		
		DevicesContract devicesContract = new DevicesContract(context);
		// Change notifications go to the DevicesContract content URI.
		this.notifyUri = devicesContract.getContentUri();
	}

	public final long saveDevice(Device device) {
		Device stored = findDevice(device.getDeviceId());
		// findDevice returns a blank Device with id 0 when no row matches, so an id above 0 means
		// the row already exists.
		if(stored.getId() > 0) {
			device.setId(stored.getId());
		}
		
		ContentValues values = new ContentValues();
		values.put("_deviceId", device.getDeviceId());
		values.put("_status", device.getStatus());
		values.put("_syncTime", device.getSyncTime());
		values.put("_jsonData", device.getData().toString());
		
		// Passes the matched row's id, or the device's own id when nothing matched.
		return saveOrUpdate(values, device.getId());
	}
	
	public final List<Device> getDevices() {
		List<Device> devices = new ArrayList<Device>();
		
		final String orderBy = "_deviceId asc ";
		
		Cursor cursor = null;
		try {
			cursor = queryRecords(null, null, null, null, orderBy, null);
			// A null or empty cursor gives an empty list, never null.
			if(cursor == null) return devices;

			if(cursor.getCount() == 0) {
				cursor.close();
				return devices;
			}
			
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				devices.add(readDevice(cursor));
				cursor.moveToNext();
			}
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return devices;
	}
	
	public final Device findDevice(String deviceId) {
		// String.valueOf turns a null id into the text "null", which is then quoted and escaped
		// like any other value.
		String whereClause = "_deviceId=" + DatabaseUtils.sqlEscapeString(String.valueOf(deviceId));
		Cursor cursor = queryWhere(whereClause);
		
		if(cursor == null)
			return new Device();
		
		// On an empty cursor readDevice returns a blank Device with id 0. When several rows match,
		// only the first one is read.
		cursor.moveToFirst();
		Device device = readDevice(cursor);
		cursor.close();
		return device;
	}
	
	private Device readDevice(Cursor cursor) {
		Device device = new Device();
		if(cursor.getCount() == 0) 
			return device;
		
		device.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		device.setSyncTime(cursor.getInt(cursor.getColumnIndex("_syncTime")));
		device.setDeviceId(cursor.getString(cursor.getColumnIndex("_deviceId")));
		device.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
		
		// Unparsable JSON is logged as a warning, and the device's data stays unset.
		try {
			String jsonDataString = cursor.getString(cursor.getColumnIndex("_jsonData"));
			JSONObject data = new JSONObject(jsonDataString);
			device.setData(data);
		} catch (JSONException e) {
			Logger.warn(getClass().getName(), "Could not convert string to json data: " + e.getMessage());
		}
		
		return device;
	}

	

	public final List<Device> getDevicesByStatus(String status) {
		List<Device> devices = new ArrayList<Device>();
		
		// The status is quoted and escaped the same way as the deviceId lookup.
		String where = "_status = " + DatabaseUtils.sqlEscapeString(String.valueOf(status));
		
		Cursor cursor = null;
		try {
			cursor = queryWhere(where);
			if(cursor == null) return devices;
			
			if(cursor.getCount() == 0) {
				cursor.close();
				return devices;
			}
			
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				devices.add(readDevice(cursor));
				cursor.moveToNext();
			}
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return devices;
	}
	
}
