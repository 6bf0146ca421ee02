/*
 * Reports screen views and events to Google Analytics and Flurry through static state that
 * startSession fills in: the application, its context, a user id read once from settings, and a
 * fixed event category. getTracker builds the Google tracker on first use and caches it. logEvent
 * therefore relies on startSession having run first, because getTracker returns null while no
 * application is known. endSession closes the Flurry session using the context kept by
 * startSession.
 */
package com.fenrinia.gpstracking.ui.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.ZmApplication;

public class AnalyticsTracker
{
    private static ZmApplication app;
    private static Context context;
    private static Activity activity;

    private static String userId = null;
    private static String category = null;
    private static Tracker tracker = null;
    /** A placeholder: no analytics property id ships with the code. */
    private static final String PROPERTY_ID = "UA-00000000-0";

    /**
     * Synchronized so concurrent first calls build a single tracker. The user id is attached only
     * when the tracker is created, so an id read afterwards would not reach it.
     */
    synchronized private static Tracker getTracker()
    {
        if (tracker != null)
        {
            return tracker;
        }
        else if (app == null)
        {
            return null;
        }

        GoogleAnalytics ga = GoogleAnalytics.getInstance(app);
        tracker = ga.newTracker(PROPERTY_ID);

        if (userId != null)
        {
            Log.d(AnalyticsTracker.class.getName(), 
            		"Google Analytics: setting UserId=" + userId);
            tracker.set("&uid", userId);
        }
        return tracker;
    }

    public static void startSession(Activity _activity)
    {
        activity = _activity;
        app = (ZmApplication) activity.getApplication();
        context = app.getApplicationContext();

        // Settings are read only while no id is known, so the first non-null "accountId" is kept
        // for the rest of the process.
        if (userId == null)
        {
            SettingsStore settings = ZmApplication.getSettings();
            if (settings != null)
                userId = settings.getValue("accountId");
        }

        if (category == null)
        {
            category = "android-v23";
        }
        
        Tracker tracker = getTracker();
        tracker.setScreenName(activity.getClass().getName());
        // Cleared once the screen name has been read, so the static field no longer refers to the
        // activity.
        activity = null;
        tracker.send(new HitBuilders.AppViewBuilder().build());             

        FlurryAgent.onStartSession(context, context.getResources()
        		.getString(R.string.flurry_api_key));   
        if (userId != null)
        {
        	FlurryAgent.setUserId(userId);
        }
    }

    public static void logEvent(String action, String label)
    {
        Tracker tracker = getTracker();
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.set("&ec", category);
        builder.set("&ea", action);
        builder.set("&el", label);
        builder.set("&ev", Long.toString(1));
        tracker.send(builder.build());

        // With category "android-v23", logEvent("tap", "map") sends the Flurry event
        // "android-v23_tap_map_1", while the Google event carries the value 1.
        String event = category + "_" + action + "_" + label;
        String flurryEvent = event + "_1";
        FlurryAgent.logEvent(flurryEvent);
        Log.d(AnalyticsTracker.class.getName(), "FlurryAgent.logEvent(" + flurryEvent + ")");
    }

    public static void endSession()
    {
        FlurryAgent.onEndSession(context);
    }
}
