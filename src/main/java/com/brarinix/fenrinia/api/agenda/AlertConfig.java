/*
 * Stores an alert's configuration inside the JSON payload inherited from AlertRecord rather than
 * in fields of its own. Top-level arrays such as "points", "devices" and "words" are written
 * through putProperty or the word methods. Scalar settings are kept as strings in nested objects
 * ("parameters", "info", "alertType"), written by putInfo and read back by getInfo. Each write
 * fetches the current payload, changes it and hands it back to setPayload; putProperty and putInfo
 * create a payload when none exists. Getters tolerate absent data by returning null, an empty
 * string, 0 or an empty collection, logging most read errors, and the methods at the end forward
 * to these accessors under other names.
 */
package com.brarinix.fenrinia.api.agenda;

import android.location.Location;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.alerts.area.Polygon;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AlertConfig extends AlertRecord{
	
    /**
     * Get an instance of Polygon object that wraps the area associated with the current alert.
     * 
     * @return an instance of Polygon, or null in case there is no polygon or the object could not be built.
     * 
     */
    public final Polygon getPolygon() {
    	// The polygon is built from the same "points" array that getPoints and getRawPoints read.
    	// Any failure, including a null payload or a malformed array, is logged and leaves p null.
    	Polygon p = null;
    	
    	try {
    		JSONObject pars = super.getPayload();	    	
	    	if( !pars.has("points") ){
	    		return null;
	    	}
	    	
	    	JSONArray items = pars.getJSONArray("points");
	    	
    		p = new Polygon(items);
    	} catch (Exception e){
    		Logger.error( getClass().getName(), "ZmAlert: Could not load polygon from json pars: " + e.getMessage() );
    	}
    	
    	return p;
    }    
    
    /**
     * Extract points from original json pars.
     * 
     * @return List of points, or null if there are no points
     */
    public final List<Location> getPoints(){
    	// Returns null only when the payload has no "points" key. A null payload or an entry
    	// missing "lat" or "lon" throws inside the try, so the caller gets the list built so far,
    	// possibly empty.
    	List<Location> points = new ArrayList<Location>();
    	    	
    	try {
    		JSONObject pars = super.getPayload();	    	
	    	if( !pars.has("points") ){
	    		return null;
	    	}
	    	
	    	JSONArray items = pars.getJSONArray("points");
	    	
	    	// Each entry must be an object like {"lat": 1.5, "lon": 2.5}; it becomes a Location
	    	// with that latitude and longitude and no other fields set.
	    	for( int i=0, size=items.length(); i<size; i++){
	    		JSONObject item = items.getJSONObject(i);
				Location loc = new Location("ZmLocationProvider");
				loc.setLatitude( item.getDouble("lat") );
				loc.setLongitude( item.getDouble("lon") );
				points.add(loc);
	    	}
    	} catch (Exception e){
    		Logger.error( getClass().getName(), "ZmAlert: getPoints(): " + e.getMessage() );
    	}
    	
    	return points;
    }
    
    /**
     * Returns the stored array itself, not a copy, so changes to it alter the payload; null when
     * the key is absent or reading fails.
     */
    public final JSONArray getRawPoints(){
    	JSONArray items = null;
    	
    	try {
    		JSONObject pars = super.getPayload();	    	
	    	if( !pars.has("points") ){
	    		return null;
	    	}
	    	
	    	items = pars.getJSONArray("points");
    	} catch (Exception e){
    		Logger.error( getClass().getName(), "ZmAlert: Could not load polygon from json pars: " + e.getMessage() );
    	}
    	
    	return items;
    }
    
    /**
     * Replaces the whole "points" array; setPoint does the same with a one-element array.
     */
    public final void setPoints( JSONArray points ){
    	this.putProperty("points", points);
    	
    }
    
    /**
     * Stored as text under parameters.distanceThreshold, e.g. 25.5f becomes "25.5", which
     * getDistanceThreshold parses back.
     */
    public final void setDistanceThreshold( float threshold ){
    	this.putInfo("parameters", "distanceThreshold", String.valueOf(threshold));
    }
    
    public final float getDistanceThreshold(){
    	// 0 is returned when the value is absent (getInfo gives "") or cannot be parsed as a
    	// float.
    	float threshold = 0L;
    	
    	String fetched = getInfo("parameters", "distanceThreshold");
    	if( fetched != null && !TextUtils.isEmpty(fetched) ){
	    	try {
	    		Float value = Float.parseFloat(fetched);
	    		if( value != null ){
	    			threshold = value;
	    		}
	    	} catch (Exception e) {
	    		Logger.error( getClass().getName(), "Alert - getDistanceThreshold() - parseFloat() - Message: " + e.getMessage() );
	    	}	    	
    	}
    	
    	return threshold;
    }
    
    public final void setPoint(JSONObject point){
    	JSONArray points = new JSONArray();
    	points.put(point);
    	
    	this.putProperty("points", points);
    }
    
    /**
     * Kept verbatim as parameters.color; nothing here checks the format.
     */
    public final void setColor(String hexColor){
    	this.putInfo("parameters", "color", hexColor);
    }
    
    public final void setCreatedTime( String datetime ){
    	this.putInfo("info", "cTime", datetime);
    }
    
    /**
     * Only the presence of each day key counts, not its value, so {"mon": false} still stores "1".
     * All seven days are written, "0" for absent keys, so earlier selections are fully replaced.
     */
    public final void setDays( final JSONObject days ){
    	if(days.has("sun")){
    		this.putInfo("parameters", "sun", "1");
    	} else {
    		this.putInfo("parameters", "sun", "0");
    	}
    	
    	if(days.has("mon")){
    		this.putInfo("parameters", "mon", "1");
    	} else {
    		this.putInfo("parameters", "mon", "0");
    	}
    	
    	if(days.has("tue")){
    		this.putInfo("parameters", "tue", "1");
    	} else {
    		this.putInfo("parameters", "tue", "0");
    	}
    	
    	if(days.has("wed")){
    		this.putInfo("parameters", "wed", "1");
    	} else {
    		this.putInfo("parameters", "wed", "0");
    	}
    	
    	if(days.has("thu")){
    		this.putInfo("parameters", "thu", "1");
    	} else {
    		this.putInfo("parameters", "thu", "0");
    	}
    	
    	if(days.has("fri")){
    		this.putInfo("parameters", "fri", "1");
    	} else {
    		this.putInfo("parameters", "fri", "0");
    	}
    	
    	if(days.has("sat")){
    		this.putInfo("parameters", "sat", "1");
    	} else {
    		this.putInfo("parameters", "sat", "0");
    	}
    }
    
    /**
     * Stored as text, e.g. 3.5f becomes "3.5" under parameters.speed.
     */
    public final void setSpeed( final float speed ){
    	this.putInfo("parameters", "speed", String.valueOf(speed));
    }
    
    public final float getSpeed(){
    	final String speed = getInfo("parameters", "speed");
    	
    	// An absent speed gives 0; a non-numeric stored value is not caught here, so
    	// Float.parseFloat's NumberFormatException reaches the caller.
    	if( speed == null || TextUtils.isEmpty(speed) ){
    		return 0L;
    	}
    	
    	return Float.parseFloat(speed);
    }
    
    /**
     * Inverse of setDays: a day is true unless its stored string is missing, empty or "0", so any
     * other text such as "yes" also reads as true. The result holds one boolean per day.
     */
    public final JSONObject getDays(){
    	final JSONObject days = new JSONObject();
    	
    	try {
    		final String sun = this.getInfo("parameters", "sun");
    		final String mon = this.getInfo("parameters", "mon");
    		final String tue = this.getInfo("parameters", "tue");
    		final String wed = this.getInfo("parameters", "wed");
    		final String thu = this.getInfo("parameters", "thu");
    		final String fri = this.getInfo("parameters", "fri");
    		final String sat = this.getInfo("parameters", "sat");
    		
    		if( sun == null || sun.length() == 0 || sun.equals("0") ){
    			days.put("sun", false);
    		} else {
    			days.put("sun", true);
    		}
    		
    		if( mon == null || mon.length() == 0 || mon.equals("0") ){
    			days.put("mon", false);
    		} else {
    			days.put("mon", true);
    		}
    		
    		if( tue == null || tue.length() == 0 || tue.equals("0") ){
    			days.put("tue", false);
    		} else {
    			days.put("tue", true);
    		}
    		
    		if( wed == null || wed.length() == 0 || wed.equals("0") ){
    			days.put("wed", false);
    		} else {
    			days.put("wed", true);
    		}
    		
    		if( thu == null || thu.length() == 0 || thu.equals("0") ){
    			days.put("thu", false);
    		} else {
    			days.put("thu", true);
    		}
    		
    		if( fri == null || fri.length() == 0 || fri.equals("0") ){
    			days.put("fri", false);
    		} else {
    			days.put("fri", true);
    		}
    		
    		if( sat == null || sat.length() == 0 || sat.equals("0") ){
    			days.put("sat", false);
    		} else {
    			days.put("sat", true);
    		}
    		

    		
    	} catch( Exception e ){
    		Logger.error( getClass().getName(), "getDays() ERROR: " + e.getMessage() );
    	}
    	
    	return days;
    }
    
    /**
     * Replaces the top-level "devices" array; getDevices expects its elements to be integers.
     */
    public final void setDevices( JSONArray devices ){
    	this.putProperty("devices", devices);
    }
    
    /**
     * Returns null when there is no payload, no "devices" key, or an element cannot be read as an
     * int. Otherwise it returns a new list in array order, e.g. [3, 7] gives [3, 7].
     */
    public final List<Integer> getDevices(){
    	JSONObject pars = super.getPayload();	    	
    	if( pars == null ){
    		return null;
    	}
    	
    	try {
			if( pars.has("devices") ){
				JSONArray items = new JSONArray();
				items = pars.getJSONArray("devices");
				
				List<Integer> collection = new ArrayList<Integer>();
				
				for( int i=0, size=items.length(); i<size; i++ ){
					collection.add(items.getInt(i));
				}
				
				return collection;
			}
		} catch (Exception e) {
			Logger.error( getClass().getName(), "getDevices() ERROR:" + e.getMessage() );
		}
    	
    	return null;
    }
    
    public final void setStartTime( final String time ){
    	this.putInfo("parameters", "startTime", time);
    }
    
    public final void setEndTime( final String time ){
    	this.putInfo("parameters", "endTime", time);
    }
    
    public final void setPlaceName( final String place ){
    	this.putInfo("parameters", "placeName", place);
    }
    
    public final String getPlaceName(){
    	return getInfo("parameters", "placeName");
    }
    
    public final void setTitle( final String title ){
    	this.putInfo("info", "title", title);
    }
    
    public final String getTitle(){
    	return getInfo("info", "title");
    }
    
    public final String getAlertCode(){
    	return this.getInfo("alertType", "code");
    }
    
    public final void setAlertCode(final String code) { 
    	this.putInfo("alertType", "code", code);
    }
    
    /**
     * Keeps the inherited tag and the payload's info.status equal, so both views of the status
     * change together.
     */
    @Override
    public final void setTag( final String tag ) {
    	super.setTag(tag);
    	
    	this.putInfo("info", "status", tag);
    }
    
    /**
     * Words are held as objects {"word": text}. A word already present under a case-insensitive
     * match, e.g. "Help" when "help" exists, is not added again. The payload and the array are
     * created when missing.
     */
    public final void addWord( final String word ){
    	final JSONObject data = super.getPayload() != null ? super.getPayload() : new JSONObject();
    	
    	try {
    		if( data.has("words") ){
    			final JSONArray items = data.getJSONArray("words");
    			final JSONObject item = new JSONObject();
    			final int size = items.length();
    			boolean found = false;
    			
    			for( int i=0; i<size; i++ ){
    				if( items.getJSONObject(i).getString("word").equalsIgnoreCase(word) ){
    					found = true;
    					break;
    				}
    			}
    			
    			if( found == false ){
    				item.put("word",word);
    				items.put(item);
    				data.put("words", items);
    			}
    		} else {
    			final JSONArray items = new JSONArray();
    			final JSONObject item = new JSONObject();
    			item.put("word", word);
    			items.put(item);
    			data.put("words", items);
    		}
    	} catch (Exception e){
    		Logger.error( getClass().getName(), "setInfo() ERROR: " + e.getMessage() );
    	}
    	
    	super.setPayload(data);
    }
    
    /**
     * Rebuilds the "words" array without every case-insensitive match of the word, so duplicates
     * all go, and the rebuilt entries keep only their "word" field. A payload without "words" is
     * left unchanged.
     */
    public final void removeWord( final String word ){
    	final JSONObject data = super.getPayload();
    	final JSONArray items = new JSONArray();
    	
    	try {
    		if( data.has("words") ){
    			final JSONArray words = data.getJSONArray("words");
    			final int size = words.length();
    			
    			for( int i=0; i<size; i++ ){
    				final String _word = words.getJSONObject(i).getString("word");
    				if( !_word.equalsIgnoreCase(word) ){
    					final JSONObject item = new JSONObject();
    					item.put("word",_word);
        				items.put(item);
    				}
    			}
    			
    			data.put("words", items);
    		}
    	} catch (Exception e){
    		Logger.error( getClass().getName(), "setInfo() ERROR: " + e.getMessage() );
    	}
    	
    	super.setPayload(data);
    }
    
    /**
     * Returns the payload's own array when present, so editing it edits the payload; otherwise
     * returns a new empty array, never null.
     */
    public final JSONArray getWords(){
    	final JSONObject data = super.getPayload();
    	final JSONArray items = new JSONArray();
    	
    	if( data == null ){
    		return items;
    	}
    	
    	try {
    		if( data.has("words") ){
    			return data.getJSONArray("words");
    		}
    	} catch (Exception e){
    		Logger.error( getClass().getName(), "getWords() ERROR: " + e.getMessage() );
    	}
    	
    	return items;
    }
    
    /**
     * Sets or replaces one top-level payload value, creating the payload when it is null, then
     * stores the payload back.
     */
    private void putProperty(String name, Object value){
    	JSONObject pars = super.getPayload();
    	
    	if( pars == null ){
    		pars = new JSONObject();
    	}
    	
    	try {
    		pars.put(name, value);
    	} catch (Exception e){
    		Logger.error( getClass().getName(), "setProperty() ERROR: " + e.getMessage() );
    	}
    	
    	super.setPayload(pars);
    }  
    
    /**
     * Writes payload[key][name] = value, creating the payload and the inner object as needed; e.g.
     * putInfo("parameters", "speed", "3.5") on an empty payload gives
     * {"parameters":{"speed":"3.5"}}. Other entries of an existing inner object are kept. If
     * payload[key] exists but is not an object, the error is logged and nothing changes.
     */
    private void putInfo(String key, String name, String value){
    	JSONObject pars = super.getPayload();
    	
    	try {
    		if( pars == null ){
    			pars = new JSONObject();
    			
    			final JSONObject data = new JSONObject();
    			data.put(name, value);
    			pars.put(key, data);
    		} else if ( pars.has(key) ){
	    		JSONObject data = pars.getJSONObject(key);
	    		
	    		data.put(name, value);
	    		
	    		pars.put(key, data);	    		
    		} else {
    			final JSONObject data = new JSONObject();
    			data.put(name, value);
    			pars.put(key, data);
    		}
    	} catch (Exception e){
    		Logger.error( getClass().getName(), "setInfo() ERROR: " + e.getMessage() );
    	}
    	
    	super.setPayload(pars);
    }
    
    /**
     * Reads payload[key][name] as a string. Returns "" rather than null when the payload, the
     * inner object or the name is missing, or when reading fails, which is why callers test for
     * emptiness.
     */
    public final String getInfo( String key, String name ){
    	JSONObject pars = super.getPayload();
    	
    	if(pars == null) {
    		return "";
    	}
    	
    	try {
    		if( pars.has(key) ){
	    		JSONObject data = pars.getJSONObject(key);
	    		
	    		if( data.has(name) ){
	    			return data.getString(name);
	    		}	    		
    		}
    	} catch (Exception e){
    		Logger.error( getClass().getName(), "getInfo() ERROR: " + e.getMessage() );
    	}
    	
    	return "";
    }

    // The names other callers use for the members above.
    public final long getId() {
    	return getRowId();
    }

    /** The server's id of the alert; 0 before it is synced. */
    public final long getServerId() {
    	try {
    		// Also 0 when the id is null or not numeric, since Long.parseLong throws
    		// NumberFormatException in both cases.
    		return Long.parseLong(getAlertId());
    	} catch (NumberFormatException e) {
    		return 0;
    	}
    }

    public final void setRemoteId(String alertId) {
    	setAlertId(alertId);
    }

    /**
     * Forwards to setAlertId, so it sets the same field as setRemoteId.
     */
    public final void setPriority(String alertId) {
    	setAlertId(alertId);
    }

    public final String getAlertType() {
    	return getType();
    }

    public final void setAlertType(String type) {
    	setType(type);
    }

    public final JSONObject getAlertPayload() {
    	return getPayload();
    }

    public final List<Integer> getDeviceIds() {
    	return getDevices();
    }

    public final void setReceivers(JSONArray devices) {
    	setDevices(devices);
    }

    public final Polygon getLocation() {
    	return getPolygon();
    }

    /** Resets the sync time, so the alert is sent again. */
    public final void setFlags(int syncTime) {
    	setStartPos(syncTime);
    }

    /**
     * The int is widened to float and stored as text, e.g. 150 becomes "150.0".
     */
    public final void setRadius(int meters) {
    	setDistanceThreshold(meters);
    }

    public final void setTrigger(String code) {
    	setAlertCode(code);
    }

    public final void setName(String place) {
    	setPlaceName(place);
    }

    public final void setDescription(String title) {
    	setTitle(title);
    }

    public final void setWeekDays(JSONObject days) {
    	setDays(days);
    }

    /** The place screen's names: active is the triggered flag, subtype the alert code, custom name the place name. */
    public final void setActive(int active) {
        setEndPos(active);
    }

    public final void setSubtype(String code) {
        setAlertCode(code);
    }

    public final void setCustomName(String name) {
        setPlaceName(name);
    }
}
