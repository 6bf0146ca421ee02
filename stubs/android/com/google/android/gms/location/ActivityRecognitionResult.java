// Stand-in for Play services' ActivityRecognitionResult: read from an intent that code sent; nothing here sends one.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

public final class ActivityRecognitionResult implements Serializable {
    static final String EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final DetectedActivity mostProbableActivity;
    private final long time;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time, long elapsedRealtimeMillis) {
        this.mostProbableActivity = mostProbableActivity;
        this.time = time;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA) instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    public long getTime() {
        return time;
    }
}
