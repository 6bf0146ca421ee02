// Stand-in for Flurry Analytics' FlurryAgent: events are only logged.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void setUserId(String userId) {
    }

    public static void logEvent(String eventId) {
        Log.d("FlurryAgent", eventId);
    }
}
