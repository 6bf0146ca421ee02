package com.brarinix.fenrinia.api.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite database: one table per store, each with an "_id" row id.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "fenrinia.db";
	private static final int DATABASE_VERSION = 1;

	private static final String[] TABLES = {
		"agenda (_cTimeInit INTEGER, _cTimeEnd INTEGER, _allDay INTEGER, _appointmentName TEXT, _repeatType INTEGER, "
			+ "_startDate INTEGER, _endDate INTEGER, _dayFrom INTEGER, _monthFrom INTEGER, _yearFrom INTEGER, _dayTo INTEGER, "
			+ "_monthTo INTEGER, _yearTo INTEGER, _weekDayFrom INTEGER, _weekDayTo INTEGER, _notificationTime INTEGER, "
			+ "_notificationType INTEGER, _status TEXT, _type TEXT, _active INTEGER, _eventKey TEXT, _cLocation TEXT, "
			+ "_place TEXT, _idCreator TEXT, _participantsIds TEXT",
		"alerts (_alertId TEXT, _status TEXT, _type TEXT, _jsonData TEXT, _syncTime INTEGER, _is_triggered INTEGER",
		"alert_occurrences (_alertId TEXT, _deviceId TEXT, _jsonData TEXT, _syncTime INTEGER, _timestamp INTEGER, _foreignId TEXT",
		"campaigns (_foreignId TEXT, _totalAccess INTEGER, _lastAccess INTEGER, _statusLastAccess TEXT, _type TEXT, "
			+ "_adUID TEXT, _cTime INTEGER, _buttons TEXT, _title TEXT, _content TEXT, _warning TEXT, _jsonData TEXT",
		"campaign_control (_foreignId TEXT, _cTime INTEGER",
		"campaign_control_actions (_controlId INTEGER, _key TEXT, _value TEXT",
		"campaign_control_exceptions (_controlId INTEGER, _key TEXT, _value TEXT",
		"campaign_control_triggers (_controlId INTEGER, _event TEXT, _place TEXT, _element TEXT",
		"devices (_deviceId TEXT, _status TEXT, _syncTime INTEGER, _jsonData TEXT",
		"familyMessages (_stanzaId TEXT, _timestamp INTEGER, _status TEXT, _seen INTEGER, _deviceIdFrom TEXT, "
			+ "_deviceIdTo TEXT, _message TEXT, _groupChat INTEGER",
		"notifications (_foreignId TEXT, _status TEXT, _timestamp INTEGER, _syncTime INTEGER, _cTime INTEGER, "
			+ "_eventType TEXT, _jsonData TEXT",
		"readings (_hour INTEGER, _minute INTEGER, _deviceId TEXT, _timestamp INTEGER, _status TEXT, _cTime INTEGER, "
			+ "_jsonData TEXT, _visibility INTEGER",
		"settings (_key TEXT, _value TEXT",
		"notes (_noteKey TEXT, _status TEXT, _idCreator TEXT, _active INTEGER, _cTime INTEGER, _properties TEXT",
	};

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES) {
			db.execSQL("CREATE TABLE " + table.replaceFirst(" \\(", " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ") + ")");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
