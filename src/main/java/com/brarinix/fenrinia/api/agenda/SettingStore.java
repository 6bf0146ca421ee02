package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.Calendar;

/**
 * Stores key/value settings in the settings table.
 */
public final class SettingStore extends TableStore {
	
	SettingStore(Context ctxt){
		super(ctxt); 
		tableName = "settings";
	}
	
	/**
	 * Write a Setting
	 * @param thisSetting
	 */
	private long saveSetting(Setting thisSetting){		
		// Looks up the existing row by key so its id is reused and the row updated, not
		// duplicated. An unknown key gives id 0.
		Setting newSetting = getSetting(thisSetting.getKey());
		newSetting.setKey(thisSetting.getKey());
		newSetting.setValue(thisSetting.getValue());
		final ContentValues values = new ContentValues();
		  values.put("_key", newSetting.getKey());
		  values.put("_value", newSetting.getValue());
		  // Any change except to settingsUpdateTime itself also stamps settingsUpdateTime with the
		  // current Unix seconds. Checking the key stops the recursion after one level.
		  if(!newSetting.getKey().equalsIgnoreCase("settingsUpdateTime")){
			  //update settingsUpdatetime whenever a setting is changed 
			  int utime = (int)(Calendar.getInstance().getTimeInMillis()/1000);
			  Setting updTime = new Setting();
			  updTime.setKey("settingsUpdateTime");
			  updTime.setValue(String.valueOf(utime));
			  saveSetting(updTime);
		  }
		return super.saveOrUpdate(values, newSetting.getId());
	}
	
	
	/**
	 * Puts a key value setting
	 * @param key
	 * @param value
	 */
	public final long putSetting(String key, String value) {
		//allows keys and values to be passed in without instantiating a Setting object
	 if(key == null) {
		 // A null key or value writes nothing and returns -1.
		 return -1;
	 }
	 if(value == null) {
		 return -1;
	 }
	 
	 Setting thisSetting = new Setting();
	 thisSetting.setKey(key);
	 thisSetting.setValue(value);
	 return saveSetting(thisSetting);
	}


	/**
	 * Gets the specified setting
	 * @param key
	 * @return
	 */
	public final Setting getSetting(String key) {
		Cursor thisCursor = queryWhere("_key=" + DatabaseUtils.sqlEscapeString(String.valueOf(key)));
	
		if(thisCursor == null) {
			return new Setting();
		}

		// A missing key leaves an empty cursor, which cursorToSetting turns into an empty Setting.
		thisCursor.moveToFirst();
		
		Setting thisSetting = cursorToSetting(thisCursor);
		thisCursor.close();
		return thisSetting;
	}
	

	/**
	 * Returns a setting that corresponds to cursor object
	 * @param thisCursor
	 * @return
	 */
	private Setting cursorToSetting(Cursor thisCursor){
		Setting thisSetting = new Setting();
		if(thisCursor == null) {
			return thisSetting;
		}
		if (thisCursor.getCount() == 0) {
			return thisSetting;
		}

		thisSetting.setId(thisCursor.getLong(thisCursor.getColumnIndex("_id")));
		thisSetting.setKey(thisCursor.getString(thisCursor.getColumnIndex("_key")));
		thisSetting.setValue(thisCursor.getString(thisCursor.getColumnIndex("_value")));
		return thisSetting;
	}

}
