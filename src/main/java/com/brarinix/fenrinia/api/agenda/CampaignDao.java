/*
 * Persists campaign records in the "campaigns" table through the inherited TableStore helpers,
 * mapping each CampaignControl field to a column whose name starts with an underscore. save looks
 * up an existing row by foreign id with getByForeignId, copies that row's id into the entity, and
 * then hands the column values to saveOrUpdate. The read methods go through queryWhere or queryAll
 * and share cursorToCampaign, which copies the cursor's current row into a new object.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class CampaignDao extends TableStore {

	public CampaignDao(Context context) {
		super(context);
		// Set after the super call, so the table name is in place before any query or save on this
		// instance.
		tableName = "campaigns";
	}
	
	
	public final long save(CampaignControl entity) {
		
		//try to find the exists campaign in database
		if (!TextUtils.isEmpty(entity.getForeignId())) {
			// A foreign id with no matching row yields a blank CampaignControl rather than null,
			// so the id checks below decide whether a row was found.
			CampaignControl temp = getByForeignId(
					String.valueOf(entity.getForeignId()));
			
			if (temp != null && temp.getId() != null) {
				if (temp.getId() >= 0) {
					// Copying the stored id means saveOrUpdate receives the existing row's id for
					// this foreign id.
					entity.setId(temp.getId());
					//Keep the stored access data when the new one is not more recent
					if (entity.getLastAccess() <= temp.getLastAccess() &&
							entity.getTotalAccess() <= temp.getTotalAccess()) {

						entity.setRank(temp.getTotalAccess());
						entity.setStatusLastAccess(temp.getStatusLastAccess());
						entity.setLevel(temp.getLastAccess());
					}					
				}
			}
		}
		
		ContentValues values = new ContentValues();
		values.put("_id", entity.getId());
		values.put("_foreignId", entity.getForeignId());		
		values.put("_totalAccess", entity.getTotalAccess());
		values.put("_lastAccess", entity.getLastAccess());
		values.put("_statusLastAccess", entity.getStatusLastAccess());
		values.put("_type", entity.getType());
		values.put("_adUID", entity.getAdUid());
		values.put("_cTime", entity.getCTime());
		values.put("_buttons", entity.getButtons());
		values.put("_title", entity.getTitle());
		values.put("_content", entity.getContent());
		values.put("_warning", entity.getWarning());
		values.put("_jsonData", entity.getJsonData());
		
		// Without an id the call passes 0L as the row id; whatever id saveOrUpdate returns is
		// written back into the entity and returned.
		Long result = null;
		if (entity.getId() != null) {
			result = super.saveOrUpdate(values, entity.getId());
		} else {
			result = super.saveOrUpdate(values, 0L);
		}
		
		entity.setId(result);
		
		return result;
	}
		
	/**
	 * Matches any row whose foreign id equals the given text, and reads the first one when
	 * several match. A null cursor or an empty result gives a blank CampaignControl, never null.
	 */
	public final CampaignControl getByForeignId(String foreignId) {
		// Single quotes in the value are doubled by escape, so a foreign id of a'b gives the
		// clause _foreignId = 'a''b'.
		String criteria = "_foreignId = "
				+ "'" 
				+ escape(foreignId) 
				+ "'";

		Cursor cursor = super.queryWhere(criteria);
		
		if (cursor == null)
			return new CampaignControl();
		
		// Needed before reading, since a fresh cursor sits before its first row; with no rows
		// cursorToCampaign sees a count of 0 and returns a blank object.
		cursor.moveToFirst();
		
		CampaignControl returned = cursorToCampaign(cursor);
		cursor.close();
		
		return returned;
	}

	public final List<CampaignControl> getAll() {
		List<CampaignControl> list = new ArrayList<CampaignControl>();
		
		Cursor cursor = super.queryAll();
		if (cursor == null) return list;
		
		if (cursor.getCount() == 0) {
			cursor.close();
			return list;
		}
		
		cursor.moveToFirst();
		// Walks every row once, so the list keeps the cursor's row order.
		while (!cursor.isAfterLast()) {
			list.add(cursorToCampaign(cursor));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return list;
	}

	private CampaignControl cursorToCampaign(Cursor cursor) {
		CampaignControl campaign = new CampaignControl();

		if (cursor.getCount() == 0) {
			return campaign;
		}

		campaign.setId(cursor.getLong(cursor
                .getColumnIndex("_id")));

		campaign.setForeignId(cursor.getString(cursor
                .getColumnIndex("_foreignId")));

		// The column names differ from the setter names: _cTime fills age, _lastAccess fills level
		// and _totalAccess fills rank.
		campaign.setAge(cursor.getInt(cursor
                .getColumnIndex("_cTime")));

		campaign.setLevel(cursor.getInt(cursor
                .getColumnIndex("_lastAccess")));

		campaign.setRank(cursor.getInt(cursor
                .getColumnIndex("_totalAccess")));
		
		campaign.setStatusLastAccess(cursor.getString(cursor
                .getColumnIndex("_statusLastAccess")));
		
		campaign.setType(cursor.getString(cursor
                .getColumnIndex("_type")));
		
		campaign.setAdUid(cursor.getString(cursor
                .getColumnIndex("_adUID")));
		
		campaign.setContent(cursor.getString(cursor
				.getColumnIndex("_content")));
		
		campaign.setTitle(cursor.getString(cursor
				.getColumnIndex("_title")));
		
		campaign.setWarning(cursor.getString(cursor
				.getColumnIndex("_warning")));
		
		campaign.setButtons(cursor.getString(cursor
				.getColumnIndex("_buttons")));
		
		// The _jsonData column is stored as the note.
		campaign.setNote(cursor.getString(cursor
				.getColumnIndex("_jsonData")));
		
		return campaign;
	}

	// Doubles single quotes so a value cannot end the SQL string literal
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
