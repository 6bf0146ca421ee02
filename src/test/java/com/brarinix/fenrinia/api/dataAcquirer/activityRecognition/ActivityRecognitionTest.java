package com.brarinix.fenrinia.api.dataAcquirer.activityRecognition;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.brarinix.fenrinia.api.dataAcquirer.DeviceStateCollector;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine asks Play services for activity updates; a delivered result becomes the device's activity. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionTest {

    @Test
    public void aDetectedActivityReachesTheDeviceState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        SettingsStore settings = SettingsStoreFactory.create(app);
        settings.setValue("locationAcquireInterval", "3600");
        settings.setValue("locationTimeout", "1");
        settings.setValue("locationAccuracyMaxRetries", "0");
        settings.setValue("locationAccuracyThreshold", "100");
        ((ZmApplication) app).getDataAcquirer().start();
        shadowOf(Looper.getMainLooper()).idle();

        PendingIntent requested = PendingIntent.getService(app, 0, new Intent(app, ZmActivityRecognitionIntent.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent result = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 80), 0, 0));
        requested.send(app, 0, result);
        Intent delivered = shadowOf(app).getNextStartedService();
        while (!ZmActivityRecognitionIntent.class.getName().equals(delivered.getComponent().getClassName())) {
            delivered = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(ZmActivityRecognitionIntent.class, delivered).create().get().onHandleIntent(delivered);

        assertEquals("in vehicle", DeviceStateCollector.getActivityType());
        assertEquals(80, DeviceStateCollector.getActivityConfidence());
    }
}
