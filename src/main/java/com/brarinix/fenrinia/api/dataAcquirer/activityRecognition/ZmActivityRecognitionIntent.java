/*
 * Background service that receives activity-recognition results. It records the most probable
 * activity, as a readable label with its confidence, in DeviceStateCollector's shared static
 * state. A static table maps the detected-activity type constants to labels. Each handled intent
 * also builds a DeviceStateCollector, which refreshes cell data and re-registers the telephony
 * listener when location permissions are held.
 */
package com.brarinix.fenrinia.api.dataAcquirer.activityRecognition;

import android.app.IntentService;
import android.content.Intent;
import android.util.SparseArray;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.brarinix.fenrinia.api.dataAcquirer.DeviceStateCollector;
import com.brarinix.fenrinia.api.util.Logger;

/**
 * When a new Intent is detected, this class is called and the new activity and its confidence is saved
 * to static vars in DeviceStateCollector
 * 
 * @see ActivityRecognitionRequester
 */
public class ZmActivityRecognitionIntent extends IntentService {

    private static SparseArray<String> activityNames = new SparseArray<String>();

    static {
        activityNames.put(DetectedActivity.IN_VEHICLE, "in vehicle");
        activityNames.put(DetectedActivity.ON_BICYCLE, "on bicycle");
        activityNames.put(DetectedActivity.ON_FOOT, "on foot");
        activityNames.put(DetectedActivity.RUNNING, "running");
        activityNames.put(DetectedActivity.STILL, "still");
        activityNames.put(DetectedActivity.TILTING, "tilting");
        activityNames.put(DetectedActivity.UNKNOWN, "unknown");
        activityNames.put(DetectedActivity.WALKING, "walking");

    }

    private static String getActivityName(int type) {
        // Types missing from the table give null, and that null is then stored as the activity
        // type.
        return activityNames.get(type);
    }

    public ZmActivityRecognitionIntent() {
        // The name is used for the service's worker thread.
        super("ActivityRecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a recognition result are ignored and leave the stored activity
        // unchanged.
        if (ActivityRecognitionResult.hasResult(intent)) {
            DeviceStateCollector deviceStateCollector = new DeviceStateCollector(getApplicationContext());
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            // Get the confidence % (probability) and the most probable activity.
            int confidence = mostProbableActivity.getConfidence();
            int activityType = mostProbableActivity.getType();
            DeviceStateCollector.setActivity(getActivityName(activityType), confidence);
            Logger.debug(getClass().getName(), "onHandleIntent() type: " + getActivityName(activityType) + " confidence: " + confidence);
        }

    }
}
