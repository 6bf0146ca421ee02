package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

public final class ControlTriggerDao extends TableStore {

	public ControlTriggerDao(Context context) {
		super(context);
		tableName = "campaign_control_triggers";
	}
	
	/**
	 * Inserts the trigger unless a row already matches it, and returns null in that case. A match
	 * is by equality, not substring.
	 */
	public final Long insertTrigger(ControlEvent entity) {
		
		ContentValues values = new ContentValues();
		values.put("_id", entity.getId());
		values.put("_controlId", entity.getControlId());
		values.put("_event", entity.getEvent());
		values.put("_place", entity.getPlace());
		values.put("_element", entity.getElement());
		
		long controlId = entity.getControlId();
		
		String place = entity.getPlace();
		String event = entity.getEvent();
		String element = entity.getElement();
		

		String criteria = "_controlId=" 
				+ controlId 
				+ " AND _event = " 
				+ "'" + escape(event) + "' "
				+ " AND _place = " 
				+ "'" + escape(place) + "' ";		
		
		// Element only narrows the match when it is non-empty. A null or empty element matches
		// rows whatever their element.
		if (!TextUtils.isEmpty(element)) {
			criteria += " AND _element = "
			+ "'" + escape(element) + "' ";
		}
					
		Cursor cursor = super.queryWhere(criteria);
		
		boolean triggerExist = ((cursor != null && cursor.getCount() > 0) ? true : false);
		if (cursor != null) cursor.close();
		
		if (triggerExist) {
			return null;
		}
		
		// A null id is passed to saveOrUpdate as 0L.
		if (entity.getId() != null) {
			return super.saveOrUpdate(values, entity.getId());
		} else {
			return super.saveOrUpdate(values, 0L);
		}
	}
	
	public final Cursor queryByControlId(long controlId) {
		 return queryWhere("_controlId=" + controlId);
	}

	// Doubles single quotes so a value cannot end the SQL string literal
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
