package com.fenrinia.gpstracking.ui.analytics;

import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.general.ZmApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter
{
	/**
	 * Sends the event, with the last known location when there is one, on a background thread.
	 * Nothing is sent if any of the values is null.
	 * @param context a context of the application
	 * @param feature
	 * @param location
	 * @param event
	 * @param action
	 */
	public static void sendEvent(final Context context, 
                                 String feature, 
                                 String location, 
                                 String event, 
                                 String action)
	{
		final JSONObject json = new JSONObject();
		// All four values are required; if any is null the method returns without sending
		// anything.
		if(feature != null && location != null && event != null && action != null)
		{
			try
			{
				json.put("feature", feature);
				json.put("location", location);
				json.put("event", event);
				json.put("action", action);
			}
			catch(JSONException exc)
			{
				// A failed put leaves the remaining keys out, but the partial object is still
				// sent.
				Logger.error(EventReporter.class.getName(), 
                        "Error to generate json!");
			}
			
			Application app = (Application)context.getApplicationContext();
			// Coordinates are added only when the application is a ZmApplication and a last
			// location exists.
			if(app instanceof ZmApplication)
			{
				Location lastLocation = ((ZmApplication)app).getLastLocation();
				if(lastLocation != null)
				{
					try
					{
						json.put("lat", lastLocation.getLatitude());
						json.put("lon", lastLocation.getLongitude());
					}
					catch(JSONException exc)
					{
						Logger.error(EventReporter.class.getClass().getName(), 
                                "Error to include coordinates in json!");
					}
				}
			}
			
			// The JSON is complete before the thread starts, so the thread only reads it.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					SyncFactory.createMediaSync(context).sendEvent(json.toString());
				}
			}).start();
		}
	}   
}
