/*
 * Stores SyncEntity notifications in the "notifications" table and signals changes on the
 * DeviceCommunicationsContract URI. A save looks up the row with the entity's id and copies its id
 * back, gives a missing creation time the current Unix seconds, and writes that time into three
 * columns. Reads rebuild entities from five columns, and the list reader closes the cursor it is
 * given. getNewMessageNotifications selects message notifications whose status is "new".
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.brarinix.fenrinia.api.data.providers.DeviceCommunicationsContract;
import com.brarinix.fenrinia.api.sync2.SyncEntity;
import com.brarinix.fenrinia.api.util.ApiUtils;

public class NotificationStore extends TableStore
{
	// Never assigned, so entities created here get a null context.
	private Context entityContext;
	public NotificationStore(Context context)
	{
		super(context);
		this.tableName = "notifications";
		DeviceCommunicationsContract deviceCommunicationsContract = new DeviceCommunicationsContract(super.context);
		
		this.notifyUri = deviceCommunicationsContract.getContentUri();
	}
	
	public final long saveNotification(SyncEntity ceNotification) {
		SyncEntity existing = null;
		// Looks up a row by the notification's own id. A null cursor gives a blank entity, and an
		// empty one gives a blank entity from readNotification.
		Cursor cursor = queryById(ceNotification.getId());
		if(cursor == null) {
			existing = new SyncEntity(entityContext);
		} else {
			existing = readNotification(cursor);
			cursor.close();
		}
		
		if(existing.getId() > 0) {
			ceNotification.setId(existing.getId());
		}
		
		// A creation time of 0 or less becomes the current time in Unix seconds.
		if(ceNotification.getCTime() <= 0) {
			ceNotification.setCTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
		}
		
		ContentValues values = new ContentValues();
		// Every saved row gets an empty foreign id.
		values.put("_foreignId", "");
		values.put("_status", ceNotification.getStatus());
        // The same creation time is written to _timestamp, _syncTime and _cTime.
        values.put("_timestamp", ceNotification.getCTime());
		values.put("_syncTime", ceNotification.getCTime());
        values.put("_cTime", ceNotification.getCTime());
		values.put("_eventType", ceNotification.getType());
		values.put("_jsonData", ceNotification.getData().toString());
					        
		notifyChanged();
		return super.saveOrUpdate(values, ceNotification.getId());
	}
	
	private SyncEntity readNotification(Cursor cursor)
	{
		SyncEntity notification = new SyncEntity(entityContext);
		
		if(cursor.getCount() == 0) 
			return notification;
		
		// Only _jsonData, _id, _cTime, _status and _eventType are read back; _timestamp, _syncTime
		// and _foreignId are not.
		notification.setJsonData(cursor.getString(cursor.getColumnIndex("_jsonData")));
		notification.setId(cursor.getLong(cursor.getColumnIndex("_id"))); 
		notification.setCTime(cursor.getInt(cursor.getColumnIndex("_cTime")));
		notification.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
		notification.setType(cursor.getString(cursor.getColumnIndex("_eventType")));
		
		return notification;
	}
	
	private List<SyncEntity> readNotifications(Cursor cursor){
		List<SyncEntity> notifications = new ArrayList<SyncEntity>();
		
		// A null cursor gives an empty list; an empty cursor is closed and also gives an empty
		// list.
		if(cursor == null) return notifications;
		
		if(cursor.getCount() == 0){
			cursor.close();
			return notifications;
		}
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			notifications.add(this.readNotification(cursor));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return notifications;
	}
	
	public final List<SyncEntity> getNewMessageNotifications(){
		// Selects rows with _eventType 'msg' and _status 'new'; the literals are fixed, so nothing
		// needs escaping.
		String where = "_eventType = 'msg' AND ";
		where += "_status = 'new'";

		Cursor cursor = this.queryRecords(null, where, null, null, null, null);
		List<SyncEntity> notifications = this.readNotifications(cursor);
		return notifications;
	}
}
