/*
 * Keeps agenda events (GroupFilter objects) in the "agenda" table through the TableStore methods
 * insert, saveRecord, saveOrUpdate, queryRecords and query. toContentValues flattens an event into
 * columns, including day, month, year and weekday fields taken from its start and end times, and
 * readEvent rebuilds an event from a cursor row. saveWithOptions looks up the stored row by event
 * key, then sets status, creator and id before it inserts or updates. The date and notification
 * queries build SQL text by concatenation and use nextOccurrence to place repeating events in
 * time. Several methods filter by the device in the lazily loaded session field.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Message;

import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AgendaDao extends TableStore{

	/**
	 * Device of the current session, loaded by ensureSession; it stays null until DeviceManager
	 * returns a device.
	 */
	private Device session;
	
	public AgendaDao(Context context){
		super(context);
		tableName = "agenda";	
	}
	
	/**
	 * Only fetches while the field is null, so a null result is retried on the next call and a
	 * loaded device is reused from then on.
	 */
	private void ensureSession(){
		if(session == null)
			session = DeviceManager.getInstance(context).getDevice();
	}
	
	/**
	 * Besides building the row, this writes back to the event: a blank or null type becomes
	 * "agenda" on the caller's object too. The day, month and year columns use Calendar fields, so
	 * months are zero-based and weekdays run from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
	 */
	private ContentValues toContentValues(GroupFilter event){
		ContentValues values = new ContentValues();
		Calendar cInit = Calendar.getInstance();
		cInit.setTimeInMillis(ApiUtils.secondsToMillis(event.getTimeInit()));
		Calendar cEnd = Calendar.getInstance();
		cEnd.setTimeInMillis(ApiUtils.secondsToMillis(event.getTimeEnd()));
		values.put("_cTimeInit", event.getTimeInit());
		// A missing end time is stored as SQL NULL rather than 0.
		if(event.getTimeEnd() == null){
			values.putNull("_cTimeEnd");
		}else{
			values.put("_cTimeEnd", event.getTimeEnd());
		}
		if(event.getType() == null || event.getType().trim().equals("")){
			event.setType("agenda");
		}
		
		values.put("_allDay", (event.isAllDay()) ? 1 : 0);
		values.put("_appointmentName", event.getAppointmentName());
		values.put("_repeatType", event.getRepeatType());
		values.put("_startDate", event.getStartDate());
		values.put("_endDate", event.getEndDate());
		values.put("_dayFrom", cInit.get(Calendar.DAY_OF_MONTH));
		values.put("_monthFrom", cInit.get(Calendar.MONTH));
		values.put("_yearFrom", cInit.get(Calendar.YEAR));
		values.put("_dayTo", cEnd.get(Calendar.DAY_OF_MONTH));
		values.put("_monthTo", cEnd.get(Calendar.MONTH));
		values.put("_yearTo", cEnd.get(Calendar.YEAR));
		values.put("_weekDayFrom", cInit.get(Calendar.DAY_OF_WEEK));
		values.put("_weekDayTo" , cEnd.get(Calendar.DAY_OF_WEEK));
		values.put("_notificationTime", event.getNotificationTime());
		values.put("_notificationType", event.getNotificationType());
		values.put("_status", event.getStatus());
		values.put("_type", event.getType());
		values.put("_active", (event.isActive()) ? 1 : 0);		
		values.put("_eventKey", event.getEventKey());
		
		// Location and place are stored as JSON text; an absent value is stored as an empty
		// string, which readEvent then fails to parse, so it logs a warning and leaves the field
		// unset.
		if(event.getLocation() != null){
			values.put("_cLocation", event.getLocation().toString());
		}else{
			values.put("_cLocation", "");
		}
		
		if(event.getPlace() != null){
			values.put("_place", event.getPlace().toString());
		}else{
			values.put("_place", "");
		}
		
		// values was created fresh in this method and nothing has set this key yet, so the event's
		// own creator id is always written here.
		if(!values.containsKey("_idCreator")){
			values.put("_idCreator", event.getIdCreator());
		}
		
		// Null entries are skipped, and a null or empty list is stored as "[]". The date and
		// notification queries match participants with LIKE on this JSON text, which is a
		// substring match.
		JSONArray participants = new JSONArray();
		
		List<String> listParticipants = event.getParticipantIds();
		if(listParticipants != null && listParticipants.size() > 0){
			for (String string : listParticipants) {
				if(string != null){
					participants.put(string);
				}
			}
		}
		
		values.put("_participantsIds", participants.toString());
		
		return values;
	}
	
	/**
	 * A local save: status is set to new or edited, and message 86 is never posted because it only
	 * follows the sync path.
	 */
	public long save(GroupFilter event){
		return saveWithOptions(event, false, false);
	}

	/** The older editors' name for save. */
	public long addMessage(GroupFilter event) {
		return save(event);
	}

	/**
	 * The stored row is found by event key, and an id of 0 is treated as meaning no stored row.
	 * Non-sync calls mark existing rows "edited" and keep their creator; new rows get status
	 * "new", the session device as creator and a generated key when none is set. Sync calls mark
	 * the event "sync" and force id 0 when no key is stored, so a synced event unknown locally is
	 * inserted and, unless NoMessage is true, announced with message 86.
	 */
	public long saveWithOptions(GroupFilter event, boolean isSync, boolean NoMessage) {
		GroupFilter dbevent = findByEventKey(event.getEventKey());
		ContentValues value = new ContentValues();
		boolean postNewEvent = false;
		
		ensureSession();
		
		if(!isSync){
			if(dbevent.getId() > 0){
				event.setId(dbevent.getId());
				event.setStatus("edited");
				event.setIdCreator(dbevent.getIdCreator());
			}else{
				// Device ids are parsed as long, so a non-numeric id throws NumberFormatException
				// here.
				if(session != null){
					value.put("_idCreator", session.getDeviceId());
					event.setIdCreator(Long.parseLong(session.getDeviceId()));
				}
				event.setStatus("new");
				if(event.getEventKey() == null){
					event.setEventKey(generateEventKey());
				}
			}
		}else{
			if(dbevent.getId().equals(Long.valueOf(0))){
				event.setId(dbevent.getId());
			}

			event.setStatus("sync");
			// A blank stored key is what flags an event as new to this device; postNewEvent then
			// enables the message below.
			if(dbevent.getEventKey() == null || dbevent.getEventKey().trim().equals("")){
				event.setId(Long.valueOf(0));
				postNewEvent = true;
			}
		}
		
		value = toContentValues(event);
		
		Long id = Long.valueOf(0);
		
		// With no stored row, an event id of 0 means insert, and any other id is written with
		// saveRecord at that id.
		if(dbevent.getId().equals(Long.valueOf(0))){
			if(event.getId().equals(Long.valueOf(0))){
				id = insert(value);
			}else{
				id = saveRecord(value, event.getId().longValue(), true);
			}
			
			// Announce synced events that were not stored locally before
			if(postNewEvent) {
					// No message is posted when the caller asks for silence or when insert
					// returned 0.
					if(!NoMessage){
						if(!id.equals(Long.valueOf(0))){
							Message msg = MessageRelay.getHandler().obtainMessage();
							Bundle data = new Bundle();
							data.putString("eventKey", event.getEventKey());
							msg.setData(data);
							msg.what = 86;
							msg.obj = event;
							MessageRelay.postMessage(msg);
							
						}
					}
			}
			
			event.setId(id);
			return id;
		}else{
			
			// Turning an active stored event inactive first clears its entries from
			// EventRepository, then the row is updated under the stored id.
			if(dbevent.isActive() && !event.isActive()){
				EventRepository eventRepository = EventRepositoryFactory.create(context);
				eventRepository.deleteForAgenda(event);
				eventRepository.clearAll();
			}
					
			id = saveOrUpdate(value, dbevent.getId().longValue());
			event.setId(id);
			return id;
		}
	}
	
	/**
	 * Uses the session only if an earlier call already loaded it, since ensureSession is not
	 * called here. Unlike saveWithOptions, it leaves status untouched and creates no event key.
	 */
	public void update(GroupFilter event){
		
		GroupFilter dbevent = findByEventKey(event.getEventKey());
		if(dbevent.getId() > 0){
			event.setId(dbevent.getId());
		}
		
		// When a session is present, the creator is always replaced by the session device, even
		// for a stored row made by another device.
		if(session != null){
			event.setIdCreator(Long.parseLong(session.getDeviceId()));
		}
		ContentValues value = toContentValues(event);
			
		if(event.getId() > 0){
			saveOrUpdate(value, event.getId().longValue());
		}else{
			insert(value);
		}
	}
	
	/***
	 * Finds one AgendaEvent by id
	 * @param id - the AgendaEvent id
	 * @return a single event, or an empty event if none is found
	 */
	public GroupFilter findById(Long id){
		// The id goes into the SQL text unescaped; a cursor with no rows gives an empty event
		// through readEvent's count check.
		String where = "_id=" + id ;

		Cursor cursor = queryRecords(null, where, null, null, null, null);
		if (cursor == null)
			return new GroupFilter();
		
		cursor.moveToFirst();
		GroupFilter event = readEvent(cursor);
		cursor.close();
		
		return event;
	}
	
	/***
	 * Finds an AgendaEvent by eventKey
	 * @param key - the eventKey for searching
	 * @return a single event, or an empty event if none is found
	 */
	public GroupFilter findByEventKey(String key){
		// String.valueOf turns a null key into the text "null", and sqlEscapeString quotes it, so
		// a null key looks for a row whose key is literally that word.
		String where = "_eventKey = " + DatabaseUtils.sqlEscapeString(String.valueOf(key));
		Cursor cursor = queryRecords(null, where, null, null, null, null);
		if (cursor == null)
			return new GroupFilter();
		
		cursor.moveToFirst();
		GroupFilter event = readEvent(cursor);
		cursor.close();
		
		return event;
	}
	
	
	/**
	 * Returns rows in cursor order and closes the cursor on every path except a null cursor.
	 */
	private List<GroupFilter> readList(Cursor cursor){
		List<GroupFilter> events = new ArrayList<GroupFilter>();
		
		if(cursor == null)
			return events;
		
		if(cursor.getCount() == 0){
			cursor.close();
			return events;
		}
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			GroupFilter event = readEvent(cursor);
			events.add(event);
			
			cursor.moveToNext();
		}
		
		cursor.close();
		return events;
	}
	
	/**
	 * An empty cursor returns a blank event before any column is read. This matters for the find
	 * methods, whose cursor may sit on no row.
	 */
	private GroupFilter readEvent(Cursor cursor){
		GroupFilter event = new GroupFilter();
		
		if(cursor.getCount() == 0)
			return event;
		
		event.setId(Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
		event.setTimeInit(cursor.getInt(cursor.getColumnIndex("_cTimeInit")));
		event.setTimeEnd(cursor.getInt(cursor.getColumnIndex("_cTimeEnd")));
		event.setAppointmentName(cursor.getString(cursor.getColumnIndex("_appointmentName")));
		event.setStartDate(cursor.getInt(cursor.getColumnIndex("_startDate")));
		event.setEndDate(cursor.getInt(cursor.getColumnIndex("_endDate")));		
		event.setRepeatType(cursor.getInt(cursor.getColumnIndex("_repeatType")));
		event.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
		event.setType(cursor.getString(cursor.getColumnIndex("_type")));
		event.setNotificationTime(cursor.getInt(cursor.getColumnIndex("_notificationTime")));
		event.setNotificationType(cursor.getInt(cursor.getColumnIndex("_notificationType")));
		event.setIdCreator(cursor.getLong(cursor.getColumnIndex("_idCreator")));
		event.setEventKey(cursor.getString(cursor.getColumnIndex("_eventKey")));
		event.setAllDay(
				cursor.getInt(
						cursor.getColumnIndex(
								"_allDay")) > 0 ? true : false);
		event.setActive(
				cursor.getInt(cursor.getColumnIndex("_active")) > 0 ? true : false);
		
		// Parse failures for location and place are only logged, so a row with bad or empty JSON
		// still loads with those fields unset.
		try {
			String jsonString = cursor.getString(cursor.getColumnIndex("_cLocation"));
			
			JSONObject location = new JSONObject(jsonString);
			event.setLocation(location);
		} catch (Exception ex) {
			Logger.warn(AgendaDao.class.getName(), "Could not convert string to json data: "+ex.getMessage());
		}
		
		try {
			String jsonString = cursor.getString(cursor.getColumnIndex("_place"));
			
			JSONObject place = new JSONObject(jsonString);
			event.setPlace(place);
		} catch (Exception ex) {
			Logger.warn(AgendaDao.class.getName(), "Could not convert string to json data: "+ex.getMessage());
		}

		String jsonArray = cursor.getString(cursor.getColumnIndex("_participantsIds"));
		DeviceManager.getInstance(context);
		
		// If the participant text is not a JSON array, the stack trace is printed and the event
		// keeps no participant list.
		try {
			List<String> list = new ArrayList<String>();
			JSONArray json = new JSONArray(jsonArray);
			for(int i = 0; i < json.length(); i++){
				list.add(json.getString(i));
			}
			
			event.setParticipantIds(list);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return event;
	}
	
	/**
	 * Only the date fields of c1 change, so now holds the given date at the current clock time, in
	 * seconds. Month and day_of_week must use Calendar's scale to match the columns written by
	 * toContentValues.
	 */
	public List<GroupFilter> getEventsOnDate(int year, int month, int day) {
		Calendar c1 = Calendar.getInstance();
		
		c1.set(Calendar.YEAR, year);
		c1.set(Calendar.MONTH, month);
		c1.set(Calendar.DAY_OF_MONTH, day);
		
		int day_of_week = c1.get(Calendar.DAY_OF_WEEK);


		int now = ApiUtils.millisToSeconds(Long.valueOf(c1.getTimeInMillis()));
		
		ensureSession();
		
		String filterData = "";
		// Admin and parent devices get no filter. Other devices see rows whose participants
		// contain their id or "g1", or rows they created.
		if(session != null){
			/* Users that are neither admin nor parent only see their own and "g1" events */
			if(session == null || !(session.getCfgProperty("deviceUserType").equalsIgnoreCase("admin") || 
					session.getCfgProperty("deviceUserType").equalsIgnoreCase("parent")) ){
				String sessionId = session.getDeviceId();			
				String creatorId = session.getDeviceId();
				String family = "g1";
				filterData = " AND (_participantsIds like '%"+sessionId+"%' OR "
						+ "_idCreator = "+creatorId+" OR "
						+ "_participantsIds like '%"+family+"%' )";
			}
		}
				
		// Repeat types: 0 daily, 1 weekly, 2 monthly, 3 yearly, 4 date range
		String where =
				"_active = 1  AND " +
				"((_repeatType=4 AND " +
					" (  ( _yearFrom = " + year + " AND _monthFrom = " + month + " AND _dayFrom <= " + day + " ) " +
						" OR (_yearFrom = " + year + " AND _monthFrom < " + month + " ) " +
						" OR (_yearFrom < " + year + " ) " +
					" ) " +
					" AND ( ( _yearTo = " + year + " AND _monthTo = " + month + " AND _dayTo >= " + day + " ) " +
						" OR (_yearTo = " + year + " AND _monthTo > " + month + " ) " +
						" OR (_yearTo > " + year + " ) " +
					" ) " +
				" ) " +
				"OR (_repeatType=3 AND _monthFrom=" + month + " AND _dayFrom<=" + day + " AND _dayTo>=" + day +
					" AND _startDate <= " + now + " AND ( (_endDate >= " + now + " AND _endDate <> 0  ) OR _endDate = 0  )) " +
				"OR (_repeatType=1 AND " +
					" (  ( _weekDayFrom <= _weekDayTo AND " + day_of_week + " >= _weekDayFrom AND " + day_of_week + " <= _weekDayTo ) " +
						" OR  ( _weekDayFrom > _weekDayTo AND  (" + day_of_week + " <= _weekDayTo OR " + day_of_week + " >= _weekDayFrom ) " +
						" ) " +
					" ) " +
					"AND  (_startDate <= " + now + " AND ( (_endDate >= " + now + " AND _endDate <> 0  ) OR _endDate = 0  ) ) " +
				") " +
				"OR  ( _repeatType=0  AND _startDate <= " + now + " AND ( (_endDate >= " + now + " AND _endDate <> 0  ) OR _endDate = 0  ) ) " +
				"OR (_repeatType=2 AND _dayFrom<=" + day + " AND _dayTo>=" + day +
					" AND _startDate <= " + now + " AND ( (_endDate >= " + now + " AND _endDate <> 0  ) OR _endDate = 0  ))" +
				") ";

		// The visibility filter is added with AND after the closing parenthesis, so it limits
		// every repeat type at once.
		if(!filterData.trim().equals("")){
			where += filterData;
		}

		String order = 
				"_startDate asc, " +
				"_cTimeInit asc";
				    
		Cursor c = query(where, order);
		List<GroupFilter> groupFilters = readList(c);
		return groupFilters;
	}
	
	/**
	 * Returns the next occurrence at or after the current time in Unix seconds, or -1. The time of
	 * day comes from timeInit and the base date from startDate, and an end of 0 seconds means
	 * open-ended. Example, monthly: start in month 2, timeInit on day 15 at 09:00, now is month 4
	 * day 20. The loop steps to months 3 and 4, which are still before now, and stops at month 5
	 * day 15 09:00.
	 */
	public static int nextOccurrence(GroupFilter ev){
		
		Calendar cOccurence = Calendar.getInstance();
		Calendar cNow = Calendar.getInstance();
		Calendar cStart =  Calendar.getInstance();
		cStart.setTimeInMillis(ApiUtils.secondsToMillis(ev.getStartDate()));
		Calendar cEnd =  Calendar.getInstance();
		cEnd.setTimeInMillis(ApiUtils.secondsToMillis(ev.getEndDate()));
		
		// Ends already past rule out any occurrence before stepping.
		if(cEnd.getTimeInMillis() < cNow.getTimeInMillis() && cEnd.getTimeInMillis() != 0){
			return -1;
		}else{

			// Repeat types: 0 daily, 1 weekly, 2 monthly, 3 yearly, 4 date range
			if(ev.getRepeatType() == 4){
				// A range event occurs once, at its own start time; if that has passed, the final
				// check returns -1.
				cOccurence.setTimeInMillis(ApiUtils.secondsToMillis(ev.getTimeInit()));
			}else if(ev.getRepeatType() == 1){
				cOccurence.setTimeInMillis(ApiUtils.secondsToMillis(ev.getTimeInit()));
				
				int dayOfWeek = cOccurence.get(Calendar.DAY_OF_WEEK);
				cOccurence.set(Calendar.YEAR, cStart.get(Calendar.YEAR));
				cOccurence.set(Calendar.MONTH, cStart.get(Calendar.MONTH));
				cOccurence.set(Calendar.DAY_OF_MONTH, cStart.get(Calendar.DAY_OF_MONTH));
				// Setting DAY_OF_WEEK moves the date within the start date's week to the weekday
				// of timeInit, and the loop then steps whole weeks.
				cOccurence.set(Calendar.DAY_OF_WEEK, dayOfWeek);
				
				while(cOccurence.getTimeInMillis() < cNow.getTimeInMillis() && 
						( cOccurence.getTimeInMillis() < cEnd.getTimeInMillis() 
								|| cEnd.getTimeInMillis() == 0 )){
					cOccurence.add(Calendar.DAY_OF_MONTH, 7);
				}
				
			}else if(ev.getRepeatType() == 2){
				cOccurence.setTimeInMillis(ApiUtils.secondsToMillis(ev.getTimeInit()));

				cOccurence.set(Calendar.YEAR, cStart.get(Calendar.YEAR));
				cOccurence.set(Calendar.MONTH, cStart.get(Calendar.MONTH));
				
				
				while(cOccurence.getTimeInMillis() < cNow.getTimeInMillis() && 
						( cOccurence.getTimeInMillis() < cEnd.getTimeInMillis() 
								|| cEnd.getTimeInMillis() == 0 )){
					cOccurence.add(Calendar.MONTH, 1);
				}
			}
			
			if(ev.getRepeatType() == 3){
				cOccurence.setTimeInMillis(ApiUtils.secondsToMillis(ev.getTimeInit()));

				cOccurence.set(Calendar.YEAR, cStart.get(Calendar.YEAR));
				
				while(cOccurence.getTimeInMillis() < cNow.getTimeInMillis() && 
						( cOccurence.getTimeInMillis() < cEnd.getTimeInMillis() 
								|| cEnd.getTimeInMillis() == 0 )){
					cOccurence.add(Calendar.YEAR, 1);
				}
			}
			
			if(ev.getRepeatType() == 0){
				cOccurence.setTimeInMillis(ApiUtils.secondsToMillis(ev.getTimeInit()));

				cOccurence.set(Calendar.YEAR, cStart.get(Calendar.YEAR));
				cOccurence.set(Calendar.MONTH, cStart.get(Calendar.MONTH));
				cOccurence.set(Calendar.DAY_OF_MONTH, cStart.get(Calendar.DAY_OF_MONTH));
				
				while(cOccurence.getTimeInMillis() < cNow.getTimeInMillis() && 
						( cOccurence.getTimeInMillis() < cEnd.getTimeInMillis() 
								|| cEnd.getTimeInMillis() == 0 )){
					cOccurence.add(Calendar.DAY_OF_MONTH, 1);
				}
			}
			
			
			// The loops can overshoot the end by one step or stop short of now when the end is
			// reached, so both cases are caught here.
			if(cOccurence.getTimeInMillis() > cEnd.getTimeInMillis() && 
				cEnd.getTimeInMillis() != 0){
				return -1;
			}else if(cOccurence.getTimeInMillis() < cNow.getTimeInMillis()){
				return -1;
			}else{
				return ApiUtils.toUnixSeconds(cOccurence);
			}
		}
	}
	
	/**
	 * Returns only the events whose alert time (next occurrence minus notificationTime, in
	 * seconds) is the earliest at or after now. Ties are all kept, and events whose ids appear in
	 * notified are skipped. Example: alerts A 1000, B 900, C 900 give [A], then [B], then [B, C].
	 */
	public List<GroupFilter> getNextNotifications(int[] notified){
		
		// All times in this method are Unix seconds. Events that end after now, or never (0), reach
		// the loop.
		int now = (int) (System.currentTimeMillis()/1000);
		
		ensureSession();
		
		String filterData = "";
		if(session != null){
			filterData = " AND (_participantsIds like '%"+this.session.getDeviceId()+"%' )";
		}
				
		// Range events are kept only if they start after now; repeating ones pass whatever their
		// first start was.
		String where = 
				" (_cTimeInit > " + now + " OR _repeatType <> 4) AND " +
				"(_endDate > " + now + " OR _endDate = 0) "+ 
				" AND _active = 1 "; 
		
		if(filterData.trim().length() > 0){
			where += filterData;
		}       
		   								 
		Cursor c = query(where, null);
		List<GroupFilter> groupFilters = readList(c);
		
		Integer nearestOccurrence = null;
		Calendar cOccurence = Calendar.getInstance();
		
		Calendar cNow = Calendar.getInstance();
		
		List<GroupFilter> nextAlerts = new ArrayList<GroupFilter>();
		
		for (GroupFilter groupFilter : groupFilters) {
			
			boolean alreadyNotified = false;
			
			// Ids are compared as int, so they must fit in int to match.
			if(notified != null){
				for(int i = 0; i < notified.length; i++){
					if(groupFilter.getId().intValue() == notified[i]){
						alreadyNotified = true;
					}
				}
			}
				
				if(!alreadyNotified){
				//Check that eventTime is the nearest from time now
				if(groupFilter.getNotificationType().compareTo(Integer.valueOf(0)) >= 0){
					// The threshold starts above every alert time, so the first valid alert
					// replaces it. Only alerts at or before that value are kept.
					if(nearestOccurrence == null){
						nearestOccurrence = Integer.MAX_VALUE;
					}
					
					if(nextOccurrence(groupFilter) >= 0){
						cOccurence.setTimeInMillis(ApiUtils.secondsToMillis(nextOccurrence(groupFilter)));
						
						Calendar cStart =  Calendar.getInstance();
						cStart.setTimeInMillis(ApiUtils.secondsToMillis(groupFilter.getStartDate()));
						Calendar cEnd =  Calendar.getInstance();
						cEnd.setTimeInMillis(ApiUtils.secondsToMillis(groupFilter.getEndDate()));
						
						// The occurrence must lie between the start date and the end date, with an
						// end of 0 counted as open-ended.
						if(cOccurence.getTimeInMillis() >= cStart.getTimeInMillis() 
							&& (cOccurence.getTimeInMillis() <= cEnd.getTimeInMillis() || cEnd.getTimeInMillis() == 0)){
							
							Integer nextAlert = ApiUtils.millisToSeconds(Long.valueOf(cOccurence.getTimeInMillis())) - groupFilter.getNotificationTime();
							
							if(nextAlert.compareTo(Integer.valueOf(now)) >= 0){
								
								if(nextAlert.equals(nearestOccurrence)){									
									groupFilter.setNextOccurrence(nearestOccurrence);
									nextAlerts.add(groupFilter);
								}
								
								if(nextAlert.compareTo(nearestOccurrence) < 0){								
									nextAlerts.clear();
									groupFilter.setNextOccurrence(nextAlert);
									nextAlerts.add(groupFilter);
									nearestOccurrence = nextAlert;	
								}
							}										
						}
					}
				}
			}
		}
		 		
		return nextAlerts;
	}
	
	/**
	 * Only "new" and "edited" rows count as unsynced; rows saved through the sync path are "sync"
	 * and drop out. The string "5" is passed as the query limit, so at most five rows come back.
	 */
	public List<GroupFilter> getUnsynced(int limit){
		String limitData = "5";
		
		String where = 
				"_active = 1  AND " +
				"_type != 'familyPermission'   AND ( " +
				"_status = 'new' OR " +
				"_status = 'edited' )";
				
		 		
		Cursor c = queryRecords(
				null, 
				where, 
				null, 
	            null, 
	            null, 
	            limitData
	    );
		
		List<GroupFilter> groupFilters = readList(c);
		
		return groupFilters;
	}
	
	/**
	 * Looks 15 days ahead: now holds the window's end in seconds, and rows starting before it are
	 * candidates. Results are keyed and sorted by next occurrence.
	 */
	public Map<Integer, GroupFilter> getNearestEvents(){
		
		TreeMap<Integer, GroupFilter> map = new TreeMap<Integer, GroupFilter>();
		
		Calendar c = Calendar.getInstance();
		long start = c.getTimeInMillis();
		
		c.add(Calendar.DAY_OF_YEAR, 15); //Look at 15 days range
		
		long end = c.getTimeInMillis();
		
		int now = (int) (end/1000);
		
		ensureSession();
		
		String filterData = "";
		if(session != null){
			filterData = " AND (_participantsIds like '%"+this.session.getDeviceId()+"%' )";
		}
		
		String where = 
				"_cTimeInit < " + now + " AND " +
				"_active = 1 ";
		
		if(filterData.trim().length() > 0){
			where += filterData;
		} 
		
		Cursor cursor = query(where, null);
		
		List<GroupFilter> filters = readList(cursor);
		
		for(GroupFilter event : filters){
			Integer next = nextOccurrence(event);
			// Keys are next-occurrence seconds, so events with equal keys keep only the last one.
			// Events with no upcoming occurrence (-1) are left out.
			if(next >= 0) map.put(next, event);
		}
		
		//Keep only the five nearest events
		while(map.size() > 5){
			// TreeMap keeps keys ascending, so removing lastKey drops the latest occurrences until
			// five remain.
			map.remove(map.lastKey());
		}
		
		cursor.close();
		
		return map;
	}
	
	public String newEventKey(){
		return generateEventKey();
	}
	
	/**
	 * Called for new events in saveWithOptions and createYearlyEvent, and exposed through
	 * newEventKey.
	 */
	private String generateEventKey(){
		Long idcreator = (long) ApiUtils.millisToSeconds(
				Long.valueOf(Calendar.getInstance().getTimeInMillis()));
				
		SettingsStore settings = SettingsStoreFactory.create(context);
		// Ten hex chars from the MD5 of the current second and the nanosecond clock, followed by
		// accountId, so two keys made in the same second differ.
		return md5(""+idcreator+System.nanoTime()).substring(0,10)+settings.getValue("accountId");
	}
	
	/**
	 * Bytes are written in hex without zero padding, so a byte below 0x10 gives one character. The
	 * result is 16 to 32 characters, which still leaves room for the 10-character prefix taken by
	 * generateEventKey.
	 */
	private static String md5(String s){
		String hexString="";
	    try {
	        MessageDigest md=MessageDigest.getInstance("MD5");          
	        md.update(s.getBytes());  
	        byte[] hash = md.digest();  
	        StringBuffer hexStr = new StringBuffer();  
	        for (int i=0;i<hash.length;i++) {  
	        	hexStr.append(Integer.toHexString(hash[i] & 0xFF));  
	        }  
	        hexString=hexStr.toString();
	    } catch(NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    
	    return hexString;
	}
	
	/**
	 * A null event makes a new one with a fresh key; a given event keeps its key and is
	 * overwritten. The event is yearly (type 3), open-ended, all-day and shared with "g1", with
	 * the device as creator. It is saved as a local save and then announced with empty message 83.
	 */
	public GroupFilter createYearlyEvent(Device device, String eventName, int year, int month, int day, GroupFilter event) {
		
		boolean isNew = (event == null);
		if(isNew){
			event = new GroupFilter();
		}
		
		Calendar cTime = Calendar.getInstance(); 
		
    	cTime.set(Calendar.YEAR, year);
    	cTime.set(Calendar.MONTH, month);
    	cTime.set(Calendar.DAY_OF_MONTH, day);
    	
    	// Hours, minutes and seconds go to their minimum, so the start is the beginning of the
    	// given day.
    	cTime.set(Calendar.HOUR_OF_DAY, cTime.getMinimum(Calendar.HOUR_OF_DAY));
    	cTime.set(Calendar.MINUTE, cTime.getMinimum(Calendar.MINUTE));
    	cTime.set(Calendar.SECOND, cTime.getMinimum(Calendar.SECOND));
		
    	event.setAppointmentName(eventName);
    	event.setRepeatType(Integer.valueOf(3));
    	
    	if(isNew){
    		event.setEventKey(generateEventKey());
    	}
    	
		event.setIdCreator(Long.parseLong(device.getDeviceId()));
		event.setEndDate(Integer.valueOf(0));
		event.setStartDate(Integer.valueOf(ApiUtils.toUnixSeconds(cTime)));       			
		event.setTimeInit(ApiUtils.toUnixSeconds(cTime));
		event.setActive(true);
		List<String> participantIds = new ArrayList<String>();
		participantIds.add("g1");     
		event.setParticipantIds(participantIds);
		event.setAllDay(true);

    	// The end becomes 23:59:59 of the same day, so dayFrom and dayTo are equal and
    	// getEventsOnDate matches only that day each year.
    	cTime.set(Calendar.HOUR_OF_DAY, 23);
    	cTime.set(Calendar.MINUTE, 59);
    	cTime.set(Calendar.SECOND, 59);
    	cTime.set(Calendar.MILLISECOND, 0); //Remove millis        	    	
		
    	// Notification type 1 with time 0 makes getNextNotifications alert at the occurrence
    	// itself, which nextOccurrence places at midnight.
    	event.setNotificationType(Integer.valueOf(1));  
    	event.setNotificationTime(0);
    	event.setTimeEnd(Integer.valueOf(ApiUtils.toUnixSeconds(cTime)));
    	saveWithOptions(event, false, false);
    	
    	MessageRelay.sendEmpty(83);
    	
    	return event;
		
	}	
}
