/*
 * Turns an alert occurrence's JSON data, inherited from OccurrenceRecord, into typed values: SMS
 * words, start and end readings, and start and end times. It also resolves the related alert
 * configuration and device through the AlertRepository and DeviceManager singletons, keyed by the
 * stored alert and device ids. Missing or unreadable data mostly yields an empty array, null or 0
 * rather than an exception, with read errors logged.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.Context;

import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an occurrence of an alert, with accessors
 * that parse values out of its JSON data.
 * 
 */
public final class AlertOccurrence extends OccurrenceRecord {
    /**
     * Get related alert config.
     */
    public final AlertConfig fetchAlertConfig(Context context) {
    	if( super.getAlertId() == null )
            return null;
        
        // Looks the configuration up by the occurrence's alert id through findByName.
        return AlertRepository.getInstance(context).findByName( super.getAlertId() );
    }
    
    /**
     * Get related device record.
     */
    public final Device fetchDevice(Context context) {
    	if( super.getDeviceId() == null )
            return null;
        
        return DeviceManager.getInstance(context).getDevice( super.getDeviceId() );
    }
    
    /**
     * Returns the SMS words stored in this occurrence's data, or an
     * empty collection if there are none.
     */
    public final JSONArray getSmsWords() {
    	// The stored array itself is returned when present, so changes to it alter the
    	// occurrence's data.
    	final JSONArray items = new JSONArray(); 
    	final JSONObject pars = super.getJsonData();
    	
    	if( pars == null ){
    		return items;
    	}
    	
    	if ( pars.has("smsWords") == false){
    		return items;
    	}
    	
    	try {
    		return pars.getJSONArray("smsWords");
    	} catch (JSONException e) {
    		Logger.error( getClass().getName(), "getSmsWords() ERROR: " + e.getMessage() );
    	}

    	return items;
    }
    
    /**
     * Return the start reading stored in this occurrence's data.
     */
    public final Reading getStartReading() {
    	final JSONObject pars = super.getJsonData();
    	
    	if( pars == null ){
    		return null;
    	}
    	
    	if ( pars.has("startReading") == false){
    		return null;
    	}
    	
    	JSONObject item = null;
    	
    	try {
    		// If "startReading" is not an object, the error is logged and item stays null, so null
    		// is returned.
    		item = pars.getJSONObject("startReading");
    	} catch (JSONException e) {
    		Logger.error( getClass().getName(), "getStartReading() ERROR: " + e.getMessage() );
    	}

    	return this.getReadingFromJson(item);
    }

    /**
     * Return the end reading stored in this occurrence's data.
     */
    public final Reading getEndReading() {
    	final JSONObject pars = super.getJsonData();
    	
    	if( pars == null ){
    		return null;
    	}
    	
    	if ( pars.has("endReading") == false){
    		return null;
    	}
    	
    	JSONObject item = null;
    	
    	try {
    		// Same rules as getStartReading, applied to "endReading".
    		item = pars.getJSONObject("endReading");
    	} catch (JSONException e) {
    		Logger.error( getClass().getName(), "getEndReading() ERROR: " + e.getMessage() );
    	}

    	return this.getReadingFromJson(item);
    }
    
    /**
     * Copies only the fields present in the object, narrowing doubles to float and reading
     * "timestamp" as an int. A field of the wrong type ends parsing there, so the reading keeps
     * only the fields set before it: {"lat":1.5,"lon":"x"} yields a reading with just the
     * latitude. "hAccur" is not a Reading field; it is merged into the reading's data under
     * pos.hAccur.
     */
    private Reading getReadingFromJson(final JSONObject item){
    	if( item == null ){
    		return null;
    	}
    	
    	Reading reading = new Reading();
    	
		try {
			if( item.has("lat") ){
				reading.setLatitude( item.getDouble("lat") );
			}
			
			if( item.has("lon") ){
				reading.setLongitude( item.getDouble("lon") );
			}
			
			if( item.has("signal") ){
				reading.setSignalLevel( (float)item.getDouble("signal") );
			}
			
			if( item.has("hSpeed") ){
				reading.setHSpeed( (float)item.getDouble("hSpeed") );
			}
			
			if( item.has("timestamp") ){
				reading.setTimestamp( item.getInt("timestamp") );
			}
			
			if( item.has("battery") ){
				reading.setBatteryLevel( (float)item.getDouble("battery") );
			}
			
			if( item.has("batteryState") ){
				reading.setBatteryState( item.getString("batteryState") );
			}
			
			if( item.has("deviceId") ){
				reading.setDeviceId( item.getString("deviceId") );
			}
			
			if( item.has("hAccur") ){
				float hAccur = (float)item.getDouble("hAccur");
				
				JSONObject data = reading.getData();				
				
				if( data == null ){
					data = new JSONObject();
				}
				
				try {					
					JSONObject pos = new JSONObject();
					
					// Reuses an existing "pos" object so other position values survive.
					if ( data.has("pos") ){
						pos = data.getJSONObject("pos");
					}
					
					pos.put("hAccur", hAccur);
					data.put("pos", pos);
					
					reading.setData(data);
					
				} catch (Exception e){
					Logger.error(reading.getClass().getName(), "ERROR setting hAccur: " + e.getMessage() );
				}
			}
			
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getReadingFromJson() ERROR: " + e.getMessage() );
		}

    	return reading;
    }
    
    /**
     * Return the start timestamp stored in this occurrence's data.
     */
    public final int getStartTime() {
    	// 0 is returned when the data or the key is missing or the value cannot be read as an int,
    	// so a stored 0 cannot be told apart from an absent time.
    	final JSONObject pars = super.getJsonData();
    	
    	if( pars == null ){
    		return 0;
    	}
    	
    	if ( pars.has("startTime") == false){
    		return 0;
    	}
    	
    	try {
    		return pars.getInt("startTime");
    	} catch (Exception e) {
    		Logger.error( getClass().getName(), "getStartTime() ERROR: " + e.getMessage() );
    	}
    	
    	return 0;
    }
    
    /**
     * Return the end timestamp stored in this occurrence's data.
     */
    public final int getEndTime() {
    	final JSONObject pars = super.getJsonData();
    	
    	if( pars == null ){
    		return 0;
    	}
    	
    	if ( pars.has("endTime") == false){
    		return 0;
    	}
    	
    	try {
    		return pars.getInt("endTime");
    	} catch (Exception e) {
    		Logger.error( getClass().getName(), "getEndTime() ERROR: " + e.getMessage() );
    	}
    	
    	return 0;
    }	
}
