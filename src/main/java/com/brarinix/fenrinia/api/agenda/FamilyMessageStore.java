package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.brarinix.fenrinia.api.data.providers.FamilyMessagesContract;
import com.brarinix.fenrinia.api.util.ApiUtils;

/**
 * Store for "familyMessages". Change notifications go to the contract's base URI.
 */
public final class FamilyMessageStore extends TableStore {
	
	FamilyMessageStore(Context context) {
		super(context);
		this.tableName = "familyMessages";
		
		new FamilyMessagesContract(context);
		this.notifyUri = FamilyMessagesContract.getBaseUri();
	}
	
	/**
	 * A timestamp of 0 or less is replaced by the current Unix time in seconds. A non-empty
	 * stanzaId that already exists takes that row's id, so the save updates the row; a new
	 * received message with it is not saved again.
	 */
	public final Long saveMessage(FamilyMessage message) {
		if(message.getTimestamp() <= 0) {
			Calendar now = Calendar.getInstance();
			int timestamp = ApiUtils.millisToSeconds(now.getTimeInMillis());
			message.setTimestamp(timestamp);
		}
		
		String stanzaId = message.getStanzaId();
		if(!TextUtils.isEmpty(stanzaId)){
			String selection = "_stanzaId = " + DatabaseUtils.sqlEscapeString(stanzaId);
			
			// The last argument limits the query to one row; only the first match is used.
			Cursor result = queryRecords(null, selection, null, null, null, "1");
			FamilyMessage existent = null;
			if(result != null && result.getCount() > 0) {
				result.moveToFirst();
				existent = readMessage(result);
			}
			if(result != null) {
				result.close();
			}
			
			if(existent != null){
				// A received message that has no row yet but whose stanzaId is stored came both
				// ways (chat and server): it is the same message, and the stored row stays.
				if(message.getId() <= 0 && "received".equals(message.getStatus())) {
					return existent.getId();
				}
				message.setId(existent.getId());
			}
		}
		
		
		ContentValues values = new ContentValues();
		values.put("_stanzaId", message.getStanzaId());
		values.put("_timestamp", message.getTimestamp());
		values.put("_status", message.getStatus());
		values.put("_seen", message.getSeen());
		values.put("_deviceIdFrom", message.getDeviceIdFrom());
		values.put("_deviceIdTo", message.getDeviceIdTo());
		values.put("_message", message.getMessage());
		values.put("_message", message.getMessage());
		values.put("_groupChat", message.getGroupChat());
		
		// The chat list's loader watches the contract's URI, so the save tells it.
		Long id = saveOrUpdate(values, message.getId());
		notifyChanged();
		return id;
	}
	
	/**
	 * Unseen messages with status received, new or sent, oldest first. The caller must close the
	 * returned cursor.
	 */
	public final Cursor queryPendingMessages() {
		String where = "_seen = 0" + " ";
		where += " AND _status IN ( 'received', 'new', 'sent') ";
		
		final String orderBy = "_timestamp asc ";
		
		return queryRecords(null, where, null, null, orderBy, null);
	}
	
	/**
	 * Unseen messages with status 'gcm', oldest first. The caller must close the returned cursor.
	 */
	public final Cursor queryPendingGcmMessages() {
		String where = "_seen = 0" + " ";
		where += " AND _status IN ( 'gcm') ";
		
		final String orderBy = "_timestamp asc ";
		
		return queryRecords(null, where, null, null, orderBy, null);
	}
	
	/**
	 * Unlike queryPendingGcmMessages, this orders newest first and returns a list with the cursor
	 * already closed.
	 */
	public final List<FamilyMessage> listPendingGcmMessages() {
		List<FamilyMessage> messages = new ArrayList<FamilyMessage>();
		
		String where = "_seen = 0" + " ";
		where += " AND _status IN ( 'gcm') ";
		
		final String orderBy = "_timestamp desc ";
		
		Cursor cursor = null;
		try {
			cursor = queryRecords(null, where, null, null, orderBy, null);
			if(cursor == null) return messages;

			if(cursor.getCount() == 0) {
				cursor.close();
				return messages;
			}
			
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				messages.add(readMessage(cursor));
				cursor.moveToNext();
			}
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return messages;
	}
	
	/**
	 * The unseen received, new or sent messages, oldest first; the cursor is closed.
	 */
	public final List<FamilyMessage> listPendingMessages() {
		return readMessages(queryPendingMessages());
	}
	
	/**
	 * The messages typed here that wait for the chat to send them (status new), oldest first.
	 */
	public final List<FamilyMessage> listNewMessages() {
		return readMessages(queryRecords(null, "_status = ?", new String[] { "new" }, null, "_timestamp asc ", null));
	}
	
	/** Reads every row of the cursor and closes it. */
	private List<FamilyMessage> readMessages(Cursor cursor) {
		List<FamilyMessage> messages = new ArrayList<FamilyMessage>();
		for(boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
			messages.add(readMessage(cursor));
		}
		cursor.close();
		return messages;
	}
	
	/**
	 * Reads the current row. An empty cursor gives a blank message with id 0.
	 */
	private FamilyMessage readMessage(Cursor cursor) {
		FamilyMessage message = new FamilyMessage();
		if(cursor.getCount() == 0) 
			return message;
		
		message.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		message.setStanzaId(cursor.getString(cursor.getColumnIndex("_stanzaId")));
		message.setTimestamp(cursor.getInt(cursor.getColumnIndex("_timestamp")));
		message.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
		message.setSeen(cursor.getInt(cursor.getColumnIndex("_seen")));
		message.setDeviceIdFrom(cursor.getString(cursor.getColumnIndex("_deviceIdFrom")));
		message.setDeviceIdTo(cursor.getString(cursor.getColumnIndex("_deviceIdTo")));
		message.setMessage(cursor.getString(cursor.getColumnIndex("_message")));
		message.setGroupChat(cursor.getString(cursor.getColumnIndex("_groupChat")));
		return message;
	}
}
